/*
 * Requests the MCU serial number with a one-byte command, and converts the reply into a String by
 * decoding it as US-ASCII text.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import java.nio.charset.StandardCharsets;

/**
 * Asks the MCU for its serial number; the reply is ASCII text.
 */
class TSeriesMCURequestSerialNumberMsg extends PowaReqMsg {

    public TSeriesMCURequestSerialNumberMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn, receiver);
        this.data = new byte[] { PowaMsgHeader.MCU_SERIAL_NUMBER };
    }

    @Override
    protected Object convert(byte[] data) {
        // An empty reply yields an empty string, as does a reply made only of padding such as
        // spaces or NULs.
        return new String(data, StandardCharsets.US_ASCII).trim();
    }
}
