package ph.com.seldenix.iportfolio.ext;

/**
 * CPrinterManager runs printers on their own thread, so the path and print data must be set before
 * the thread starts.
 */
public interface CPrinter extends Runnable {
	/**
	 * Method for creating a connection to a printer
	 * @throws CPrinterException
	 */
	public void connect() throws CPrinterException;

	/**
	 * Print to a printer
	 * @throws CPrinterException
	 */
	public void print() throws CPrinterException;

	/**
	 * Method for closing the printer connection socket or stream
	 * @throws CPrinterException
	 */
	public void disconnect() throws CPrinterException;

	/**
	 * Get the path to the printer
	 * @return
	 */
	public String getPath();

	/**
	 * Set the path to the printer
	 * ex. <b>\\\\COMPUTER NAME\\printer1</b>
	 * @param path
	 */
	public void setPath(String path);

	/**
	 * Get the data to be printed
	 * @return
	 */
	public String getPrintData();

	/**
	 * Set the data to be printed
	 * @param printData
	 */
	public void setPrintData(String printData);
}
