package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;

/**
 * Raw data for one of the hub's devices, sent with a sequence number and no reply awaited.
 */
class TSeriesDataMsg extends PowaMsg {

    public TSeriesDataMsg(PowaDriverConn driverConn, PowaMsgHeader.DeviceType deviceType, byte[] data) {
        super(driverConn);
        this.header.setDeviceType(deviceType);
        this.data = data;
        this.hasSequence = true;
    }

    @Override
    public void dataReceived(byte[] data) {
    }
}
