package com.bixolon.printer.print;

import java.io.ByteArrayOutputStream;

/**
 * Builds the ESC/POS bar code commands: GS k for 1D symbols, GS ( k for 2D symbols (cn 0x30
 * PDF417, 0x31 QR Code, 0x32 MaxiCode, 0x36 Data Matrix: settings, store (fn 80), print (fn 81)).
 */
public final class BarCodeManager {
	private static final int CODE128 = 0x49;

	private BarCodeManager() {
	}

	/**
	 * @return ESC a alignment, GS w width, GS h height, GS H position, GS k system n data. CODE128
	 *         data without a code set ("{A", "{B", "{C") is sent in code set B.
	 */
	public static byte[] get1DBarCode(byte[] data, int barCodeSystem, int alignment, int width, int height,
			int characterPosition) {
		if (barCodeSystem == CODE128 && (data.length < 2 || data[0] != '{')) {
			byte[] withSet = new byte[data.length + 2];
			withSet[0] = '{';
			withSet[1] = 'B';
			System.arraycopy(data, 0, withSet, 2, data.length);
			data = withSet;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B); out.write(0x61); out.write(alignment);
		out.write(0x1D); out.write(0x77); out.write(width);
		out.write(0x1D); out.write(0x68); out.write(height);
		out.write(0x1D); out.write(0x48); out.write(characterPosition);
		out.write(0x1D); out.write(0x6B); out.write(barCodeSystem); out.write(data.length);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** @param width module width in dots, @param height row height in module widths */
	public static byte[] getPdf417(byte[] data, int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function(out, 0x30, 0x43, width);
		function(out, 0x30, 0x44, height);
		return symbol(out, 0x30, data);
	}

	/** @param model QR_CODE_MODEL1 or QR_CODE_MODEL2, @param size module size in dots */
	public static byte[] getQrCode(byte[] data, int model, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function(out, 0x31, 0x41, model, 0);
		function(out, 0x31, 0x43, size);
		// error correction level M
		function(out, 0x31, 0x45, 0x31);
		return symbol(out, 0x31, data);
	}

	/** @param mode MAXI_CODE_MODE2, 3 or 4 */
	public static byte[] getMaxiCode(byte[] data, int mode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function(out, 0x32, 0x41, mode);
		return symbol(out, 0x32, data);
	}

	/** @param size module size in dots */
	public static byte[] getDataMatrix(byte[] data, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function(out, 0x36, 0x43, size);
		return symbol(out, 0x36, data);
	}

	/** GS ( k pL pH cn fn params */
	private static void function(ByteArrayOutputStream out, int cn, int fn, int... params) {
		int length = 2 + params.length;
		out.write(0x1D); out.write(0x28); out.write(0x6B);
		out.write(length % 256); out.write(length / 256);
		out.write(cn); out.write(fn);
		for (int param : params) {
			out.write(param);
		}
	}

	/** store the data (fn 80, m 0x30), then print it (fn 81) */
	private static byte[] symbol(ByteArrayOutputStream out, int cn, byte[] data) {
		int length = 3 + data.length;
		out.write(0x1D); out.write(0x28); out.write(0x6B);
		out.write(length % 256); out.write(length / 256);
		out.write(cn); out.write(0x50); out.write(0x30);
		out.write(data, 0, data.length);
		function(out, cn, 0x51, 0x30);
		return out.toByteArray();
	}
}
