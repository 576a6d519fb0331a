/*
 * Presents one connection that picks its real transport at bind time. The first bind starts a
 * UsbModeDetector, whose callback creates a host-role socket for a matching attached device or a
 * device-role socket for a matching accessory, then binds it. Once started, send, bind, isBound
 * and unbind go to that inner socket; before then, send is dropped and isBound reports false. The
 * isStarted and isScanning flags keep a second bind during detection from starting another
 * detector.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.device.PowaUsbDeviceSocket;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.host.PowaUsbHostSocket;

public class PowaUsbSocket extends PowaDriverConn implements
		UsbModeDetector.ModeDetectorCallback {

	private UsbModeDetector modeDetector;
	private PowaDriverConn usbSocket;
	
	private boolean isStarted;
	private boolean isScanning;

	public PowaUsbSocket(Context context, ConnectionEvents events) {
		super(context, events);
	}

	@Override
	public void bind() {
		if (isStarted) {
			Log.w("UsbSocketTrace", "binding");
			usbSocket.bind();
		} else if (!isScanning) {
			Log.w("UsbSocketTrace", "scanning");
			isScanning = true;
			modeDetector = new UsbModeDetector(this.context, this);
			modeDetector.getMode();
		}
	}
	@Override
	public void send(byte[] data) {
		if (isStarted) {
			usbSocket.send(data);
		}
	}
	@Override
	public void unbind() {
		if (isStarted) {
			// Cleared before unbinding so that later send calls no longer reach the inner socket.
			// The loop then polls isBound with 1 ms sleeps and gives up after 800 tries, and the
			// log shows the leftover count.
			isStarted = false;
			usbSocket.unbind();
			int timeout = 800;
			while(usbSocket.isBound() && timeout > 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timeout--;
			}
			Log.w("UsbSocketTrace", "synchronizing disconnect" + Integer.toString(timeout));
		} else if (isScanning) {
			isScanning = false;
			if(modeDetector != null) {
				modeDetector.cancel();
			}
		}
	}
	@Override
	public boolean isBound() {
		return (isStarted ? usbSocket.isBound() : false);
	}
	@Override
	public void onModeDetected(int mode, Bundle data) {
		if (mode == PowaUsbConstants.DEVICE_MODE) {
			usbSocket = new PowaUsbDeviceSocket(context, events);
			isStarted = true;
			isScanning = false;
			modeDetector = null;
			// bind now sees isStarted as true and passes on to the new socket; this can run inside
			// getMode, because the detector calls back synchronously when a match is already
			// attached.
			bind();
		} else if (mode == PowaUsbConstants.HOST_MODE) {
			usbSocket = new PowaUsbHostSocket(context, events, data
					.getInt("Vid"), data.getInt("Pid"), data.getInt("Class"),
					data.getInt("Subclass"), data.getInt("Protocol"));
			isStarted = true;
			isScanning = false;
			modeDetector = null;
			bind();
		} else if (mode == PowaUsbConstants.DEVICE_NOT_FOUND) {
			isStarted = false;
			if(events != null) {
				events.onError(Error.CONNECTION_FAILED);
			}
		} else {
			isStarted = false;
		}
	}

}
