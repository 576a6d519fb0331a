package com.bixolon.printer.property;

import java.io.ByteArrayOutputStream;

/**
 * Collects the card reader's data. The printer sends a swiped card as STX 'M', track 1, FS,
 * track 2, FS, track 3, ETX; a track it did not read is empty. A frame may come in several reads.
 */
public final class MsrManager {
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte FS = 0x1C;
	private static final byte MSR = 0x4D;

	private ByteArrayOutputStream mFrame;
	private byte[][] mTracks = new byte[3][];

	/**
	 * @param data bytes read from the printer
	 * @return true when they complete a card frame, whose tracks getTrackDatas then returns
	 */
	public boolean handleMsrData(byte[] data) {
		if (mFrame == null) {
			if (data.length < 2 || data[0] != STX || data[1] != MSR) {
				return false;
			}
			mFrame = new ByteArrayOutputStream();
		}
		mFrame.write(data, 0, data.length);

		byte[] frame = mFrame.toByteArray();
		int end = indexOf(frame, ETX, 2);
		if (end < 0) {
			return false;
		}
		mFrame = null;

		byte[][] tracks = new byte[3][];
		int start = 2;
		for (int i = 0; i < 3; i++) {
			int stop = i < 2 ? indexOf(frame, FS, start) : end;
			if (stop < 0 || stop > end) {
				stop = end;
			}
			tracks[i] = new byte[stop - start];
			System.arraycopy(frame, start, tracks[i], 0, stop - start);
			start = Math.min(stop + 1, end);
		}
		mTracks = tracks;
		return true;
	}

	/** @return tracks 1, 2 and 3 of the last card */
	public byte[][] getTrackDatas() {
		return mTracks;
	}

	private static int indexOf(byte[] data, byte value, int from) {
		for (int i = from; i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
