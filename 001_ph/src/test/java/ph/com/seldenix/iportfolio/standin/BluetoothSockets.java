// Stand-in for each Bluetooth device's own RFCOMM socket: Robolectric hands every device one shared
// socket, so a serial printer, the library's printer and the hub's scanner could not be told apart.
// Secure and insecure sockets to a device are the same socket here.
package ph.com.seldenix.iportfolio.standin;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class BluetoothSockets extends ShadowBluetoothDevice {

	/** Each test's (application's) sockets by device address. */
	private static final Map<Application, Map<String, BluetoothSocket>> sockets = new WeakHashMap<>();

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		synchronized (sockets) {
			return sockets.computeIfAbsent(RuntimeEnvironment.getApplication(), a -> new HashMap<>())
					.computeIfAbsent(device.getAddress(), a -> Shadow.newInstanceOf(BluetoothSocket.class));
		}
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
