package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

/**
 * A HID scanner on the hub: the hub forwards each read as a HID DATA packet, handed on as raw
 * bytes to onScannerRead(byte[]).
 */
class TSeriesHID {


    public TSeriesHID(PowaDriverConn connection, Context context) {
    }

    public void onReceived(byte[] data) {
        if (data.length > 0) {
            PowaPOSCallbackIntMgr.getInstance().onScannerRead(data);
        }
    }

    public void dispose() {
    }
}
