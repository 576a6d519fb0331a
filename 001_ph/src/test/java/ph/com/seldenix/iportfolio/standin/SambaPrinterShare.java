// Stand-in for a Windows/Samba printer share: a real Samba (Debian's smbd and samba-dcerpcd) on a
// free loopback port, run with src/test/samba/smb.conf; each job it prints is received here.
package ph.com.seldenix.iportfolio.standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class SambaPrinterShare extends PrinterStandIn implements Closeable {

	private final Path dir;
	private final int port;
	private final Process smbd, dcerpcd;

	public SambaPrinterShare() throws IOException, InterruptedException {
		dir = Files.createTempDirectory("smb");
		dir.toFile().setExecutable(true, false); // the jobs run as the guest account
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		for (String sub : new String[] {"jobs", "spool"}) {
			File d = Files.createDirectory(dir.resolve(sub)).toFile();
			d.setWritable(true, false);
		}
		String conf = new String(Files.readAllBytes(Paths.get("src/test/samba/smb.conf")), StandardCharsets.UTF_8)
				.replace("@DIR@", dir.toString()).replace("@PORT@", String.valueOf(port));
		Path confFile = Files.write(dir.resolve("smb.conf"), conf.getBytes(StandardCharsets.UTF_8));
		smbd = start("smbd", "--foreground", "-s", confFile.toString());
		dcerpcd = start("/usr/libexec/samba/samba-dcerpcd", "--foreground", "--libexec-rpcds", "-s", confFile.toString());
		// ready once smbd listens and samba-dcerpcd serves spoolss, which printing goes through
		for (int i = 0; !listening() || !Files.exists(dir.resolve("rpc/np/spoolss")); i++) {
			if (i > 100) {
				close();
				throw new IOException("Samba did not start on port " + port);
			}
			Thread.sleep(100);
		}
		Thread t = new Thread(this::collect, "samba-jobs");
		t.setDaemon(true);
		t.start();
	}

	private Process start(String... command) throws IOException {
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dir.resolve(new File(command[0]).getName() + ".out").toFile()).start();
	}

	private boolean listening() {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Receives each job file the share's print command moves into jobs/. */
	private void collect() {
		File jobs = dir.resolve("jobs").toFile();
		try {
			while (smbd.isAlive()) {
				File[] done = jobs.listFiles();
				for (File job : done == null ? new File[0] : done) {
					byte[] data = Files.readAllBytes(job.toPath());
					job.delete();
					receive(data, data.length);
				}
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException e) {
			// stopped
		}
	}

	/** The share's URL, as a CSharedPrinter path. */
	public String getUrl() {
		return "smb://127.0.0.1:" + port + "/printer/";
	}

	@Override
	public void close() throws IOException {
		for (Process p : new Process[] {dcerpcd, smbd}) {
			if (p != null) {
				p.descendants().forEach(ProcessHandle::destroy);
				p.destroy();
				p.onExit().join();
			}
		}
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
