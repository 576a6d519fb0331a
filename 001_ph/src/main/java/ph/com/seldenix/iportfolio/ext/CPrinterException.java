/*
 * Checked failure raised by CPrinter operations. It wraps either a message or a cause and keeps
 * the printer that failed, which getPrinter returns to a handler.
 */
package ph.com.seldenix.iportfolio.ext;

public class CPrinterException extends Exception {
	private static final long serialVersionUID = 1471305575879158186L;
	private CPrinter printer;

	/**
	 * 
	 * @param throwable
	 * @param printer
	 */
	public CPrinterException(Throwable throwable, CPrinter printer) {
		super(throwable);
		this.printer = printer;
	}

	/**
	 * 
	 * @param message
	 * @param printer
	 */
	public CPrinterException(String message, CPrinter printer) {
		super(message);
		this.printer = printer;
	}

	public CPrinter getPrinter() {
		return printer;
	}
}
