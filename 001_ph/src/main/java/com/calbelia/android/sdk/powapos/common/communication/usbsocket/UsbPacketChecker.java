/*
 * Reassembles length-prefixed packets from USB read chunks of any size. The first two bytes of
 * each packet give its total length, little-endian, counting those two bytes. insert gathers chunk
 * bytes in a fixed 256-byte buffer until the declared length is reached, queues a copy of the
 * finished packet, and carries any extra bytes over as the start of the next packet. Callers drain
 * finished packets with isEmpty and pop.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket;

import android.util.Log;

public class UsbPacketChecker  {
	static final int MAX = 256;
	private static final String TAG = UsbPacketChecker.class.getSimpleName();
	int length;
	int tail;
	byte [] onePacket = new byte[MAX];
	UsbCommandQueue respQueue;
	
    public UsbPacketChecker() {
    	respQueue = new UsbCommandQueue();
    	clean();
    }
    /**
     * Example: a declared length of 10 with tail 6 and a 7-byte chunk copies 4 bytes, queues the
     * 10-byte packet, resets, then recursively inserts the remaining 3 bytes. A first chunk
     * declaring a length of 0 or above 256 is logged and dropped.
     */
    public void insert(byte[] chunk, int chunkLength) {
		length = getLength();
		if(length != 0 || setLength(chunk, chunkLength) ) {			
			if(length > tail + chunkLength) {
				System.arraycopy(chunk, 0, onePacket, tail, chunkLength);
				tail += chunkLength;
			} else if(length == tail + chunkLength) {
				System.arraycopy(chunk, 0, onePacket, tail, chunkLength);
				byte [] newPacket = new byte[length];
				System.arraycopy(onePacket, 0, newPacket, 0, newPacket.length);
				respQueue.put(newPacket);
				clean();
			} else {
				int endLength = length - tail;
				System.arraycopy(chunk, 0, onePacket, tail, endLength);
				byte [] newPacket = new byte[length];
				System.arraycopy(onePacket, 0, newPacket, 0, newPacket.length);
				respQueue.put(newPacket);
				clean();					
				int blendedChunkLength = chunkLength - endLength;
				byte [] blendedChunk = new byte[blendedChunkLength];
				System.arraycopy(chunk, endLength, blendedChunk, 0, blendedChunk.length);
				insert(blendedChunk, blendedChunkLength);
			}
		}
	}
    private int getLength() {
		length = ((int) onePacket[1] & 0xff) << 8
				| (int) onePacket[0] & 0xff;
		return length;
	}
	/**
	 * A one-byte first chunk takes its single byte as the length, which agrees with getLength
	 * later, since clean left onePacket[1] at zero.
	 */
	private boolean setLength(byte [] firstChunk, int firstChunkLength) {
		boolean valid = true;
		if (firstChunkLength >= 2) {
			length = ((int) firstChunk[1] & 0xff) << 8
					| (int) firstChunk[0] & 0xff;
		} else {
			length = (int) firstChunk[0] & 0xff;
		}
		if (length > MAX || length == 0) {
			Log.d(TAG, "Received an invalid length value: " + length);
			valid = false;
		}
		return valid;
	}
	/**
	 * Hands back the bytes of an unfinished packet gathered so far, then resets so the next chunk
	 * starts a new packet.
	 */
	public byte [] getOnePacket() {
		byte [] incompleteResponse = new byte[tail];
		System.arraycopy(onePacket, 0, incompleteResponse, 0, tail);
		clean();
		return incompleteResponse;
	}
	public boolean isEmpty() {
		return respQueue.isEmpty();
	}
	public byte [] pop() {
		return respQueue.getNext();
	}
	private void clean() {
		tail = 0;
		length = 0;
		onePacket[0] = onePacket[1] = 0;
	}

}
