package ph.com.seldenix.iportfolio.ext;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import ph.com.seldenix.iportfolio.hw.printer.annotation.Required;

/**
 * Sends print data as text over a raw TCP socket to host path on port. setPath, setPort and
 * setPrintData must be called before run.
 */
public class CNetworkPrinter implements CPrinter {

	private Socket sock;
	private PrintWriter oStream;
	private String path;
	private int port;
	private String printData;
	private char[] kickDrawerCommand = { 27, 112, 0, '<', 'x' };

	public CNetworkPrinter() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			// The order matters: print writes to the socket that connect opens, and disconnect
			// closes what print opened.
			connect();
			try {
				print();
			} finally {
				disconnect();
			}
		} catch (CPrinterException e) {
			// Runnable.run cannot throw checked exceptions, and nothing catches on this thread:
			// report the failure rather than end the process.
			CNativeExtensionContext.eventDispatcher("PRINTER_ERROR", e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() throws CPrinterException {
		if (path == null) {
			throw new CPrinterException("Printer path is not set", this);
		}
		try {
			sock = new Socket(path, port);
		} catch (IOException e) {
			throw new CPrinterException(e, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void print() throws CPrinterException {
		if (printData == null) {
			throw new CPrinterException("Print data not set", this);
		}
		try {
			oStream = new PrintWriter(sock.getOutputStream());
			// The PrintWriter has no autoflush and keeps write errors to itself; checkError
			// flushes it and tells whether any write failed.
			oStream.println(printData + "\n" + new String(kickDrawerCommand));
			oStream.print(new String(kickDrawerCommand));
			if (oStream.checkError()) {
				throw new CPrinterException("Print data not sent", this);
			}
		} catch (IOException e) {
			throw new CPrinterException(e, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() throws CPrinterException {
		try {
			// The writer is closed before the socket so its buffered data is flushed first.
			if (oStream != null) {
				oStream.close();
			}
			sock.close();
		} catch (IOException e) {
			throw new CPrinterException(e, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPath() {
		return this.path;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Required
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPrintData() {
		return this.printData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPrintData(String printData) {
		this.printData = printData;
	}

	public int getPort() {
		return this.port;
	}

	/**
	 * 
	 * @param port
	 */
	@Required
	public void setPort(int port) {
		this.port = port;
	}
}
