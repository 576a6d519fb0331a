/*
 * Prints text followed by kickDrawerCommand to a shared printer reached through SmbFile, as a
 * CPrinter that run drives on its own thread. connect builds the SmbFile from path. print then
 * checks that the share exists and is a printer before it streams the bytes as one job, and
 * disconnect closes that stream. Any CPrinterException ends run and is sent out as a PRINTER_ERROR
 * event.
 */
package ph.com.seldenix.iportfolio.ext;

import com.example.printtopos.server.file.manager.SmbException;
import com.example.printtopos.server.file.manager.SmbFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import ph.com.seldenix.iportfolio.hw.printer.annotation.Required;

public class CSharedPrinter implements CPrinter {
	private SmbFile smbFile;
	private String path;
	private String printData;
	private StringBuffer command = new StringBuffer();
	private char[] kickDrawerCommand = { 27, 112, 0, '<', 'x' };
	private InputStream stream;

	public CSharedPrinter() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() throws CPrinterException {
		try {
			if (path == null) {
				throw new CPrinterException("Printer path is not set", this);
			}
			// A null path is refused first, so no SmbFile is built from it. Only
			// MalformedURLException is wrapped here.
			this.smbFile = new SmbFile(path);
		} catch (MalformedURLException e) {
			throw new CPrinterException(e, this);
		}
	}

	/**
	 * {@inheritDoc}
	 * @throws CPrinterException 
	 */
	@Override
	public void print() throws CPrinterException {
		// a new job: drop what an earlier print left
		command.setLength(0);
		// The buffer is filled before the null check, so null data is appended as the text null,
		// but the job is still refused before anything is sent.
		command.append(printData);
		command.append("\n");
		command.append(kickDrawerCommand);
		try {
			if (printData == null) {
				throw new CPrinterException("Print data not set", this);
			}
			if (smbFile.exists()) {
				// 32 is the share type of a printer
				if (smbFile.getType() == 32) {
					// getBytes uses the platform default charset. With data "AB" and a UTF-8
					// default, the stream holds 2 + 1 + 5 = 8 bytes.
					stream = new ByteArrayInputStream(command.toString().getBytes());
					smbFile.print(stream, "printerjob");
				} else {
					throw new CPrinterException("Printer not found", this);
				}
			} else {
				throw new CPrinterException("Printer not found", this);
			}
		} catch (SmbException e) {
			throw new CPrinterException(e, this);
		} catch (IOException e) {
			// stream is non-null only after a job was built, in this print or an earlier one, so
			// disconnect then has something to close.
			if(stream != null) {
				disconnect();
			}
			throw new CPrinterException(e, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		try {
			// Close failures are dropped, so this method never throws.
			if(stream != null) {
				stream.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()  {
		try {
			connect();
			print();
			disconnect();
		} catch (CPrinterException e) {
			// Nothing catches on this thread: report the failure rather than end the process.
			CNativeExtensionContext.eventDispatcher("PRINTER_ERROR", e.getMessage());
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
		return printData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPrintData(String printData) {

		this.printData = printData;
	}
}
