/*
 * Requests the MCU firmware version with a one-byte command. convert turns the reply bytes into a
 * String as US-ASCII text, trimming edge whitespace and control characters.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import java.nio.charset.StandardCharsets;

/**
 * Asks the MCU for its firmware version; the reply is ASCII text such as 1.0.0.3.
 */
class TSeriesMCURequestFirmwareVersionMsg extends PowaReqMsg {

    public TSeriesMCURequestFirmwareVersionMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn, receiver);
        this.data = new byte[] { PowaMsgHeader.MCU_FIRMWARE_VERSION };
    }

    @Override
    protected Object convert(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII).trim();
    }
}
