package com.calbelia.android.sdk.powapos.common.communication.usbsocket;

import java.util.LinkedList;

/**
 * FIFO of raw byte arrays. getNext returns null when the queue is empty rather than throwing.
 */
public class UsbCommandQueue {
	private LinkedList<byte[]> commandQueue = new LinkedList<byte[]>();

	public byte[] getNext() {
		return commandQueue.poll();
	}

	public void put(byte[] usbCommand) {
		commandQueue.addLast(usbCommand);
	}

	public boolean isEmpty() {
		return commandQueue.isEmpty();
	}

	public int size() {
		return commandQueue.size();
	}
	
}
