/*
 * Every method is a one-way report with no return value. PowaPOSCallbackIntMgr implements this
 * same interface, so adding a method here also needs a forwarding method there.
 */
package com.calbelia.android.sdk.powapos.core.callbacks;

import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * What the SDK reports to its user. PowaPOSCallbackIntMgr calls these on the main looper.
 */
public interface PowaPOSCallback {

    void onMCUInitialized(PowaPOSEnums.InitializedResult result);

    void onMCUConnectionStateChanged(PowaEnums.ConnectionState state);

    void onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult result, ArrayList<PowaFirmwareInfo> updateHistory);

    void onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult result, PowaFirmwareInfo availableFirmware);

    void onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult result, PowaFirmwareInfo firmwareInfo, byte[] firmware);

    /**
     * Firmware updates have started, progress and finished reports; bootloader updates have the
     * same three plus onMCUBootloaderUpdateFailed.
     */
    void onMCUFirmwareUpdateStarted();

    void onMCUFirmwareUpdateProgress(int updateProgress);

    void onMCUFirmwareUpdateFinished();

    void onMCUBootloaderUpdateStarted();

    void onMCUBootloaderUpdateProgress(int updateProgress);

    void onMCUBootloaderUpdateFinished();

    void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError updateError);

    /**
     * The configuration arrives as string keys and values.
     */
    void onMCUSystemConfiguration(Map<String, String> configuration);

    void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status);

    void onPrintJobResult(PowaPOSEnums.PrintJobResult result);

    void onPrinterOutOfPaper();

    void onCashDrawerAttached();

    void onCashDrawerDetached();

    void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status);

    /**
     * USB COM events name their port with PowaUSBCOMPort, whose lookup can yield null for an
     * unknown value.
     */
    void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort port);

    void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort port);

    void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data);

    void onScannerInitialized(PowaPOSEnums.InitializedResult result);

    void onScannerConnectionStateChanged(PowaEnums.ConnectionState state);

    /**
     * Scanner reads come in two overloads, text and raw bytes, and implementations must provide
     * both.
     */
    void onScannerRead(String data);

    void onScannerRead(byte[] data);

    void onAlert(String title, String message);
}
