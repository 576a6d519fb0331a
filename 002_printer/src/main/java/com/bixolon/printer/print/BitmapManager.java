package com.bixolon.printer.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into printer dots. The bitmap is scaled to the given width (its height in
 * proportion, nearest pixel); a pixel prints when its luminance (0-255) is below level, and
 * transparent pixels never print.
 */
public final class BitmapManager {
	private BitmapManager() {
	}

	/**
	 * @param mode 0 for raster data (rows of bytesOfWidth(width) bytes, leftmost dot in the high
	 *            bit), 8 or 24 for dot-matrix bands: ESC 3 n, then per band ESC * m nL nH with one
	 *            column of 1 or 3 bytes per dot and LF, then ESC 2
	 */
	public static byte[] bitmap2printerData(Bitmap bitmap, int width, int level, int mode) {
		int height = getBitmapHeight(bitmap, width);
		boolean[][] dots = getDots(bitmap, width, height, level);

		if (mode == 0) {
			int widthBytes = bytesOfWidth(width);
			byte[] data = new byte[widthBytes * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (dots[y][x]) {
						data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
					}
				}
			}
			return data;
		}

		if (mode != 8 && mode != 24) {
			throw new IllegalArgumentException("bitmap mode " + mode);
		}
		int columnBytes = mode / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B); out.write(0x33); out.write(mode);
		for (int band = 0; band < height; band += mode) {
			out.write(0x1B); out.write(0x2A); out.write(mode == 8 ? 1 : 33);
			out.write(width % 256); out.write(width / 256);
			for (int x = 0; x < width; x++) {
				for (int b = 0; b < columnBytes; b++) {
					int value = 0;
					for (int bit = 0; bit < 8; bit++) {
						int y = band + b * 8 + bit;
						if (y < height && dots[y][x]) {
							value |= 0x80 >> bit;
						}
					}
					out.write(value);
				}
			}
			out.write(0x0A);
		}
		out.write(0x1B); out.write(0x32);
		return out.toByteArray();
	}

	/** @return the height of the bitmap scaled to width, at least 1 */
	public static int getBitmapHeight(Bitmap bitmap, int width) {
		return Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
	}

	/** @return the bytes that hold width dots */
	public static int bytesOfWidth(int width) {
		return (width + 7) / 8;
	}

	private static boolean[][] getDots(Bitmap bitmap, int width, int height, int level) {
		int sourceWidth = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();
		int[] pixels = new int[sourceWidth * sourceHeight];
		bitmap.getPixels(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

		boolean[][] dots = new boolean[height][width];
		for (int y = 0; y < height; y++) {
			int sy = (int) ((long) y * sourceHeight / height);
			for (int x = 0; x < width; x++) {
				int pixel = pixels[sy * sourceWidth + (int) ((long) x * sourceWidth / width)];
				int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				dots[y][x] = Color.alpha(pixel) != 0 && luminance < level;
			}
		}
		return dots;
	}
}
