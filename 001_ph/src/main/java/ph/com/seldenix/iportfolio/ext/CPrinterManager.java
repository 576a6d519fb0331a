/*
 * Gives the data to a printer and starts that printer's run on a new thread without waiting for
 * it.
 */
package ph.com.seldenix.iportfolio.ext;

public class CPrinterManager {

	public CPrinterManager() {
	}

	/**
	 * 
	 * @param printer
	 * @param data
	 */
	public void print(CPrinter printer, String data) {

		printer.setPrintData(data);
		Thread t = new Thread(printer);
		t.start();
	}
}
