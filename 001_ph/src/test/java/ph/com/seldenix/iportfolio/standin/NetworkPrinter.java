// Stand-in for a network receipt printer taking raw print data over TCP (the 9100 kind), listening on
// a free loopback port.
package ph.com.seldenix.iportfolio.standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter extends PrinterStandIn implements Closeable {

	private final ServerSocket server;

	public NetworkPrinter() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					drain(client.getInputStream(), "network-printer-job");
				}
			} catch (IOException e) {
				// closed
			}
		}, "network-printer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
