package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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
    static final int MAX_WIDTH = 576;
    static final int MAX_QR = 7089;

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
    private PrintingImage printingImage;
    private final LinkedList<Chunk> queue = new LinkedList<Chunk>();
    private Chunk inFlight;
    private ByteArrayOutputStream receipt;
    private Charset charset = Charset.forName("IBM437");

    public TSeriesPrinter(PowaDriverConn connection, Context context, PowaTSeries mcu, PrintingImage printingImage, PowaReqMsg.Receiver receiver) {
        this.connection = connection;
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

    /**
     * Print density (GS ( K function 49, -6..6) and left margin in dots (GS L).
     */
    public void setPrinterSettings(PowaPrinterSettings settings) {
        enqueue(new byte[] { 0x1D, 0x28, 0x4B, 2, 0, 0x31, (byte) settings.density,
                0x1D, 0x4C, (byte) settings.leftMargin, (byte) (settings.leftMargin >> 8) }, false, false);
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
        printImage(image, 50);
    }

    public void printImage(String base64) {
        printImage(base64, 50);
    }

    /**
     * Prints the image as a GS v 0 raster, scaled down to MAX_WIDTH dots when wider. A pixel prints
     * black when its luminance (over white where transparent) is below thresholdPercent of full.
     * A missing image is refused with a job result of ERROR.
     */
    public void printImage(Bitmap image, int thresholdPercent) {
        if (image == null) {
            PowaPOSCallbackIntMgr.getInstance().onPrintJobResult(PowaPOSEnums.PrintJobResult.ERROR);
            throw new PowaException(TAG, "The image is not valid.");
        }
        if (image.getWidth() > MAX_WIDTH) {
            image = Bitmap.createScaledBitmap(image, MAX_WIDTH, Math.max(1, image.getHeight() * MAX_WIDTH / image.getWidth()), true);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int threshold = 255 * thresholdPercent / 100;
        byte[] raster = new byte[8 + rowBytes * height];
        byte[] head = { 0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8) };
        System.arraycopy(head, 0, raster, 0, head.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int alpha = pixel >>> 24;
                int luminance = (((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000;
                luminance = (luminance * alpha + 255 * (255 - alpha)) / 255;
                if (luminance < threshold) {
                    raster[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        printingImage.startImagePrinting();
        enqueue(raster, true, true);
    }

    public void printImage(String base64, int thresholdPercent) {
        Bitmap image = null;
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
        }
        printImage(image, thresholdPercent);
    }

    public void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, String data) throws PowaException {
        printBarCode(type, data.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * GS k (function B) with a height of 80 dots, module width 2 and the text printed below.
     */
    public void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, byte[] data) throws PowaException {
        if (data == null || data.length == 0 || data.length > 255) {
            throw new PowaException(TAG, "Barcode data must be 1 to 255 bytes long.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, (byte) type.getValue(), (byte) data.length }, 0, 13);
        out.write(data, 0, data.length);
        out.write(0x0A);
        enqueue(out.toByteArray(), true, false);
    }

    public void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, String data) throws PowaException {
        printQRCode(magnification, errorCorrection, mode, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GS ( k: model, module size, error correction, store the data, print it.
     */
    public void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, byte[] data) throws PowaException {
        if (data == null || data.length == 0 || data.length > MAX_QR) {
            throw new PowaException(TAG, "QR code data must be 1 to " + MAX_QR + " bytes long.");
        }
        int store = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] settings = {
                0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, (byte) mode.getValue(), 0,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, (byte) magnification.getValue(),
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, (byte) errorCorrection.getValue(),
                0x1D, 0x28, 0x6B, (byte) store, (byte) (store >> 8), 0x31, 0x50, 0x30 };
        out.write(settings, 0, settings.length);
        out.write(data, 0, data.length);
        out.write(new byte[] { 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x0A }, 0, 9);
        enqueue(out.toByteArray(), true, false);
    }
}
