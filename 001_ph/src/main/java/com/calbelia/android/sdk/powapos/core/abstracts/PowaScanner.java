package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.sdk.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

import java.util.List;

/**
 * A barcode scanner. Reads arrive as PowaPOSCallback.onScannerRead, connection changes as
 * onScannerConnectionStateChanged.
 */
public interface PowaScanner {

    List<PowaDeviceObject> getAvailableScanners();

    void selectScanner(PowaDeviceObject scanner);

    void scannerBeep(PowaPOSEnums.PowaScannerBeep beep);

    void setScannerAutoScan(boolean autoScan);
}
