/*
 * Drives an MCU controller that carries a printer, a cash drawer, USB serial ports, an HID channel
 * and a rotation sensor over one USB socket connection. connect() binds the socket. onBound then
 * chains firmware-version, hardware-version and serial-number requests through messageReceiver,
 * and bound() finishes setup and reports the MCU as initialized. Incoming frames reach
 * receiver.onReceive, which routes each one by its header device type either to a sub-device
 * object or to currentMessage, the one outstanding request. currentState and connectionState gate
 * public commands through verifyAll. Firmware and bootloader updates advance through start, data
 * and end messages, each sent from the reply to the one before.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.loopj.android.http.AsyncHttpClient;
import com.calbelia.android.sdk.powapos.common.base.PowaDriver;
import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.PowaUsbSocket;
import com.calbelia.android.sdk.powapos.common.utils.ByteUtils;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaCashDrawer;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaMCU;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPrinter;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaUSB;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaDeviceInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowaTSeries implements PowaDriver, PowaMCU, PowaPrinter, PowaCashDrawer, PowaUSB {

    //Private constants
    private static String TAG = "PowaTSeries";
    private static int GOOD_FIRMWARE = 1002;

    //MCU information (Will be received from the MCU)
    private String firmwareVersion;
    /**
     * Filled from the MCU's reply during the info-loading chain and reported by getMCUInformation.
     * It stays empty until that chain completes.
     */
    private String hardwareVersion;
    private String serialNumber;

    //Private variables
    private AsyncHttpClient client;
    /**
     * Used to build the socket and sub-devices and to reach the SharedPreferences file that holds
     * the image-printing flag.
     */
    private Context context;
    /**
     * True from the moment an update is requested until the end reply arrives or reset() runs.
     * While it is true, a new bind resends the update start instead of loading device info.
     */
    private boolean isUpdating;
    /**
     * Chooses between the bootloader and firmware callbacks when an update ends, and is copied
     * onto the data message.
     */
    private boolean isUpdatingBoot;
    /**
     * Image held between the update request and the data phase. The firmware start message does
     * not carry it, so it must stay here until sendUpdateData runs.
     */
    private byte[] updateData;
    /**
     * Progress of the MCU protocol. verifyAll rejects commands while this is restarting or any
     * updating state.
     */
    private MCUState currentState;
    private PowaEnums.ConnectionState connectionState;
    /**
     * Created once in the constructor and never replaced. Every message and sub-device shares it.
     */
    private PowaDriverConn connection;
    /**
     * The request whose replies are expected next. Non-device frames and MCU frames that are not
     * attach or detach events go to it, and messageReceiver clears it once the reply is handled.
     */
    private PowaMsg currentMessage;
    /**
     * Created lazily in connect() and set to null by disconnect(), so each call goes through a
     * null check or through verifyAll.
     */
    private TSeriesPrinter printer;
    private TSeriesCashDrawer cashDrawer;
    private TSeriesUSB usb;
    private TSeriesHID hid;
    /**
     * When true, bound() feeds a line feed after connecting, unless an image print was flagged as
     * in progress.
     */
    private boolean printLineFeed;
    /**
     * Kept apart from currentMessage so that a pending rotation-sensor request is not displaced by
     * other requests. Rotation-sensor frames are forwarded to it.
     */
    private TSeriesMCURequestRotationSensorStatusMsg requestRotationSensorStatusMsg;

    //Receiver from the connection (USB) to receive byte data
    private PowaDriverConn.ConnectionEvents receiver = new PowaDriverConn.ConnectionEvents() {

        // Holds the latest frame, trimmed to the length in its header. It is cleared after each
        // dispatch and on any bad or failed frame, so no bytes carry over between calls.
        protected byte[] currentData = new byte[0];
        // Runs once the socket binds. A normal bind starts the info chain in the loading_info
        // state. A bind during an update restarts the update handshake with sendStartData.
        @Override
        public void onBound() {
            if (!isUpdating) {
                currentState = MCUState.loading_info;
                requestFirmwareVersionMessage();
            } else {
                sendStartData();
            }
        }

        // Clears printer state so that a queued job does not resume against a fresh connection,
        // then publishes DISCONNECTED.
        @Override
        public void onUnbound() {
            if (printer != null) {
                printer.reset();
            }
            updateConnectionState(PowaEnums.ConnectionState.DISCONNECTED);
        }

        // A failed connection resets state and reports an initialization error. A USB read or send
        // failure instead tears down the connection and reconnects after one second on a separate
        // thread, so that this callback is not blocked. Any other error is ignored.
        @Override
        public void onError(PowaDriverConn.Error error) {
            if (error.equals(PowaDriverConn.Error.CONNECTION_FAILED)) {
                reset();
                PowaPOSCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.ERROR);
            } else if(error.equals(PowaDriverConn.Error.USB_READING_FAILED)
                    || error.equals(PowaDriverConn.Error.USB_SENDING_FAILED))  {

                disconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        connect();
                    }
                }).start();
            }
        }

        // Validates and dispatches one frame. Frames whose declared length is under the header
        // size, or whose byte count is under it, are dropped. Extra trailing bytes are cut to the
        // declared length. A frame shorter than its declared length matches no branch and is left
        // undispatched. Printer, cash drawer, USB and HID handlers receive the raw array, while
        // currentMessage and the rotation-sensor request receive the trimmed copy.
        @Override
        public void onReceive(byte[] data) {
            try {
                currentData = data;
                PowaMsgHeader header = new PowaMsgHeader(currentData);
                if (header.getLength() < PowaMsgHeader.SIZE) {
                    currentData = new byte[0];
                } else {
                    if (currentData.length < PowaMsgHeader.SIZE) {
                        currentData = new byte[0];
                    } else {
                        if (currentData.length > header.getLength()) {
                            currentData = Arrays.copyOf(currentData, header.getLength());
                        }
                        if (currentData.length >= header.getLength()) {

                            // Printer acknowledgements go to the printer's reply handling. Printer
                            // data frames are stripped to their payload and treated as printer
                            // events.
                            if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.PRINTER)) {
                                if (header.getMessageType().equals(PowaMsgHeader.MessageType.ACKNOWLEDGEMENT)) {
                                    printer.onReceive(data);
                                } else if(header.getMessageType().equals(PowaMsgHeader.MessageType.DATA)) {
                                    byte[] dataOnly = PowaMsg.getOnlyData(data);
                                    printer.onEvent(dataOnly);
                                }
                            } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.CASH_DRAWER)) {
                                cashDrawer.onReceive(data);
                            } else if (usb.isUSB(header.getDeviceType().getValue())) {
                                usb.onReceive(data);
                            } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.ROTATION_SENSOR)) {

                                byte[] dataOnly = PowaMsg.getOnlyData(data);
                                if (dataOnly.length > 0) {
                                    // The first payload byte is mapped to a status and broadcast,
                                    // whether or not a rotation-sensor request is pending.
                                    PowaPOSEnums.RotationSensorStatus status = PowaPOSEnums.RotationSensorStatus.valueOf(dataOnly[0]);
                                    PowaPOSCallbackIntMgr.getInstance().onRotationSensorStatus(status);

                                    if (requestRotationSensorStatusMsg != null) {
                                        requestRotationSensorStatusMsg.onReceive(currentData);
                                    }
                                }
                            } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.MCU)) {

                                // Attach and detach notices come from the MCU unasked. Marking
                                // them as events keeps them from being taken as the reply to
                                // currentMessage.
                                boolean isEvent = false;

                                byte[] dataOnly = PowaMsg.getOnlyData(data);
                                if (dataOnly.length > 0) {
                                    if (dataOnly[0] == 0x08) { // Device attached
                                        // The byte at index 6 of the raw frame names the attached
                                        // device. A cash drawer gets its own callback, and any
                                        // other value is mapped to a USB port, with no callback
                                        // when the mapping returns null.
                                        PowaMsgHeader.DeviceType deviceType = PowaMsgHeader.DeviceType.getValueOf(data[6]);
                                        if (deviceType.equals(PowaMsgHeader.DeviceType.CASH_DRAWER)) {
                                            PowaPOSCallbackIntMgr.getInstance().onCashDrawerAttached();
                                        } else {
                                            PowaPOSEnums.PowaUSBCOMPort type = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                                            if (type != null) {
                                                PowaPOSCallbackIntMgr.getInstance().onUSBDeviceAttached(type);
                                            }
                                        }
                                        isEvent = true;
                                    } else if (dataOnly[0] == 0x09) { // Device detached
                                        PowaMsgHeader.DeviceType deviceType = PowaMsgHeader.DeviceType.getValueOf(data[6]);
                                        if (deviceType.equals(PowaMsgHeader.DeviceType.CASH_DRAWER)) {
                                            PowaPOSCallbackIntMgr.getInstance().onCashDrawerDetached();
                                        } else {
                                            PowaPOSEnums.PowaUSBCOMPort type = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                                            if (type != null) {
                                                PowaPOSCallbackIntMgr.getInstance().onUSBDeviceDetached(type);
                                            }
                                        }
                                        isEvent = true;
                                    }
                                }
                                if (! isEvent) {
                                    if (currentMessage != null) {
                                        currentMessage.onReceive(currentData);
                                    }
                                }
                            } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.HID)) {

                                byte[] dataOnly = PowaMsg.getOnlyData(data);
                                hid.onReceived(dataOnly);
                            } else if (currentMessage != null) {

                                currentMessage.onReceive(currentData);
                            }

                            // A reply ends a simple send or the update-start wait. The
                            // updating_send and updating_end states stay in place so verifyAll
                            // keeps rejecting commands until the update completes.
                            if (currentState.equals(MCUState.sending) || currentState.equals(MCUState.updating_start)) {

                                currentState = MCUState.idle;
                            }
                            currentData = new byte[0];
                        }
                    }
                }
            } catch (Exception ex) {
                currentData = new byte[0];
            }
        }
    };

    //Receiver for message
    private PowaReqMsg.Receiver messageReceiver = new PowaReqMsg.Receiver() {
        // Drives the request chains by reply type. Firmware version leads to hardware version,
        // hardware version leads to serial number, and serial number leads to bound(). Update
        // start leads to update data, and update data leads to update end. Each handler clears
        // currentMessage, or replaces it by sending the next request.
        @Override
        public void onReceive(PowaReqMsg owner, byte[] data, Object dataConverted) {
            if (owner instanceof TSeriesMCURequestFirmwareVersionMsg) {

                firmwareVersion = dataConverted.toString();
                currentMessage = null;
                requestHardwareVersionMessage();
            } else if (owner instanceof TSeriesMCURequestHardwareVersionMsg) {

                hardwareVersion = dataConverted.toString();
                currentMessage = null;
                requestSerialNumberMessage();
            } else if (owner instanceof TSeriesMCURequestSerialNumberMsg) {

                serialNumber = dataConverted.toString();
                currentState = MCUState.idle;
                currentMessage = null;
                bound();
            } else if (owner instanceof TSeriesMCURequestUpdateStartMsg) {

                // Only a first reply byte of 0xF2 moves the firmware update on. Sequence counters
                // are reset before data is sent, the start is reported, and the image is streamed.
                if (data[0] == (byte) 0xF1) {
                }
                if (data[0] == (byte) 0xF2) {
                    PowaMsgHeader.resetAllSequences();
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateStarted();
                    sendUpdateData();
                }
            } else if (owner instanceof TSeriesMCURequestUpdateBootCodeStartMsg) {

                // For the bootloader start, 0x5A aborts the whole update and clears every update
                // flag. 0xF8 proceeds to streaming the image, the same way the firmware path does.
                if (data[0] == (byte) 0x5A) {
                    //Boot update not started: the image was rejected.
                    currentMessage = null;
                    PowaMsgHeader.resetAllSequences();
                    isUpdating = false;
                    isUpdatingBoot = false;
                    currentState = MCUState.idle;
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError.INVALID_IMAGE);
                }
                if (data[0] == (byte) 0xF8) {
                    PowaMsgHeader.resetAllSequences();
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateStarted();
                    sendUpdateData();
                }
            } else if (owner instanceof TSeriesMCURequestUpdateDataMsg) {

                sendUpdateEnd();
            } else {
                if (owner instanceof TSeriesMCURequestUpdateEndMsg) {

                    // The update is finished. Flags and state go back to idle, the printer is
                    // reset, and isUpdatingBoot decides which finished callback fires.
                    // isUpdatingBoot is left set here and is next changed by another update
                    // request or by reset().
                    currentMessage = null;
                    PowaMsgHeader.resetAllSequences();
                    isUpdating = false;
                    currentState = MCUState.idle;
                    if (printer != null) {
                        printer.reset();
                    }

                    if (! isUpdatingBoot) {
                        PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateFinished();
                    } else {
                        PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFinished();
                    }
                }
                // After a reset request the state stays restarting, which blocks verifyAll, until
                // a rebind sets loading_info or reset() sets idle.
                if (owner instanceof TSeriesMCURequestResetMsg) {

                    currentState = MCUState.restarting;
                } else if (owner == currentMessage) {

                    currentMessage = null;
                }
            }
        }
    };

    //Event receiver
    private PowaMsg.Event event = new PowaMsg.Event() {
        @Override
        public void onEvent(PowaMsgHeader header, byte[] data) {
        }

        // Message-level errors reset the printer. During info loading the chain restarts from the
        // firmware-version request. In any other state the connection is torn down and rebuilt
        // after 500 ms on a separate thread.
        @Override
        public void onError(String error) {
            if (printer != null) {
                printer.reset();
            }
            if(currentState.equals(MCUState.loading_info)) {
                requestFirmwareVersionMessage();
            } else {

                disconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        connect();
                    }
                }).start();
            }
        }
    };

    /**
     * Records in SharedPreferences whether an image print is running. commit() writes
     * synchronously, so the flag survives a reconnect or process restart, and bound() can then
     * restart the printer instead of feeding a line.
     */
    private TSeriesPrinter.PrintingImage printingImage = new TSeriesPrinter.PrintingImage() {
        @Override
        public void startImagePrinting() {
            SharedPreferences sharedPref = context.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("printingImage", 1);
            editor.commit();
        }

        @Override
        public void stopImagePrinting() {
            SharedPreferences sharedPref = context.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("printingImage", 0);
            editor.commit();
        }
    };

    /**
     * idle and loading_info allow commands, sending marks a simple request in flight, the three
     * updating states follow the update handshake, and restarting follows a reset request.
     */
    private enum MCUState {
        idle,
        loading_info,
        sending,
        updating_start,
        updating_send,
        updating_end,
        restarting
    }

    //Ensure MCU connection
    private boolean verifyAll() {
        // Returns true only when the socket is bound, connectionState is CONNECTED, and
        // currentState is idle, loading_info or sending. Every other case returns false, and when
        // the socket is bound it also writes a log line.
        boolean valid = false;
        if (connection != null && connection.isBound()) {
            if (! connectionState.equals(PowaEnums.ConnectionState.CONNECTED)) {
                PowaLog.getInstance().log(TAG, "The MCU is not connected.");
            } else if (currentState.equals(MCUState.restarting) || currentState.equals(MCUState.updating_start) ||
                    currentState.equals(MCUState.updating_send) || currentState.equals(MCUState.updating_end)) {
                PowaLog.getInstance().log(TAG, "Invalid state. MCU is restarting or updating.");
            } else {
                valid = true;
            }
        }
        return valid;
    }

    //Public methods
    public PowaTSeries(Context context, boolean printLineFeed) throws PowaException {
        this.firmwareVersion = "0.0.0.0";
        this.hardwareVersion = "";
        this.serialNumber = "";
        this.context = context;
        this.printLineFeed = printLineFeed;
        connection = new PowaUsbSocket(context, receiver);
        isUpdating = false;
        isUpdatingBoot = false;
        currentState = MCUState.idle;
        connectionState = PowaEnums.ConnectionState.DISCONNECTED;
    }

    /**
     * Defaults to feeding a line after each successful connect.
     */
    public PowaTSeries(Context context) throws PowaException {
        this(context, true);
    }

    /**
     * Exposes the shared socket, which is also used by every sub-device and message.
     */
    public PowaDriverConn getConnection() {
        return connection;
    }

    /**
     * Sends arbitrary bytes addressed to one device type and makes that the outstanding request,
     * so the next reply routed to currentMessage is taken as its answer.
     */
    public void sendRawData(PowaMsgHeader.DeviceType deviceType, byte[] data) {
        if(verifyAll()) {
            try {
                currentMessage = new TSeriesDataMsg(connection, deviceType, data);
                setupMessage(currentMessage);
                currentMessage.send();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Always returns a one-element list holding the cached MCU serial number, hardware version and
     * firmware version. Before loading completes these are the constructor placeholders.
     */
    @Override
    public List<PowaDeviceInfo> getMCUInformation() {

        List<PowaDeviceInfo> infos = new LinkedList<PowaDeviceInfo>();
        PowaDeviceInfo info = new PowaDeviceInfo(PowaPOSEnums.DeviceInfoType.MCU, serialNumber, hardwareVersion, firmwareVersion);
        infos.add(info);
        return infos;
    }

    @Override
    public void requestMCUFirmwareHistory(String url, String user, String pass) {
        requestMCUFirmwareHistory(String.format("ftp://%s:%s@%s", user, pass, url));
    }

    /**
     * Fetches url + "info.json" on a background thread and reports each entry of its "history"
     * array as a version and info pair. Any network, parse or missing-key error is reported as
     * CONNECTION_ERROR with a null list. Nothing happens, and no callback fires, if verifyAll
     * fails.
     */
    @Override
    public void requestMCUFirmwareHistory(final String url) {
        if(verifyAll()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    URL urlObj = new URL(url + "info.json");
                    URLConnection conn = urlObj.openConnection();
                    StringBuilder total = new StringBuilder();
                    try (InputStream inputStream = conn.getInputStream()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        // readLine drops line terminators, so the lines are joined into one
                        // string, which is enough for the JSON parser.
                        for (String line; (line = r.readLine()) != null; ) {
                            total.append(line);
                        }
                    }
                    String json = total.toString();

                    JSONArray jsonArray = new JSONObject(json).getJSONArray("history");

                    ArrayList<PowaFirmwareInfo> history = new ArrayList<>();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        PowaFirmwareInfo info = new PowaFirmwareInfo(jsonObject.getString("version"), jsonObject.getString("versionInfo"));
                        history.add(info);
                    }
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult.SUCCESSFUL, history);

                } catch (Exception e) {
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult.CONNECTION_ERROR, null);
                }
                }
            }).start();
        }
    }

    @Override
    public void checkMCUAvailableFirmware(String url, String user, String pass) {
        checkMCUAvailableFirmware(String.format("ftp://%s:%s@%s", user, pass, url));
    }

    /**
     * Compares the "latestVersion" entry of info.json with the cached firmware version and reports
     * AVAILABLE or NOT_AVAILABLE, always passing the latest entry's info. Fetch or parse failures
     * report CONNECTION_ERROR.
     */
    @Override
    public void checkMCUAvailableFirmware(final String url) {
        if(verifyAll()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    URL urlObj = new URL(url + "info.json");
                    URLConnection conn = urlObj.openConnection();
                    StringBuilder total = new StringBuilder();
                    try (InputStream inputStream = conn.getInputStream()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        for (String line; (line = r.readLine()) != null; ) {
                            total.append(line);
                        }
                    }
                    String json = total.toString();
                    JSONObject jsonObject = new JSONObject(json).getJSONObject("latestVersion");

                    PowaFirmwareInfo info = new PowaFirmwareInfo(jsonObject.getString("version"), jsonObject.getString("versionInfo"));

                    int lastVersionNumber = Integer.parseInt(jsonObject.getString("version").replace(".", ""));
                    int firmwareVersionNumber = Integer.parseInt(firmwareVersion.replace(".", ""));

                    if (firmwareVersionNumber < lastVersionNumber) {
                        PowaPOSCallbackIntMgr.getInstance().onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult.AVAILABLE, info);
                    } else {
                        PowaPOSCallbackIntMgr.getInstance().onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult.NOT_AVAILABLE, info);
                    }


            } catch (Exception e) {
                PowaPOSCallbackIntMgr.getInstance().onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult.CONNECTION_ERROR, null);
            }
        }
        }).start();
    }
    }

    /**
     * An empty version selects the latest entry from info.json.
     */
    @Override
    public void downloadMCUFirmware(String url) {
        downloadMCUFirmware(url, "");
    }

    @Override
    public void downloadMCUFirmware(String url, String user, String pass) {
        downloadMCUFirmware(String.format("ftp://%s:%s@%s", user, pass, url), "");
    }

    @Override
    public void downloadMCUFirmware(String url, String user, String pass, String version) {
        downloadMCUFirmware(String.format("ftp://%s:%s@%s", user, pass, url), version);
    }

    /**
     * Looks up info.json, then downloads the selected entry's "url" + "update_file" as raw bytes
     * and hands them to the callback. It does not flash anything; the caller passes the bytes to
     * updateMCUFirmware or updateMCUBootloader.
     */
    @Override
    public void downloadMCUFirmware(final String url, final String version) {
        if(verifyAll()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL urlObj = new URL(url + "info.json");
                        URLConnection conn = urlObj.openConnection();
                        StringBuilder total = new StringBuilder();
                        try (InputStream inputStream = conn.getInputStream()) {
                            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                            for (String line; (line = r.readLine()) != null; ) {
                                total.append(line);
                            }
                        }
                        String json = total.toString();


                        JSONObject jsonObject = new JSONObject(json);
                        // With no version given, "latestVersion" is used. Otherwise "history" is
                        // scanned for an exact string match. The loop condition stops at the first
                        // match, and if none matches, jsonObject stays null and FAILURE is
                        // reported below.
                        if (version.isEmpty()) {
                            jsonObject = jsonObject.getJSONObject("latestVersion");
                        } else {
                            JSONArray jsonArray = jsonObject.getJSONArray("history");

                            jsonObject = null;
                            for (int index = 0; index < jsonArray.length() && jsonObject == null; index++) {
                                JSONObject jsonObjectCurrent = jsonArray.getJSONObject(index);
                                if (jsonObjectCurrent.getString("version").equals(version)) {
                                    jsonObject = jsonObjectCurrent;
                                }
                            }
                        }

                        // FAILURE means the requested version is not listed. CONNECTION_ERROR is
                        // kept for fetch and parse exceptions.
                        if (jsonObject == null) {
                            PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult.FAILURE, null, null);
                            return;
                        }

                        URL urlObj1 = new URL(jsonObject.getString("url") + jsonObject.getString("update_file"));
                        byte[] data;
                        try (InputStream inputStream = urlObj1.openConnection().getInputStream()) {
                            data = ByteUtils.toByteArray(inputStream);
                        }


                        PowaFirmwareInfo info = new PowaFirmwareInfo(jsonObject.getString("version"), jsonObject.getString("versionInfo"));
                        PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult.SUCCESSFUL, info, data);

                    } catch (Exception e) {
                        PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult.CONNECTION_ERROR, null, null);
                    }
                }
            }).start();
        }
    }

    @Override
    public PowaEnums.ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Reports only whether the socket is bound, which can be true while the MCU is still loading
     * info and connectionState is not yet CONNECTED.
     */
    @Override
    public boolean isDriverConnected() {

        return connection != null && connection.isBound();
    }

    /**
     * Ignored unless fully DISCONNECTED, so repeated calls while connecting or connected do
     * nothing. Sub-devices are rebuilt only when disconnect() has nulled them, and the bind starts
     * the onBound flow.
     */
    @Override
    public void connect() {

        if (connectionState.equals(PowaEnums.ConnectionState.DISCONNECTED)) {

            if (printer == null) {
                printer = new TSeriesPrinter(connection, context, this, printingImage, messageReceiver);
            }
            if (cashDrawer == null) {
                cashDrawer = new TSeriesCashDrawer(connection, context, messageReceiver);
            }
            if (usb == null) {
                usb = new TSeriesUSB(connection, context);
            }
            if (hid == null) {
                hid = new TSeriesHID(connection, context);
            }

            updateConnectionState(PowaEnums.ConnectionState.CONNECTING);
            connection.bind();
        }
    }

    /**
     * reset() comes first, so DISCONNECTED is published and the pending request is reset before
     * the socket goes away. The printer, cash drawer and HID objects are disposed and nulled so
     * the next connect() rebuilds them, while the USB object is kept and reused.
     */
    @Override
    public void disconnect() {

        reset();
        if (connection != null) {
            connection.unbind();
        }

        if (printer != null) {
            printer.dispose();
            printer = null;
        }

        if (cashDrawer != null) {
            cashDrawer.dispose();
            cashDrawer = null;
        }
        if (hid != null) {
            hid.dispose();
            hid = null;
        }
    }

    /**
     * Checks only that the socket is bound, not verifyAll, so a reset can be sent in any state,
     * including during an update. Its reply moves the state to restarting.
     */
    @Override
    public void restart() {

        if (connection != null && connection.isBound()) {
            try {

                startSending();
                currentMessage = new TSeriesMCURequestResetMsg(connection, messageReceiver);
                setupMessage(currentMessage);
                currentMessage.send();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Sends the system-configuration request as the outstanding message. Its reply is handled by
     * the generic branch of messageReceiver, which clears currentMessage.
     */
    @Override
    public void requestMCUSystemConfiguration() {
        if(verifyAll()) {
            try {
                startSending();
                currentMessage = new TSeriesMCURequestSystemConfigurationMsg(connection, messageReceiver);
                setupMessage(currentMessage);
                currentMessage.send();
            } catch (Exception ex) {

                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Any failure is only logged, without reset(), so a USB write error does not drop the MCU
     * connection state.
     */
    @Override
    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {
        if(verifyAll()) {
            try {
                usb.writeUSBData(port, data);
            } catch (Exception ex) {
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * A failure calls reset(), which publishes DISCONNECTED even though the socket stays bound.
     */
    @Override
    public void openCashDrawer() {
        if(verifyAll()) {
            try {
                cashDrawer.openCashDrawer();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void requestCashDrawerStatus() {
        if (verifyAll()) {
            try {
                cashDrawer.requestCashDrawerStatus();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Replaces any earlier rotation-sensor request. It also runs at the end of bound(), which
     * needs connectionState already CONNECTED for verifyAll to pass.
     */
    @Override
    public void requestMCURotationSensorStatus() {
        if (verifyAll()) {
            try {
                startSending();
                requestRotationSensorStatusMsg = new TSeriesMCURequestRotationSensorStatusMsg(connection, messageReceiver);
                setupMessage(requestRotationSensorStatusMsg);
                requestRotationSensorStatusMsg.send();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Receipt control calls are passed straight to the printer whenever it exists, without
     * verifyAll, so they also work while an update is running.
     */
    @Override
    public void startReceipt() {
        if(printer != null) {
            printer.startReceipt();
        }
    }

    @Override
    public void printReceipt() {
        if(printer != null) {
            printer.printReceipt();
        }
    }

    @Override
    public void resetPrinter() {
        if(printer != null) {
            printer.resetPrinter();
        }
    }

    @Override
    public void setCodePage(PowaPOSEnums.PowaCodePage code) {
        if(printer != null) {
            printer.setCodePage(code);
        }
    }

    @Override
    public void setFormat(PowaPOSEnums.PowaPrintFormat format) {
        if(printer != null) {
            printer.setFormat(format);
        }
    }

    @Override
    public void setFont(PowaPOSEnums.PowaPrintFont font) {
        if(printer != null) {
            printer.setFont(font);
        }
    }

    /**
     * Printer operations require verifyAll. On failure only the printer is reset and the error is
     * logged, so the MCU connection state stays as it is.
     */
    @Override
    public void setPrinterSettings(PowaPrinterSettings settings) {
        if(verifyAll()) {
            try {
                printer.setPrinterSettings(settings);
            } catch (Exception ex) {
                printer.reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void printText(String text) {
        if(verifyAll()) {
            try {
                printer.printText(text);
            } catch (Exception ex) {
                printer.reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void printData(byte[] data) {
        if(verifyAll()) {
            try {
                printer.printData(data);
            } catch (Exception ex) {
                printer.reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void printImage(Bitmap image) {
        if(verifyAll()) {
            try {
                printer.printImage(image);
            } catch (Exception ex) {
                printer.reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void printImage(String base64) {
        if(verifyAll()) {
            try {
                printer.printImage(base64);
            } catch (Exception ex) {
                printer.reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Thresholds outside 0 to 100 fall back to 50. For example 150 or -1 become 50, while 0 and
     * 100 pass through unchanged.
     */
    @Override
    public void printImage(Bitmap image, int thresholdPercent) {
        if(verifyAll()) {
            try {
                int threshold = thresholdPercent < 0 || thresholdPercent > 100 ? 50: thresholdPercent;
                printer.printImage(image, threshold);
            } catch (Exception ex) {
                printer.reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void printImage(String base64, int thresholdPercent) {
        if(verifyAll()) {
            try {
                int threshold = thresholdPercent < 0 || thresholdPercent > 100 ? 50: thresholdPercent;
                printer.printImage(base64, threshold);
            } catch (Exception ex) {
                printer.reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Only PowaException is caught. The printer is reset and an equivalent exception with the same
     * tag and message is thrown to the caller. Other exception types propagate unchanged without a
     * printer reset.
     */
    @Override
    public void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, String data) throws PowaException {
        if(verifyAll()) {
            try {
                printer.printBarCode(type, data);
            } catch (PowaException ex) {
                printer.reset();
                throw new PowaException(ex.getTag(), ex.getMessage());
            }
        }
    }

    @Override
    public void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, byte[] data) throws PowaException {
        if(verifyAll()) {
            try {
                printer.printBarCode(type, data);
            } catch (PowaException ex) {
                printer.reset();
                throw new PowaException(ex.getTag(), ex.getMessage());
            }
        }
    }

    @Override
    public void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, String data) throws PowaException {
        if(verifyAll()) {
            try {
                printer.printQRCode(magnification, errorCorrection, mode, data);
            } catch (PowaException ex) {
                printer.reset();
                throw new PowaException(ex.getTag(), ex.getMessage());
            }
        }
    }

    @Override
    public void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, byte[] data) throws PowaException {
        if(verifyAll()) {
            try {
                printer.printQRCode(magnification, errorCorrection, mode, data);
            } catch (PowaException ex) {
                printer.reset();
                throw new PowaException(ex.getTag(), ex.getMessage());
            }
        }
    }

    @Override
    public boolean isFirmwareDownloadNeeded() {

        boolean needed = false;
        List<PowaDeviceInfo> infos = getMCUInformation();
        for(PowaDeviceInfo info: infos) {
            if (info.deviceType.equals(PowaPOSEnums.DeviceInfoType.MCU)) {
                if (info.firmwareVersion != null && info.firmwareVersion.startsWith("8")) {
                    needed = true;
                }
                break;
            }
        }
        return needed;
    }

    /**
     * The version check sits outside the try block, so its PowaException reaches the caller
     * instead of being logged. Only the start message is sent here; the image is streamed once the
     * MCU answers with 0xF2.
     */
    @Override
    public void updateMCUFirmware(byte[] data) {
        if(verifyAll()) {
            int fv = Integer.parseInt(firmwareVersion.replace(".", ""));
            if(fv < GOOD_FIRMWARE) {
                throw new PowaException(TAG, "The current version must be greater than " + String.valueOf(GOOD_FIRMWARE).replaceAll("(.{1})", "$1."));
            }
            try {
                isUpdating = true;
                updateData = data;
                isUpdatingBoot = false;
                sendStartData();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Same version gate as the firmware update. The bootloader start message carries the image
     * itself, and a 0xF8 reply then streams it through the shared data and end steps.
     */
    @Override
    public void updateMCUBootloader(byte[] data) {
        if(verifyAll()) {
            int fv = Integer.parseInt(firmwareVersion.replace(".", ""));
            if(fv < GOOD_FIRMWARE) {
                throw new PowaException(TAG, "The current version must be greater than " + String.valueOf(GOOD_FIRMWARE).replaceAll("(.{1})", "$1."));
            }
            try {
                isUpdating = true;
                isUpdatingBoot = true;
                updateData = data;

                sendBootCodeStartData();
            } catch (Exception ex) {
                reset();
                PowaLog.getInstance().log(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Returns the first cached entry of the given type, or null when there is none.
     */
    private PowaDeviceInfo getInformationByType(PowaPOSEnums.DeviceInfoType type) {
        PowaDeviceInfo info = null;
        for(PowaDeviceInfo infoScan: getMCUInformation()) {
            if (infoScan.deviceType.equals(type)) {
                info = infoScan;
                break;
            }
        }
        return  info;
    }

    /**
     * The local sequence counters are reset after the message is built and before it is sent. A
     * failure resets driver state and is logged.
     */
    private void resetSequence() {
        try {
            TSeriesMCUResetSequenceMsg message = new TSeriesMCUResetSequenceMsg(connection);
            setupMessage(message);
            PowaMsgHeader.resetAllSequences();

            message.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * First step of the info chain. Its reply stores the firmware version and triggers the
     * hardware-version request.
     */
    private void requestFirmwareVersionMessage() {
        try {

            currentMessage = new TSeriesMCURequestFirmwareVersionMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {

            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    private void requestHardwareVersionMessage() {
        try {
            currentMessage = new TSeriesMCURequestHardwareVersionMsg(connection,  messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    private void requestSerialNumberMessage() {
        try {
            currentMessage = new TSeriesMCURequestSerialNumberMsg(connection,  messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Returns to idle and DISCONNECTED and clears both update flags, but leaves the socket bound
     * and the sub-devices alive. The outstanding message is reset but stays as currentMessage.
     */
    private void reset() {
        endSending();
        updateConnectionState(PowaEnums.ConnectionState.DISCONNECTED);
        isUpdating = false;
        isUpdatingBoot = false;
        if (currentMessage != null) {
            currentMessage.reset();
        }
    }

    /**
     * Runs once the serial number arrives. If the persisted flag shows an image print was
     * interrupted, the printer is restarted; otherwise a line feed may be printed. CONNECTED must
     * be set before requestMCURotationSensorStatus, because that call goes through verifyAll.
     */
    private void bound() {
        resetSequence();
        if(printer != null) {
            printer.reset();
            printer.enableStatus();
            if(getImagePrintingState() == 1) {
                printer.restartPrinter();
            } else {
                if (printLineFeed) {
                    printer.printLineFeed();
                }
            }
        }
        // The status reset is sent without setupMessage, so its errors do not reach the event
        // handler's reconnect logic.
        TSeriesMCUResetStatusMsg message = new TSeriesMCUResetStatusMsg(connection);
        message.send();

        updateConnectionState(PowaEnums.ConnectionState.CONNECTED);
        requestMCURotationSensorStatus();
        PowaPOSCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);
    }

    /**
     * Sets updating_start before sending, so verifyAll blocks other commands. The first frame that
     * arrives moves the state back to idle through onReceive.
     */
    private void sendStartData() {
        try {
            currentState = MCUState.updating_start;
            currentMessage = new TSeriesMCURequestUpdateStartMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Same as sendStartData, except that this start message carries updateData.
     */
    private void sendBootCodeStartData() {
        try {
            currentState = MCUState.updating_start;
            currentMessage = new TSeriesMCURequestUpdateBootCodeStartMsg(connection, updateData, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * updating_send is not cleared by onReceive, so commands stay blocked until the end reply or
     * reset(). The message also takes the boot flag before it is sent.
     */
    private void sendUpdateData() {
        try {
            currentState = MCUState.updating_send;
            currentMessage = new TSeriesMCURequestUpdateDataMsg(connection, messageReceiver, updateData);
            ((TSeriesMCURequestUpdateDataMsg)currentMessage).isUpdatingBoot = isUpdatingBoot;
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * updating_end keeps commands blocked until the end reply returns the driver to idle.
     */
    private void sendUpdateEnd() {
        try {
            currentState = MCUState.updating_end;
            currentMessage = new TSeriesMCURequestUpdateEndMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    private void startSending() {
        this.currentState = MCUState.sending;
    }

    private void endSending() {
        this.currentState = MCUState.idle;
    }

    /**
     * Every request message is wired to the shared event handler, so its errors trigger the retry
     * or reconnect logic.
     */
    private void setupMessage(PowaMsg message) {

        message.setEventReceiver(event);
    }

    /**
     * Fires the state callback only on an actual change, so repeated reset() calls do not report
     * DISCONNECTED more than once.
     */
    private void updateConnectionState(PowaEnums.ConnectionState newState) {

        if (! connectionState.equals(newState)) {
            connectionState = newState;

            PowaPOSCallbackIntMgr.getInstance().onMCUConnectionStateChanged(connectionState);
        }
    }

    /**
     * Reads the flag written by printingImage. It returns 0 when the flag was never stored, which
     * bound() treats as no interrupted image print.
     */
    private int getImagePrintingState() {
        SharedPreferences sharedPref = context.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE);
        return sharedPref.getInt("printingImage", 0);
    }
}
