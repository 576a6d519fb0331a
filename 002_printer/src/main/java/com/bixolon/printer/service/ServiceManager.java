/*
 * Sits between the printer API and the connection layer: connect, discovery and disconnect calls
 * go straight to a ConnectivityManager, while the executeCommand overloads turn a process code and
 * parameter into command bytes and write them. Before most writes the process code is recorded on
 * a PrinterHandler that also holds the application Handler. Some requests are followed by a
 * manufacturer-ID request. Model, code page, speed and density are kept here as state. The model,
 * set from a name string, picks the width and bitmap mode and decides which commands a model gets.
 */
package com.bixolon.printer.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.printer.BixolonPrinter;
import com.bixolon.printer.connectivity.ConnectivityManager;
import com.bixolon.printer.utility.Command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ServiceManager {
	public static final String TAG = "ServiceManager";
	public static final boolean D = false;
	private ConnectivityManager mConnectivityManager;
	private PrinterHandler mPrinterHandler;
	/**
	 * Holds -1 until a code page is stored by setCodePage or a font process, and disconnect puts
	 * it back to -1.
	 */
	private int mCodePage = -1;
	private int mPrintSpeed, mPrintDensity;
	private Context mContext;
	static final int MODEL_BPP_100 = 100;
	static final int MODEL_SPP_100 = 110;
	static final int MODEL_SPP_R200 = 200;
	static final int MODEL_SPP_R300 = 300;
	static final int MODEL_SPP_R400 = 400;
	static final int MODEL_SRP_150 = 150;
	static final int MODEL_SRP_330 = 330;
	static final int MODEL_SRP_F310 = 310;
	static final int MODEL_SRP_F312 = 312;
	static final int MODEL_SRP_350 = 350;
	static final int MODEL_SRP_352 = 352;
	static final int MODEL_SRP_275 = 275;
	private static final String BPP_100 = "BPP-100";
	private static final String SPP_100 = "SPP-100";
	private static final String SPP_R200 = "SPP-R200";
	private static final String SPP_R300 = "SPP-R300";
	private static final String SPP_R400 = "SPP-R400";
	private static final String SRP_150 = "SRP-150";
	private static final String SRP_F310 = "SRP-F310";
	private static final String SRP_F312 = "SRP-F312";
	private static final String SRP_330 = "SRP-330";
	private static final String SRP_350 = "SRP-350";
	private static final String SRP_352 = "SRP-352";
	private static final String SRP_275 = "SRP-275";
	static final String ASSET_BPP_SPP_100 = "bpp_spp_100";
	static final String ASSETS_SRP_3XX = "srp_3xx";
	static final String ASSETS_SRP_F31X = "srp_f31x";
	/**
	 * Stays 0 until setPrinterModel finds a known name, and 0 falls to the default branches below.
	 */
	private int mPrinterModel;
	private Handler mApplicationHandler;
	/**
	 * Sent as the message object of error notices, so the receiver can tell which printer object a
	 * message belongs to.
	 */
	private final int mPrinterObjectHashCode;
	static final int MAX_WIDTH_2INCH = 384;
	static final int MAX_WIDTH_3INCH = 512;
	static final int MAX_WIDTH_3INCH_203DPI = 576;
	static final int MAX_WIDTH_4INCH = 832;
	static final int MAX_WIDTH_400DOT = 400;

	/**
	 * The PrinterHandler is built first because the ConnectivityManager takes it as an argument. A
	 * null looper selects the handler constructor that takes no looper.
	 */
	public ServiceManager(int printerObjectHashCode, Context context, Handler applicationHandler, Looper looper) {
		mContext = context;
		mApplicationHandler = applicationHandler;
		mPrinterObjectHashCode = printerObjectHashCode;
		if (looper == null) {
			mPrinterHandler = new PrinterHandler(this, mContext, mApplicationHandler);
		} else {
			mPrinterHandler = new PrinterHandler(this, mContext, mApplicationHandler, looper);
		}
		mConnectivityManager = new ConnectivityManager(mContext, mPrinterHandler);
	}

	 int getPrinterObjectHashCode() {
		return mPrinterObjectHashCode;
	}

	 public void connect(String address) {
		 mConnectivityManager.connect(address);
	 }

	 public void connect(String hostName, int port, int connTimeout){
		 mConnectivityManager.connect(hostName,port, connTimeout);
	 }

	 public void connect(){
		 mConnectivityManager.connect();
	 }

	public void findUsbPrinters(){
		mConnectivityManager.findUsbPrinters();
	}

	public void findUsbPrintersBySerial(){
		mConnectivityManager.findUsbPrintersBySerial();
	}

	public void connectUsb(String sn){
		 mConnectivityManager.connectUsb(sn);
	}

	public void connect(UsbDevice device){mConnectivityManager.connect(device);}

	 public void findNetworkPrinters(int timeout) {
		 mConnectivityManager.findNetworkPrinters(timeout);
	 }

	 public String getUsbSerial(){
		return mConnectivityManager.getUsbSerial();
	}

	 public String getMacAddress(){
		return mConnectivityManager.getMacAddress();
	}



	/**
	 * Clears the stored code page and reinitialises the handler before the link is closed, so a
	 * later connection starts with no code page.
	 */
	public void disconnect() {
		mCodePage = -1;
		mPrinterHandler.initialize();
		mConnectivityManager.disconnect();
	}

	/**
	 * disconnect runs while both collaborators still exist. Afterwards the manager holds neither,
	 * so it cannot connect or write again.
	 */
	public void shutDown() {
		disconnect();
		mConnectivityManager = null;
		mPrinterHandler = null;
	}

	public void findBluetoothPrinters() {
		mConnectivityManager.findBluetoothPrinters();
	}

	public int getPrinterModel() {
		return mPrinterModel;
	}

	/**
	 * The first name contained anywhere in the string wins. For example, "BIXOLON SRP-350plus"
	 * gives MODEL_SRP_350. A string matching none of the names leaves the previous model
	 * unchanged.
	 */
	void setPrinterModel(String model) {
		if (model.indexOf(SPP_R200) >= 0) {
			mPrinterModel = MODEL_SPP_R200;
		} else if (model.indexOf(SPP_R300) >= 0) {
			mPrinterModel = MODEL_SPP_R300;
		} else if (model.indexOf(SPP_R400) >= 0) {
			mPrinterModel = MODEL_SPP_R400;
		} else if (model.indexOf(BPP_100) >= 0) {
			mPrinterModel = MODEL_BPP_100;
		} else if (model.indexOf(SRP_350) >= 0) {
			mPrinterModel = MODEL_SRP_350;
		} else if (model.indexOf(SRP_352) >= 0) {
			mPrinterModel = MODEL_SRP_352;
		} else if (model.indexOf(SRP_F310) >= 0) {
			mPrinterModel = MODEL_SRP_F310;
		} else if (model.indexOf(SRP_F312) >= 0) {
			mPrinterModel = MODEL_SRP_F312;
		} else if (model.indexOf(SRP_330) >= 0) {
			mPrinterModel = MODEL_SRP_330;
		} else if (model.indexOf(SPP_100) >= 0) {
			mPrinterModel = MODEL_SPP_100;
		} else if (model.indexOf(SRP_275) >= 0) {
			mPrinterModel = MODEL_SRP_275;
		} else if (model.indexOf(SRP_150) >= 0) {
			mPrinterModel = MODEL_SRP_150;
		}
	}

	/**
	 * Maps each model code to one width constant. SRP-275 gets 400, and an unset or unknown model
	 * gets the 2-inch value of 384.
	 */
	public int getMaxWidth() {
		switch (mPrinterModel) {
		case MODEL_SPP_R200:
		case MODEL_SPP_100:
		case MODEL_BPP_100:
		case MODEL_SRP_150:
			return MAX_WIDTH_2INCH;
		case MODEL_SPP_R300:
		case MODEL_SRP_352:
		case MODEL_SRP_F312:
			return MAX_WIDTH_3INCH_203DPI;
		case MODEL_SPP_R400:
			return MAX_WIDTH_4INCH;
		case MODEL_SRP_F310:
		case MODEL_SRP_330:
		case MODEL_SRP_350:
			return MAX_WIDTH_3INCH;
		case MODEL_SRP_275:
			return MAX_WIDTH_400DOT;
		default:
			return MAX_WIDTH_2INCH;
		}
	}

	/**
	 * Only SRP-275 gets 8; every other model, including an unset one, gets 24.
	 */
	public int getBitmapMode() {
		if (mPrinterModel == MODEL_SRP_275) {
			return 8;
		} else {
			return 24;
		}
	}

	public int getCodePage() {
		return mCodePage;
	}

	public void setCodePage(int codepage) {
		mCodePage = codepage;
	}

	int getPrintSpeed() {
		return mPrintSpeed;
	}

	void setPrintSpeed(int printSpeed) {
		mPrintSpeed = printSpeed;
	}

	int getPrintDensity() {
		return mPrintDensity;
	}

	void setPrintDenstiy(int printDenstiy) {
		this.mPrintDensity = printDenstiy;
	}

	/**
	 * A null command writes nothing. The INITIALIZATION command first resets the handler to
	 * PROCESS_NONE. When print IDs are supported, each command is followed by a manufacturer-ID
	 * request under PROCESS_RESPONSE.
	 */
	public void executeCommand(byte[] command, boolean isSupportedPrintId) {
		if (command != null) {
			if (Arrays.equals(command, Command.INITIALIZATION)) {
				mPrinterHandler.setCurrentProcess(BixolonPrinter.PROCESS_NONE);
			}
			mConnectivityManager.write(command);

			if (isSupportedPrintId) {
				mPrinterHandler.setCurrentProcess(BixolonPrinter.PROCESS_RESPONSE);
				mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
			}
		}
	}

	public void executeCommand(int command, byte[] data) {
		switch (command) {
		case BixolonPrinter.PROCESS_EXECUTE_DIRECT_IO:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(data);
			break;
		case BixolonPrinter.PROCESS_UPDATE_FIRMWARE: {
			// the payload holds the name of a file in the app's external files directory
			File firmwareFile = new File(mContext.getExternalFilesDir(null), new String(data));
			FileInputStream in = null;
			try {
				in = new FileInputStream(firmwareFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}

			int length = 0;
			try {
				// available() is taken as the whole file size, and the buffer is filled by a
				// single read call.
				length = in.available();
			} catch (IOException e) {
				e.printStackTrace();
				// This early return would skip the finally block below, so the stream is closed
				// here by hand.
				close(in);
				return;
			}

			byte[] buf = new byte[length];
			try {
				in.read(buf);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				// Runs on success and on a read failure, so the stream is closed before either
				// return path leaves.
				close(in);
			}
			mConnectivityManager.write(buf);

			// Unlike the other cases, the firmware process is recorded after the bytes are
			// written.
			mPrinterHandler.setCurrentProcess(command);
			break;
		}
		case BixolonPrinter.PROCESS_DEFINE_NV_IMAGE:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(data);
			// After the image data, a manufacturer-ID request is written too, the same sequence
			// the print-ID path of the byte-array overload sends.
			mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
			break;
		case BixolonPrinter.PROCESS_REMOVE_NV_IMAGE:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(data);
			mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
			break;

		case BixolonPrinter.PROCESS_CONNECTED: {
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(data);
		}
			break;
		}
	}

	/**
	 * Close failures are only printed, so callers go on as if the stream had closed.
	 */
	private static void close(FileInputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void executeCommand(int command, int param) {
		switch (command) {
		case BixolonPrinter.PROCESS_GET_STATUS1:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_OFF_LINE_STATUS);
			break;
		case BixolonPrinter.PROCESS_GET_STATUS2:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);
			break;
		// These three processes send the same request. Only the process code recorded on the
		// handler tells them apart.
		case BixolonPrinter.PROCESS_GET_TPH_THEMISTOR_STATUS:
		case BixolonPrinter.PROCESS_GET_POWER_MODE:
		case BixolonPrinter.PROCESS_GET_BATTERY_VOLTAGE_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_TPH_POWER_STATUS);
			break;
		case BixolonPrinter.PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_RECEIVE_BUFFER_DATA_SIZE);
			break;
		case BixolonPrinter.PROCESS_GET_PRINTER_ID: {
			// If param matches none of the ID types below, this zero-filled buffer of the model-ID
			// command's length is what gets written.
			ByteBuffer idTypeBuffer = ByteBuffer.allocate(Command.PRINTER_ID_MODEL_ID.length);

			switch (param) {
			case BixolonPrinter.PRINTER_ID_MODEL_ID:
				// wrap shares the command array, so array() later hands back the constant itself
				// with no copy.
				idTypeBuffer = ByteBuffer.wrap(Command.PRINTER_ID_MODEL_ID);
				break;

			case BixolonPrinter.PRINTER_ID_MANUFACTURER:
				idTypeBuffer = ByteBuffer.wrap(Command.PRINTER_ID_MANUFACTURER);
				break;

			case BixolonPrinter.PRINTER_ID_PRINTER_MODEL:
				idTypeBuffer = ByteBuffer.wrap(Command.PRINTER_ID_PRINTER_MODEL);
				break;

			case BixolonPrinter.PRINTER_ID_TYPE_ID:
				idTypeBuffer = ByteBuffer.wrap(Command.PRINTER_ID_TYPE_ID);
				break;

			case BixolonPrinter.PRINTER_ID_CODE_PAGE:
				idTypeBuffer = ByteBuffer.wrap(Command.PRINTER_ID_CODE_PAGE);
				break;

			case BixolonPrinter.PRINTER_ID_FIRMWARE_VERSION:
				idTypeBuffer = ByteBuffer.wrap(Command.PRINTER_ID_FIRMWARE_VERSION);
				break;

			case BixolonPrinter.PRINTER_ID_FEATURE_ID:
				idTypeBuffer = ByteBuffer.wrap(Command.PRINTER_ID_FEATURE_ID);
				break;
			}
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(idTypeBuffer.array());
		}
			break;
		case BixolonPrinter.PROCESS_GET_BATTERY_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.BATTERY_STATUS);
			break;
		case BixolonPrinter.PROCESS_GET_MSR_MODE:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.MSR_SETTING_VALUE);
			break;
		case BixolonPrinter.PROCESS_GET_POWER_SAVING_MODE:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.GET_POWER_SAVING_TIME_STATUS);
			break;
		// The double-byte font is read through the code-page ID request.
		case BixolonPrinter.PROCESS_GET_DOUBLE_BYTE_FONT:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager
					.write(Command.PRINTER_ID_CODE_PAGE);
			break;

		case BixolonPrinter.PROCESS_GET_NV_IMAGE_KEY_CODES:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.NV_IMAGE_KEY_CODE_LIST);
			break;
		case BixolonPrinter.PROCESS_GET_BS_CODE_PAGE:
			// Only SRP-275 gets a request; for other models nothing is written and no process is
			// recorded.
			if (mPrinterModel == MODEL_SRP_275) {
				mPrinterHandler
						.setCurrentProcess(command);
				mConnectivityManager
						.write(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION4_2);
			}
			break;
		case BixolonPrinter.PROCESS_SET_SINGLE_BYTE_FONT:
			// The code page is stored for every model before branching.
			mCodePage = param;
			switch (mPrinterModel) {
			case MODEL_SPP_R200:
			case MODEL_SPP_R300:
			// SPP-R models get the code-page command with the page as one trailing byte, and no
			// process is recorded. The cast keeps the low 8 bits, so 256 would be sent as 0.
			case MODEL_SPP_R400: {
				int length = Command.CHARACTER_CODE_PAGE.length + 1;
				ByteBuffer codeBuffer = ByteBuffer.allocate(length);
				codeBuffer.put(Command.CHARACTER_CODE_PAGE);
				codeBuffer.put((byte) mCodePage);

				mConnectivityManager.write(codeBuffer.array());
			}
			break;

			default:
				// Other models do not get the page number here. The handler is set to this process
				// and only the memory-switch function-1 request is sent.
				mPrinterHandler.setCurrentProcess(command);
				mConnectivityManager.write(Command.MEMORY_SWITCH_SETTING_FUNCTION1);
				break;
			}
			break;
		case BixolonPrinter.PROCESS_SET_DOUBLE_BYTE_FONT:
			switch (mPrinterModel) {
			case MODEL_BPP_100:
			case MODEL_SPP_100:
			case MODEL_SRP_F310:
			case MODEL_SRP_F312:
			case MODEL_SRP_330:
			case MODEL_SRP_350:
			case MODEL_SRP_352:
				AssetManager assets = mContext.getAssets();
				try {
					// At least one asset under "bpp_spp_100" is required. This break leaves only
					// the inner switch, and the outer break then ends the case.
					String[] names = assets.list(ASSET_BPP_SPP_100);
					if (names.length > 0) {
						// The code page changes only on this path, so a failed attempt keeps the
						// old value.
						mCodePage = param;
						mPrinterHandler.setCurrentProcess(command);
						mConnectivityManager
								.write(Command.MEMORY_SWITCH_SETTING_FUNCTION1);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// no assets available: fall through and report the error

			default:
				// Sends MESSAGE_WRITE with arg1 set to the process, arg2 set to -1 and the printer
				// hash as the object. Models not listed, and listed models without assets, end up
				// here.
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE,
						BixolonPrinter.PROCESS_SET_DOUBLE_BYTE_FONT,
						-1,
						mPrinterObjectHashCode).sendToTarget();
				break;
			}
			break;
		// The function-4 request gets a trailing 0x01. The requested speed is only stored locally
		// and is not part of the bytes sent.
		case BixolonPrinter.PROCESS_SET_PRINT_SPEED: {
			int lenght = Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1;
			ByteBuffer speedBuffer = ByteBuffer.allocate(lenght);
			speedBuffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			speedBuffer.put((byte) 0x01);

			mPrintSpeed = param;

			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(speedBuffer.array());
		}
			break;
		// The same function-4 request as the speed and density cases, but with a trailing 0x02.
		case BixolonPrinter.PROCESS_GET_SINGLE_BYTE_FONT: {
			int lenght = Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1;
			ByteBuffer settingBuffer = ByteBuffer.allocate(lenght);
			settingBuffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			settingBuffer.put((byte) 0x02);

			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(settingBuffer.array());
		}
			break;
		// Both reads send the identical 0x01 request. The recorded process code is the only
		// difference.
		case BixolonPrinter.PROCESS_GET_PRINT_SPEED:
		case BixolonPrinter.PROCESS_GET_PRINT_DENSITY: {
			int lenght = Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1;
			ByteBuffer presetBuffer = ByteBuffer.allocate(lenght);
			presetBuffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			presetBuffer.put((byte) 0x01);

			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(presetBuffer.array());
		}
			break;

		// As with speed, the density value is kept in the field, and the bytes written are the
		// same 0x01 request used for reading.
		case BixolonPrinter.PROCESS_SET_PRINT_DENSITY: {
			int lenght = Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1;

			ByteBuffer densityBuffer = ByteBuffer.allocate(lenght);
			densityBuffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			densityBuffer.put((byte) 0x01);

			mPrintDensity = param;

			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(densityBuffer.array());
		}
			break;
		// No model check here, unlike the BS code-page read and start cases.
		case BixolonPrinter.PROCESS_SET_BS_CODE_PAGE:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION1);
			break;
		case BixolonPrinter.PROCESS_SET_BS_CODE_PAGE_START: {
			// Only SRP-275 stores the page, records the process and writes. Any other model falls
			// out of this switch with no effect.
			switch (mPrinterModel) {
			case MODEL_SRP_275:
				mCodePage = param;
				mPrinterHandler.setCurrentProcess(command);
				mConnectivityManager.write(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION4_8);
				break;
			}
		}
			break;
		}
	}
}
