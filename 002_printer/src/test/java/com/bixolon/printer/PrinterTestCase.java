package com.bixolon.printer;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** A BixolonPrinter whose messages go to a Messages handler, and a stand-in printer to talk to. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestCase {
	protected final Messages messages = new Messages();
	protected final BixolonPrinter printer = new BixolonPrinter(RuntimeEnvironment.getApplication(), messages, null);
	protected StandInPrinter standIn;

	/** Connects over loopback TCP to a stand-in printer of this model; forgets what it received. */
	protected void connect(String model) throws Exception {
		standIn = new StandInPrinter(model, "SN1");
		printer.connect("127.0.0.1", standIn.listenTcp(), 1000);
		messages.await(BixolonPrinter.MESSAGE_STATE_CHANGE, BixolonPrinter.STATE_CONNECTED);
		standIn.clearReceived();
	}

	@After
	public void closeStandIn() {
		if (standIn != null) {
			standIn.close();
		}
	}

	/** Waits until the stand-in received these bytes, one after the other. */
	protected void assertReceived(Object... parts) throws InterruptedException {
		byte[] all = bytes(parts);
		if (!standIn.awaitReceived(all)) {
			fail("not received: " + StandInPrinter.hex(all) + " in " + StandInPrinter.hex(standIn.received()));
		}
	}

	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof byte[]) {
				out.write((byte[]) part, 0, ((byte[]) part).length);
			} else if (part instanceof String) {
				out.write(((String) part).getBytes(), 0, ((String) part).length());
			} else if (part instanceof Character) {
				out.write((Character) part);
			} else if (part instanceof Byte) {
				out.write((Byte) part);
			} else {
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}
}
