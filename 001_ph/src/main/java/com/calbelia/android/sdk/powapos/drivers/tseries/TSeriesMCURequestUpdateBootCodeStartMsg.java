package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;

import java.util.zip.CRC32;

/**
 * Asks the MCU to take a bootloader image: the size (4 bytes little-endian) and the CRC-32 of the
 * image (4 bytes little-endian) follow the command. The MCU answers BOOT_CODE_GO_ON or
 * BOOT_CODE_REJECTED.
 */
class TSeriesMCURequestUpdateBootCodeStartMsg extends PowaReqMsg {

    public TSeriesMCURequestUpdateBootCodeStartMsg(PowaDriverConn driverConn, byte[] image, Receiver receiver) {
        super(driverConn, receiver);
        CRC32 crc = new CRC32();
        crc.update(image);
        long value = crc.getValue();
        this.data = new byte[] { PowaMsgHeader.MCU_BOOT_CODE_START,
                (byte) image.length, (byte) (image.length >> 8), (byte) (image.length >> 16), (byte) (image.length >> 24),
                (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }
}
