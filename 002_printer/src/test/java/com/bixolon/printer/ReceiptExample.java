package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;

import org.junit.Test;

/**
 * The library's short example (not part of the test suite): connects by Bluetooth to the stand-in
 * printer, prints a receipt, and shows what the printer received, commands in angle brackets.
 * Run: mvn -q -pl 002_printer test -Dtest=ReceiptExample
 */
public class ReceiptExample extends PrinterTestCase {
	@Test
	public void printReceipt() throws Exception {
		standIn = new StandInPrinter("SPP-R200", "SN1");
		standIn.attachBluetooth("00:19:01:02:03:04");

		printer.connect("00:19:01:02:03:04");
		messages.await(MESSAGE_STATE_CHANGE, STATE_CONNECTED);
		standIn.clearReceived();

		printer.printText("CORNER CAFE\n", ALIGNMENT_CENTER, TEXT_ATTRIBUTE_EMPHASIZED, TEXT_SIZE_HORIZONTAL2 | TEXT_SIZE_VERTICAL2, false);
		printer.printText("Coffee            2.50\nBagel             3.20\n", ALIGNMENT_LEFT, 0, 0, false);
		printer.printText("TOTAL             5.70\n", ALIGNMENT_LEFT, TEXT_ATTRIBUTE_EMPHASIZED, 0, false);
		printer.print1dBarcode("000123", BAR_CODE_CODE128, ALIGNMENT_CENTER, 2, 60, HRI_CHARACTERS_BELOW_BAR_CODE, false);
		printer.lineFeed(3, false);
		printer.cutPaper(0, true);
		messages.await(MESSAGE_PRINT_COMPLETE, 0);
		printer.disconnect();

		System.out.println("The printer received (" + standIn.received().length + " bytes):");
		System.out.println(standIn.log());
	}
}
