package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;

/**
 * Asks the MCU to take a firmware image; it answers 0xF2 (go on) or 0xF1 (refused).
 */
class TSeriesMCURequestUpdateStartMsg extends PowaReqMsg {

    public TSeriesMCURequestUpdateStartMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn, receiver);
        this.data = new byte[] { PowaMsgHeader.MCU_UPDATE_START };
    }
}
