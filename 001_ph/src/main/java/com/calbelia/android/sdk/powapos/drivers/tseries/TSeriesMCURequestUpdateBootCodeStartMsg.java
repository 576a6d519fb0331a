package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;

/**
 * Asks the MCU to take a bootloader image of the given size (4 bytes little-endian after the
 * command). The MCU answers 0xF8 (go on), or 0x5A for an image that does not fit (rejected).
 */
class TSeriesMCURequestUpdateBootCodeStartMsg extends PowaReqMsg {

    public TSeriesMCURequestUpdateBootCodeStartMsg(PowaDriverConn driverConn, byte[] image, Receiver receiver) {
        super(driverConn, receiver);
        this.data = new byte[] { PowaMsgHeader.MCU_BOOT_CODE_START,
                (byte) image.length, (byte) (image.length >> 8), (byte) (image.length >> 16), (byte) (image.length >> 24) };
    }
}
