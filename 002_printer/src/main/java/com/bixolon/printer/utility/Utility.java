/*
 * Reads an asset fully into memory in 4096-byte chunks and returns the bytes; on an IOException it
 * logs the error and returns null, and the finally block closes the stream either way.
 */
package com.bixolon.printer.utility;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utility {
	private static final String TAG = "Utility";

	private Utility() {
	}

	/**
	 * Reads a whole asset file, e.g. "srp_3xx/kor.bin".
	 * 
	 * @return the file's bytes, or null when it cannot be read
	 */
	public static byte[] getBinary(Context context, String assetPath) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The loop stops when read returns 0 or -1, so an empty asset gives a zero-length
			// array, not null.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + assetPath, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
