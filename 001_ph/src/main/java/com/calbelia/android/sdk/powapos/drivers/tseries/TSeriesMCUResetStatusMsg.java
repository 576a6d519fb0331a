/*
 * Sends the one-byte MCU_RESET_STATUS command to clear the MCU's pending status. dataReceived is
 * empty, so any reply that reaches this message is ignored.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;

/**
 * Clears the MCU's pending status after start-up; no reply.
 */
class TSeriesMCUResetStatusMsg extends PowaMsg {

    public TSeriesMCUResetStatusMsg(PowaDriverConn driverConn) {
        super(driverConn);
        this.data = new byte[] { PowaMsgHeader.MCU_RESET_STATUS };
    }

    @Override
    public void dataReceived(byte[] data) {
    }
}
