package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;

/**
 * Restarts the MCU. It acknowledges, then drops off the bus and comes back.
 */
class TSeriesMCURequestResetMsg extends PowaReqMsg {

    public TSeriesMCURequestResetMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn, receiver);
        this.data = new byte[] { PowaMsgHeader.MCU_RESET };
    }
}
