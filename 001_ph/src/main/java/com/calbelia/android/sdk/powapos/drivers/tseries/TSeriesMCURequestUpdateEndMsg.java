package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;

/**
 * Ends an update; the MCU checks and installs the image, then acknowledges.
 */
class TSeriesMCURequestUpdateEndMsg extends PowaReqMsg {

    public TSeriesMCURequestUpdateEndMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn, receiver);
        this.data = new byte[] { PowaMsgHeader.MCU_UPDATE_END };
    }
}
