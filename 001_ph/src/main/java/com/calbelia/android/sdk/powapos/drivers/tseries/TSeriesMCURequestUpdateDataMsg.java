/*
 * Streams an update image to the MCU one chunk per request. send builds the packet for the chunk
 * at offset. Each acknowledgement in dataReceived advances offset, reports progress through the
 * bootloader or firmware callback chosen by isUpdatingBoot, and sends the next chunk. After the
 * last chunk is acknowledged, it hands the acknowledgement to the base class.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.Arrays;

/**
 * Sends an update image in chunks: the command, the chunk's offset (4 bytes little-endian), then up
 * to CHUNK bytes. Each chunk waits for the MCU's acknowledgement, which reports the progress; the
 * receiver hears once the last chunk is acknowledged.
 */
class TSeriesMCURequestUpdateDataMsg extends PowaReqMsg {

    static final int CHUNK = 240;

    public boolean isUpdatingBoot;

    private final byte[] image;
    private int offset;
    private int lastProgress = -1;

    public TSeriesMCURequestUpdateDataMsg(PowaDriverConn driverConn, Receiver receiver, byte[] image) {
        super(driverConn, receiver);
        this.image = image;
        this.hasSequence = true;
    }

    @Override
    public void send() {
        // For a 500-byte image the chunks are bytes 0-240, 240-480 and 480-500, giving packets of
        // 245, 245 and 25 bytes.
        int end = Math.min(image.length, offset + CHUNK);
        // An empty image still sends one 5-byte packet with offset 0 and no data.
        byte[] chunk = new byte[5 + end - offset];
        chunk[0] = PowaMsgHeader.MCU_UPDATE_DATA;
        chunk[1] = (byte) offset;
        chunk[2] = (byte) (offset >> 8);
        chunk[3] = (byte) (offset >> 16);
        chunk[4] = (byte) (offset >> 24);
        System.arraycopy(image, offset, chunk, 5, end - offset);
        this.data = chunk;
        super.send();
    }

    @Override
    public void dataReceived(byte[] data) {
        offset = Math.min(image.length, offset + CHUNK);
        // The product is computed as a long so that 100 times the offset cannot overflow for large
        // images. For 500 bytes, progress runs 48, 96, then 100, and an empty image reports 100.
        int progress = image.length == 0 ? 100 : (int) (100L * offset / image.length);
        // Starting lastProgress at -1 ensures the first acknowledgement always reports. For a
        // large image, equal percentages in a row are reported once.
        if (progress != lastProgress) {
            lastProgress = progress;
            if (isUpdatingBoot) {
                PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateProgress(progress);
            } else {
                PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateProgress(progress);
            }
        }
        if (offset < image.length) {
            send();
        } else {
            // The receiver hears only once, after the final chunk, and gets its own copy of the
            // acknowledgement bytes.
            super.dataReceived(Arrays.copyOf(data, data.length));
        }
    }
}
