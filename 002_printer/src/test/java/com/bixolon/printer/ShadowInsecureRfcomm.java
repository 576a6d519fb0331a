package com.bixolon.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for insecure RFCOMM sockets: Robolectric serves only createRfcommSocketToServiceRecord
 * with its shared socket, so the insecure one (which the library opens from Android 2.3 on) is
 * that same socket here. Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class ShadowInsecureRfcomm extends ShadowBluetoothDevice {
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
