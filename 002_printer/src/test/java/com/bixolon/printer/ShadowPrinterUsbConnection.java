package com.bixolon.printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Stand-in for the USB host's bulk IN transfers, which Robolectric's connection shadow sends out
 * like OUT transfers: here an IN transfer blocks for the bytes a device (StandInPrinter) feeds, and
 * an OUT transfer wakes the device's reader at once.
 * The serial is the attached stand-in printer's. Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbConnection extends ShadowUsbDeviceConnection {
	/** the printer served on each connection that claims an interface */
	static volatile StandInPrinter sPrinter;

	private final PipedInputStream mIncoming = new PipedInputStream(64 * 1024);
	private final PipedOutputStream mFeeder;

	public ShadowPrinterUsbConnection() {
		try {
			mFeeder = new PipedOutputStream(mIncoming);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		boolean claimed = super.claimInterface(intf, force);
		StandInPrinter printer = sPrinter;
		if (claimed && printer != null) {
			printer.serve(getOutgoingDataStream(), mFeeder);
		}
		return claimed;
	}

	@Implementation
	protected String getSerial() {
		StandInPrinter printer = sPrinter;
		return printer == null ? null : printer.serial;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
			if (sPrinter != null && sPrinter.stalled) {
				return -1;
			}
			int sent = super.bulkTransfer(endpoint, buffer, offset, length, timeout);
			// wake the device's reader now rather than at its next poll, as a flush would
			Object outgoing = ReflectionHelpers.getField(this, "outgoingDataPipedInputStream");
			synchronized (outgoing) {
				outgoing.notifyAll();
			}
			return sent;
		}
		try {
			return mIncoming.read(buffer, offset, length);
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected void close() {
		try {
			mIncoming.close();
			mFeeder.close();
		} catch (IOException e) {
			// closed already
		}
	}
}
