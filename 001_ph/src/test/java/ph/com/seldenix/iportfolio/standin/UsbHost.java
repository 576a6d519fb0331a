// Stand-in for the parts of Android's USB host service that Robolectric leaves out: the user's answer
// to a permission request (broadcast back through the caller's PendingIntent, as the system does), and
// UsbRequest transfers towards a device (OUT endpoints), which reach the printer stand-in attached there.
// Registered for all tests in robolectric.properties.
package ph.com.seldenix.iportfolio.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.calbelia.android.sdk.powapos.standin.ShadowHubUsbManager;
import com.calbelia.android.sdk.powapos.standin.ShadowHubUsbRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class UsbHost {

	/** The user's answer to the next permission requests (AneHost.start sets it to yes). */
	public static boolean grant = true;

	private static final Map<String, PrinterStandIn> printers = new HashMap<>();
	private static final Map<UsbDeviceConnection, String> opened = new WeakHashMap<>();

	/** Hands what is sent to device to printer. */
	static void attach(UsbDevice device, PrinterStandIn printer) {
		printers.put(device.getDeviceName(), printer);
	}

	/** Extends the hub's manager shadow, as a class takes one shadow. */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowHubUsbManager {

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			if (grant) {
				grantPermission(device);
			}
			Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
			try {
				pi.send(RuntimeEnvironment.getApplication(), 0, answer);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			UsbDeviceConnection connection = super.openDevice(device);
			opened.put(connection, device.getDeviceName());
			return connection;
		}
	}

	/** Extends the hub's request shadow, as a class takes one shadow. */
	@Implements(UsbRequest.class)
	public static class Request extends ShadowHubUsbRequest {
		private UsbDeviceConnection connection;

		@Implementation
		@Override
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			this.connection = connection;
			return super.initialize(connection, endpoint);
		}

		@Implementation
		@Override
		protected boolean queue(ByteBuffer buffer, int length) {
			PrinterStandIn printer = printers.get(opened.get(connection));
			if (printer == null || getEndpoint().getDirection() == UsbConstants.USB_DIR_IN) {
				return super.queue(buffer, length);
			}
			printer.receive(buffer.array(), length);
			return true;
		}
	}
}
