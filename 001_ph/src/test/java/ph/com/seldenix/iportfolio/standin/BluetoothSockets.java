// Stand-in for each Bluetooth device's own RFCOMM socket: Robolectric hands every device one shared
// socket, so a serial printer, the library's printer and the hub's scanner could not be told apart.
// Secure and insecure sockets to a device are the same socket here. A device a stand-in serves gets a
// new socket once its last is closed, as on Android, and the stand-in is handed each new one.
package ph.com.seldenix.iportfolio.standin;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class BluetoothSockets extends ShadowBluetoothDevice {

	/** Each test's (application's) sockets by device address. */
	private static final Map<Application, Map<String, BluetoothSocket>> sockets = new WeakHashMap<>();

	/** Each test's stand-ins by device address, each handed the sockets made to its device. */
	private static final Map<Application, Map<String, Consumer<BluetoothSocket>>> standIns = new WeakHashMap<>();

	/** From now on standIn serves the device at address. */
	public static void serve(String address, Consumer<BluetoothSocket> standIn) {
		synchronized (sockets) {
			standIns.computeIfAbsent(RuntimeEnvironment.getApplication(), a -> new HashMap<>()).put(address, standIn);
		}
	}

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		synchronized (sockets) {
			Map<String, BluetoothSocket> all = sockets.computeIfAbsent(RuntimeEnvironment.getApplication(), a -> new HashMap<>());
			BluetoothSocket socket = all.get(device.getAddress());
			Consumer<BluetoothSocket> standIn = standIns.getOrDefault(RuntimeEnvironment.getApplication(), new HashMap<>()).get(device.getAddress());
			if (socket == null || standIn != null && ReflectionHelpers.getField(Shadow.extract(socket), "state").toString().equals("CLOSED")) {
				all.put(device.getAddress(), socket = Shadow.newInstanceOf(BluetoothSocket.class));
				if (standIn != null) {
					standIn.accept(socket);
				}
			}
			return socket;
		}
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
