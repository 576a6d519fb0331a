package com.calbelia.android.sdk.powapos.core.dataobjects;

/**
 * Printer settings sent with setPrinterSettings: print density (GS ( K function 49, -6..6) and
 * the left margin in dots (GS L).
 */
public class PowaPrinterSettings {

    public int density;
    public int leftMargin;

    public PowaPrinterSettings(int density, int leftMargin) {
        this.density = density;
        this.leftMargin = leftMargin;
    }
}
