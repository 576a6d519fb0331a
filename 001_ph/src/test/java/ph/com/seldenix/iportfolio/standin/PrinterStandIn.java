// What every printer stand-in shares: it records the bytes it receives, as ISO-8859-1 text.
package ph.com.seldenix.iportfolio.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class PrinterStandIn {

	private final StringBuilder received = new StringBuilder();

	protected synchronized void receive(byte[] data, int length) {
		received.append(new String(data, 0, length, StandardCharsets.ISO_8859_1));
	}

	/** Reads the stream on a daemon thread until it ends, recording what arrives. */
	protected void drain(final InputStream in, String name) {
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				for (int n; (n = in.read(buffer)) > 0; ) {
					receive(buffer, n);
				}
			} catch (IOException e) {
				// the sending side closed or died
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	public synchronized String received() {
		return received.toString();
	}
}
