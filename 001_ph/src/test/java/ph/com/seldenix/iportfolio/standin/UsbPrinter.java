// Stand-in for a USB receipt printer (an Epson vendor id, one bulk OUT endpoint on interface 0) on
// Robolectric's USB host shadows; it records what the host writes to it.
package ph.com.seldenix.iportfolio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

/**
 * Builds a USB device with one configuration holding one printer-class interface with a single
 * bulk OUT endpoint, passes it with this object to UsbHost.attach, and then adds it to the
 * shadowed UsbManager as a device without permission.
 */
public class UsbPrinter extends PrinterStandIn {

	public final UsbDevice device;

	public UsbPrinter(Context context) {
		// USB_DIR_OUT is 0, so the endpoint address is 1, with 64-byte packets.
		UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printer.setEndpoints(new Parcelable[] {out});
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0xC0, 50);
		configuration.setInterfaces(new Parcelable[] {printer});
		device = new UsbDevice.Builder("/dev/bus/usb/001/009", 1208, 0x0E15, 0, 0, 0, "EPSON", "TM-T20",
				"1.0", new UsbConfiguration[] {configuration}, "P001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						// Matches the serial given to the builder, so both report "P001".
						return "P001";
					}
				});
		// Runs before the manager is told of the device, so the device is attached before other
		// code can list it.
		UsbHost.attach(device, this);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
	}
}
