/*
 * Drives the hub's cash drawer. Each request is a one-byte command wrapped in a TSeriesDataMsg
 * addressed to CASH_DRAWER and sent without waiting for a reply. The hub's answer arrives later
 * through onReceive, which turns the first payload byte into a status callback. The context and
 * receiver passed to the constructor are not kept.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

/**
 * The hub's cash drawer port: open, and a status request that the hub answers with a
 * CashDrawerStatus byte from the CASH_DRAWER device.
 */
class TSeriesCashDrawer {

    private PowaDriverConn connection;

    public TSeriesCashDrawer(PowaDriverConn connection, Context context, PowaReqMsg.Receiver receiver) {
        this.connection = connection;
    }

    public void openCashDrawer() {
        new TSeriesDataMsg(connection, PowaMsgHeader.DeviceType.CASH_DRAWER, new byte[] { PowaMsgHeader.DRAWER_OPEN }).send();
    }

    public void requestCashDrawerStatus() {
        new TSeriesDataMsg(connection, PowaMsgHeader.DeviceType.CASH_DRAWER, new byte[] { PowaMsgHeader.DRAWER_STATUS }).send();
    }

    public void onReceive(byte[] packet) {
        byte[] data = PowaMsg.getOnlyData(packet);
        // An empty payload is ignored, and bytes after the first are not read.
        if (data.length > 0) {
            // A byte with no matching status (valueOf returns null) is dropped without a callback.
            PowaPOSEnums.CashDrawerStatus status = PowaPOSEnums.CashDrawerStatus.valueOf(data[0]);
            if (status != null) {
                PowaPOSCallbackIntMgr.getInstance().onCashDrawerStatus(status);
            }
        }
    }

    public void dispose() {
    }
}
