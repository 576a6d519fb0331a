package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;

/**
 * Tells the MCU to start its sequence numbers again from 0; no reply.
 */
class TSeriesMCUResetSequenceMsg extends PowaMsg {

    public TSeriesMCUResetSequenceMsg(PowaDriverConn driverConn) {
        super(driverConn);
        this.data = new byte[] { PowaMsgHeader.MCU_RESET_SEQUENCE };
    }

    @Override
    public void dataReceived(byte[] data) {
    }
}
