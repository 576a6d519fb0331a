package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;
import android.graphics.Bitmap;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * The hub's printer. Everything sent is ESC/POS in PRINTER packets of at most CHUNK bytes, one at a
 * time: each waits for the hub's acknowledgement (first payload byte PRINTER_ACK_OK when taken).
 * A print call is one job; when its last chunk is acknowledged, or a chunk is refused, the job's
 * result goes to onPrintJobResult. Settings commands report no result.
 */
class TSeriesPrinter {

    private static final String TAG = "TSeriesPrinter";
    static final int CHUNK = 128;

    interface PrintingImage {
        void startImagePrinting();
        void stopImagePrinting();
    }

    private static class Chunk {
        byte[] data;
        boolean lastOfJob;
        boolean reports;
        boolean image;
    }

    private PowaDriverConn connection;
    private Context context;
    private PowaTSeries mcu;
    private PrintingImage printingImage;
    private final LinkedList<Chunk> queue = new LinkedList<Chunk>();
    private Chunk inFlight;
    private ByteArrayOutputStream receipt;
    private Charset charset = Charset.forName("IBM437");

    public TSeriesPrinter(PowaDriverConn connection, Context context, PowaTSeries mcu, PrintingImage printingImage, PowaReqMsg.Receiver receiver) {
        this.connection = connection;
        this.context = context;
        this.mcu = mcu;
        this.printingImage = printingImage;
    }

    private synchronized void enqueue(byte[] data, boolean reports, boolean image) {
        int offset = 0;
        do {
            Chunk chunk = new Chunk();
            chunk.data = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK));
            offset += CHUNK;
            chunk.lastOfJob = offset >= data.length;
            chunk.reports = reports;
            chunk.image = image;
            queue.add(chunk);
        } while (offset < data.length);
        if (inFlight == null) {
            sendNext();
        }
    }

    private void sendNext() {
        inFlight = queue.poll();
        if (inFlight != null) {
            new TSeriesDataMsg(connection, PowaMsgHeader.DeviceType.PRINTER, inFlight.data).send();
        }
    }

    private void finishJob(Chunk chunk, boolean ok) {
        if (chunk.image) {
            printingImage.stopImagePrinting();
        }
        if (chunk.reports) {
            PowaPOSCallbackIntMgr.getInstance().onPrintJobResult(ok ? PowaPOSEnums.PrintJobResult.SUCCESSFUL : PowaPOSEnums.PrintJobResult.ERROR);
        }
    }

    /**
     * An acknowledgement packet from the hub's printer.
     */
    public synchronized void onReceive(byte[] packet) {
        Chunk done = inFlight;
        if (done == null) {
            return;
        }
        inFlight = null;
        byte[] ack = PowaMsg.getOnlyData(packet);
        boolean ok = ack.length == 0 || ack[0] == PowaMsgHeader.PRINTER_ACK_OK;
        // A refused chunk ends its job: the job's other chunks are dropped.
        while (!ok && !done.lastOfJob && !queue.isEmpty()) {
            done = queue.poll();
        }
        if (done.lastOfJob || !ok) {
            finishJob(done, ok);
        }
        sendNext();
    }

    /**
     * A printer event (the payload of a DATA packet from the hub's printer).
     */
    public void onEvent(byte[] data) {
        if (data.length > 0 && data[0] == PowaMsgHeader.PRINTER_OUT_OF_PAPER) {
            PowaPOSCallbackIntMgr.getInstance().onPrinterOutOfPaper();
        }
    }

    /**
     * Drops what is waiting; a job cut short reports ERROR. The image flag stays, so a restart of
     * the hub clears the printer.
     */
    public synchronized void reset() {
        if (inFlight != null) {
            queue.addFirst(inFlight);
            inFlight = null;
        }
        for (Chunk chunk : queue) {
            if (chunk.lastOfJob && chunk.reports) {
                PowaPOSCallbackIntMgr.getInstance().onPrintJobResult(PowaPOSEnums.PrintJobResult.ERROR);
            }
        }
        queue.clear();
    }

    public void dispose() {
        reset();
    }

    public void enableStatus() {
        // GS a: automatic status back for drawer, online, error and paper sensor changes
        enqueue(new byte[] { 0x1D, 0x61, 0x0F }, false, false);
    }

    public void printLineFeed() {
        enqueue(new byte[] { 0x0A }, false, false);
    }

    /**
     * Recovers the printer after an image cut short (DLE ENQ 2, then ESC @).
     */
    public void restartPrinter() {
        enqueue(new byte[] { 0x10, 0x05, 0x02, 0x1B, 0x40 }, false, false);
        printingImage.stopImagePrinting();
    }

    public void resetPrinter() {
        enqueue(new byte[] { 0x1B, 0x40 }, false, false);
    }

    public void setCodePage(PowaPOSEnums.PowaCodePage code) {
        charset = Charset.forName(code.getCharset());
        enqueue(new byte[] { 0x1B, 0x74, (byte) code.getValue() }, false, false);
    }

    public void setFormat(PowaPOSEnums.PowaPrintFormat format) {
        enqueue(new byte[] { 0x1B, 0x21, (byte) format.getValue() }, false, false);
    }

    public void setFont(PowaPOSEnums.PowaPrintFont font) {
        enqueue(new byte[] { 0x1B, 0x4D, (byte) font.getValue() }, false, false);
    }

    public void setPrinterSettings(PowaPrinterSettings settings) {
        throw new PowaException(TAG, "Printer settings are not supported yet.");
    }

    /**
     * Starts collecting printText lines into one receipt, printed by printReceipt.
     */
    public synchronized void startReceipt() {
        receipt = new ByteArrayOutputStream();
    }

    public synchronized void printReceipt() {
        if (receipt != null) {
            byte[] data = receipt.toByteArray();
            receipt = null;
            enqueue(data, true, false);
        }
    }

    /**
     * Prints the text as one line in the current code page, or adds it to the receipt.
     */
    public synchronized void printText(String text) {
        byte[] line = (text + "\n").getBytes(charset);
        if (receipt != null) {
            receipt.write(line, 0, line.length);
        } else {
            enqueue(line, true, false);
        }
    }

    public void printData(byte[] data) {
        enqueue(data, true, false);
    }

    public void printImage(Bitmap image) {
        throw new PowaException(TAG, "Images are not supported yet.");
    }

    public void printImage(String base64) {
        throw new PowaException(TAG, "Images are not supported yet.");
    }

    public void printImage(Bitmap image, int thresholdPercent) {
        throw new PowaException(TAG, "Images are not supported yet.");
    }

    public void printImage(String base64, int thresholdPercent) {
        throw new PowaException(TAG, "Images are not supported yet.");
    }

    public void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, String data) throws PowaException {
        throw new PowaException(TAG, "Barcodes are not supported yet.");
    }

    public void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, byte[] data) throws PowaException {
        throw new PowaException(TAG, "Barcodes are not supported yet.");
    }

    public void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, String data) throws PowaException {
        throw new PowaException(TAG, "QR codes are not supported yet.");
    }

    public void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, byte[] data) throws PowaException {
        throw new PowaException(TAG, "QR codes are not supported yet.");
    }
}
