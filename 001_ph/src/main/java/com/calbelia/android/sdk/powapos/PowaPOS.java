/*
 * Entry object an app creates with its activity and callback. Construction stores the callback in
 * the shared PowaPOSCallbackIntMgr, so the callback exists before any device is initialized.
 * initializeMCU builds the hub driver and connects it, and initializeScanner builds the Bluetooth
 * scanner driver. Until each has run, its getter returns null and its forwarding methods do
 * nothing.
 */
package com.calbelia.android.sdk.powapos;

import android.app.Activity;

import com.calbelia.android.sdk.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaCashDrawer;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaMCU;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaScanner;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.drivers.scanner.PowaBluetoothScanner;
import com.calbelia.android.sdk.powapos.drivers.tseries.PowaTSeries;

/**
 * The SDK's entry point: the hub (MCU with printer and cash drawer) and the Bluetooth scanner.
 * Everything they report goes to the callback given here, on the main looper.
 */
public class PowaPOS {

    /**
     * Kept only to hand to the hub driver in initializeMCU.
     */
    private Activity activity;
    private PowaTSeries mcu;
    private PowaScanner scanner;

    public PowaPOS(Activity activity, PowaPOSCallback callback) {
        this.activity = activity;
        // The manager is process-wide, so a second PowaPOS replaces the first one's callback.
        PowaPOSCallbackIntMgr.getInstance().setCallback(callback);
    }

    public void initializeScanner() {
        scanner = new PowaBluetoothScanner();
    }

    /**
     * Connects the hub over USB; onMCUInitialized reports the outcome.
     */
    public void initializeMCU() {
        mcu = new PowaTSeries(activity);
        mcu.connect();
    }

    public PowaScanner getScanner() {
        return scanner;
    }

    public void selectScanner(PowaDeviceObject device) {
        if (scanner != null) {
            scanner.selectScanner(device);
        }
    }

    public PowaMCU getMCU() {
        return mcu;
    }

    /**
     * The hub driver doubles as the cash drawer, so this returns the same object as getMCU.
     */
    public PowaCashDrawer getCashDrawer() {
        return mcu;
    }

    public void printData(byte[] data) {
        if (mcu != null) {
            mcu.printData(data);
        }
    }

    public void startReceipt() {
        if (mcu != null) {
            mcu.startReceipt();
        }
    }

    public void requestCashDrawerStatus() {
        if (mcu != null) {
            mcu.requestCashDrawerStatus();
        }
    }
}
