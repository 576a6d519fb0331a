package com.calbelia.android.sdk.powapos.core.callbacks;

import android.os.Handler;
import android.os.Looper;

import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * The SDK's parts report here; each call is handed to the callback PowaPOS set, on the main looper.
 * Calls made while no callback is set are dropped.
 */
public class PowaPOSCallbackIntMgr implements PowaPOSCallback {

    private static final PowaPOSCallbackIntMgr instance = new PowaPOSCallbackIntMgr();

    private volatile PowaPOSCallback callback;

    private interface Call {
        void on(PowaPOSCallback callback);
    }

    public static PowaPOSCallbackIntMgr getInstance() {
        return instance;
    }

    public void setCallback(PowaPOSCallback callback) {
        this.callback = callback;
    }

    private void post(final Call call) {
        final PowaPOSCallback target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    call.on(target);
                }
            });
        }
    }

    @Override
    public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
        post(c -> c.onMCUInitialized(result));
    }

    @Override
    public void onMCUConnectionStateChanged(PowaEnums.ConnectionState state) {
        post(c -> c.onMCUConnectionStateChanged(state));
    }

    @Override
    public void onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult result, ArrayList<PowaFirmwareInfo> updateHistory) {
        post(c -> c.onMCUFirmwareHistoryResult(result, updateHistory));
    }

    @Override
    public void onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult result, PowaFirmwareInfo availableFirmware) {
        post(c -> c.onMCUAvailableFirmwareResult(result, availableFirmware));
    }

    @Override
    public void onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult result, PowaFirmwareInfo firmwareInfo, byte[] firmware) {
        post(c -> c.onMCUFirmwareDownloaded(result, firmwareInfo, firmware));
    }

    @Override
    public void onMCUFirmwareUpdateStarted() {
        post(c -> c.onMCUFirmwareUpdateStarted());
    }

    @Override
    public void onMCUFirmwareUpdateProgress(int updateProgress) {
        post(c -> c.onMCUFirmwareUpdateProgress(updateProgress));
    }

    @Override
    public void onMCUFirmwareUpdateFinished() {
        post(c -> c.onMCUFirmwareUpdateFinished());
    }

    @Override
    public void onMCUBootloaderUpdateStarted() {
        post(c -> c.onMCUBootloaderUpdateStarted());
    }

    @Override
    public void onMCUBootloaderUpdateProgress(int updateProgress) {
        post(c -> c.onMCUBootloaderUpdateProgress(updateProgress));
    }

    @Override
    public void onMCUBootloaderUpdateFinished() {
        post(c -> c.onMCUBootloaderUpdateFinished());
    }

    @Override
    public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError updateError) {
        post(c -> c.onMCUBootloaderUpdateFailed(updateError));
    }

    @Override
    public void onMCUSystemConfiguration(Map<String, String> configuration) {
        post(c -> c.onMCUSystemConfiguration(configuration));
    }

    @Override
    public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) {
        post(c -> c.onRotationSensorStatus(status));
    }

    @Override
    public void onPrintJobResult(PowaPOSEnums.PrintJobResult result) {
        post(c -> c.onPrintJobResult(result));
    }

    @Override
    public void onPrinterOutOfPaper() {
        post(c -> c.onPrinterOutOfPaper());
    }

    @Override
    public void onCashDrawerAttached() {
        post(c -> c.onCashDrawerAttached());
    }

    @Override
    public void onCashDrawerDetached() {
        post(c -> c.onCashDrawerDetached());
    }

    @Override
    public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {
        post(c -> c.onCashDrawerStatus(status));
    }

    @Override
    public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort port) {
        post(c -> c.onUSBDeviceAttached(port));
    }

    @Override
    public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort port) {
        post(c -> c.onUSBDeviceDetached(port));
    }

    @Override
    public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {
        post(c -> c.onUSBReceivedData(port, data));
    }

    @Override
    public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {
        post(c -> c.onScannerInitialized(result));
    }

    @Override
    public void onScannerConnectionStateChanged(PowaEnums.ConnectionState state) {
        post(c -> c.onScannerConnectionStateChanged(state));
    }

    @Override
    public void onScannerRead(String data) {
        post(c -> c.onScannerRead(data));
    }

    @Override
    public void onScannerRead(byte[] data) {
        post(c -> c.onScannerRead(data));
    }

    @Override
    public void onAlert(String title, String message) {
        post(c -> c.onAlert(title, message));
    }
}
