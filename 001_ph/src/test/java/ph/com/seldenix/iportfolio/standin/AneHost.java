// Stand-in for the AIR runtime, the host's part, as an example of its use: it loads the extension by its
// class name, initializes it, creates its context and runs the calls of a script, printing each return
// value and every status event (code, level) as it comes, with the device stand-ins present, and at the
// end what each stand-in received:
//   mvn -q -pl 001_ph -am test -Dsurefire.failIfNoSpecifiedTests=false -Dtest=AneHost -Dscript=001_ph/src/test/resources/sample.ane
// A script line is `function arg...`, where an argument is an int, true/false, "text" (\n, \" escapes),
// a word, or printer:<CPrinter class>:<json>, an ActionScript printer object whose getType and serialize
// return those; or it drives a stand-in: `@scan <code>` (the hub's scanner reads a code), `@usb` (a USB
// device is plugged into the hub), `@camera <text>` (a QR code in front of the camera), `@pause <ms>`.
// ${NET_PORT} and ${SMB_URL} stand for the network printer's port and the Samba share's URL.
package ph.com.seldenix.iportfolio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.bixolon.printer.StandInPrinter;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.standin.HubStandIn;
import com.calbelia.android.sdk.powapos.standin.ScannerStandIn;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.com.seldenix.iportfolio.android.CameraStandIn;
import ph.com.seldenix.iportfolio.android.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class AneHost implements FREContext.Host {

	public static final String EXTENSION = "ph.com.seldenix.iportfolio.ext.CNativeExtension";
	public static final String SERIAL_PRINTER = "00:11:22:33:44:55";
	public static final String LIBRARY_PRINTER = "00:19:01:02:03:04";
	public static final String SCANNER = "00:11:22:33:44:66";

	public Activity activity;
	private boolean echo;
	public FREExtension extension;
	public FREContext context;
	public final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/** Intents for activities Android has no component for, e.g. the system's Bluetooth dialog. */
	public final List<Intent> asked = new ArrayList<>();

	/** Loads and starts the extension in an activity of its own, as the runtime does. */
	public static AneHost start(boolean echo) throws ReflectiveOperationException {
		AneHost host = new AneHost();
		host.echo = echo;
		UsbHost.grant = true;
		host.activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREContext.setHost(host);
		CameraStandIn.install();
		host.extension = (FREExtension) Class.forName(EXTENSION).getDeclaredConstructor().newInstance();
		host.extension.initialize();
		host.context = host.extension.createContext("");
		return host;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public synchronized void onStatusEvent(FREContext context, String code, String level) {
		events.add(code + " " + level);
		if (echo) {
			System.out.println("  event " + code + " " + level);
		}
	}

	/** Calls a function; args are FREObjects or the int, boolean and String values they hold. */
	public FREObject call(String function, Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = args[i] instanceof FREObject ? (FREObject) args[i]
					: args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
					: args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i])
					: FREObject.newObject((String) args[i]);
		}
		FREObject result = context.getFunctions().get(function).call(context, objects);
		settle();
		return result;
	}

	/** Runs what is due on the main thread and starts the activities asked for, as Android does. */
	public void settle() throws ReflectiveOperationException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (i.getComponent() == null) {
				asked.add(i);
				continue;
			}
			Class<?> type = Class.forName(i.getComponent().getClassName());
			if (type == CaptureActivity.class) {
				CameraStandIn.start(i);
			} else {
				Robolectric.buildActivity(type.asSubclass(Activity.class), i).setup();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets ms milliseconds pass on the main thread's clock and the real one. */
	public void pause(long ms) throws Exception {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			settle();
		}
	}

	/** Waits up to ms for the status event "code level"; whether it came. */
	public boolean await(String event, long ms) throws Exception {
		return await(() -> events.contains(event), ms);
	}

	/** Waits up to ms until printer has received text; whether it has. */
	public boolean await(PrinterStandIn printer, String text, long ms) throws Exception {
		return await(() -> printer.received().contains(text), ms);
	}

	/** Waits up to ms, running the main thread, until done; whether it is. */
	public boolean await(BooleanSupplier done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(5)) {
			settle();
			synchronized (this) {
				if (done.getAsBoolean()) {
					return true;
				}
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
	}

	/** An ActionScript printer object whose getType and serialize return type and json. */
	public static FREObject printer(final String type, final String json) {
		return new FREObject(type + ":" + json) {
			@Override
			public FREObject callMethod(String name, FREObject[] args) throws FREWrongThreadException {
				return FREObject.newObject(name.equals("getType") ? type : json);
			}
		};
	}

	private static FREObject argument(String word, String quoted) throws FREWrongThreadException {
		if (quoted != null) {
			return FREObject.newObject(quoted.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\"));
		}
		if (word.matches("-?\\d+")) {
			return FREObject.newObject(Integer.parseInt(word));
		}
		if (word.equals("true") || word.equals("false")) {
			return FREObject.newObject(Boolean.parseBoolean(word));
		}
		String[] printer = word.split(":", 3);
		return printer.length == 3 && printer[0].equals("printer") ? printer(printer[1], printer[2])
				: FREObject.newObject(word);
	}

	@Test
	public void run() throws Exception {
		String path = System.getProperty("script", "src/test/resources/sample.ane");
		File script = new File(path).exists() ? new File(path) : new File("..", path);
		AneHost host = start(true);
		SerialBluetoothPrinter serial = new SerialBluetoothPrinter(SERIAL_PRINTER);
		StandInPrinter library = new StandInPrinter("SPP-R200", "SN1");
		library.attachBluetooth(LIBRARY_PRINTER);
		ScannerStandIn scanner = ScannerStandIn.pair("Scanner", SCANNER);
		HubStandIn hub = HubStandIn.attach(host.activity);
		UsbPrinter usb = new UsbPrinter(host.activity);
		try (NetworkPrinter net = new NetworkPrinter(); SambaPrinterShare smb = new SambaPrinterShare()) {
			Pattern token = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
			for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim().replace("${NET_PORT}", String.valueOf(net.getPort())).replace("${SMB_URL}", smb.getUrl());
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				Matcher m = token.matcher(line);
				m.find();
				String name = m.group(2);
				String rest = line.substring(m.end()).trim();
				if (name.equals("@pause")) {
					host.pause(Long.parseLong(rest));
				} else if (name.equals("@scan")) {
					scanner.sendScannerRead(rest);
				} else if (name.equals("@usb")) {
					hub.sendAttached(PowaMsgHeader.DeviceType.USB_COM_1);
				} else if (name.equals("@camera")) {
					CameraStandIn.show(rest, BarcodeFormat.QR_CODE);
				} else {
					List<FREObject> args = new ArrayList<>();
					while (m.find()) {
						args.add(argument(m.group(2), m.group(1)));
					}
					System.out.println("  = " + host.call(name, args.toArray()));
				}
				host.settle();
			}
			host.pause(500);
			host.extension.dispose();
			System.out.println("disposed");
			System.out.println("serial Bluetooth printer received: " + shown(serial.received()));
			System.out.println("library printer received: " + shown(new String(library.received(), StandardCharsets.ISO_8859_1)));
			System.out.println("hub printer printed: " + shown(hub.printedText()));
			System.out.println("hub scanner received: " + shown(new String(scanner.commands(), StandardCharsets.ISO_8859_1)));
			System.out.println("network printer received: " + shown(net.received()));
			System.out.println("Samba printer share received: " + shown(smb.received()));
			System.out.println("USB printer received: " + shown(usb.received()));
		} finally {
			library.close();
		}
	}

	/** Text with control characters as \xNN. */
	private static String shown(String text) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			b.append(c < 32 || c > 126 ? String.format("\\x%02x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}
}
