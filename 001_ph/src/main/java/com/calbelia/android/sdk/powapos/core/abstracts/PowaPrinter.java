/*
 * Receipt printer commands: starting, printing and resetting a receipt, settings for code page,
 * format and font, and content as text, raw bytes, images, barcodes and QR codes.
 */
package com.calbelia.android.sdk.powapos.core.abstracts;

import android.graphics.Bitmap;

import com.calbelia.android.sdk.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettings;

public interface PowaPrinter {

    void startReceipt();

    void printReceipt();

    void resetPrinter();

    void setCodePage(PowaPOSEnums.PowaCodePage code);

    void setFormat(PowaPOSEnums.PowaPrintFormat format);

    void setFont(PowaPOSEnums.PowaPrintFont font);

    void setPrinterSettings(PowaPrinterSettings settings);

    void printText(String text);

    void printData(byte[] data);

    void printImage(Bitmap image);

    /**
     * The image overloads take a Bitmap or a base64 string, with or without a threshold
     * percentage.
     */
    void printImage(String base64);

    void printImage(Bitmap image, int thresholdPercent);

    void printImage(String base64, int thresholdPercent);

    /**
     * PowaException is unchecked, so the throws clause only documents it and callers are not
     * forced to catch it.
     */
    void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, String data) throws PowaException;

    void printBarCode(PowaPOSEnums.PowaPrintBarCodeType type, byte[] data) throws PowaException;

    void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, String data) throws PowaException;

    void printQRCode(PowaPOSEnums.PowaQRCodeMagnification magnification, PowaPOSEnums.PowaQRCodeErrorCorrection errorCorrection, PowaPOSEnums.PowaQRCodeMode mode, byte[] data) throws PowaException;
}
