package com.bixolon.printer;

import static org.junit.Assert.*;

import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final Messages messages = new Messages();
	private final BixolonPrinter printer = new BixolonPrinter(RuntimeEnvironment.getApplication(), messages, null);
	private final StandInPrinter standIn = new StandInPrinter("SPP-R200", "SN1");

	@After
	public void tearDown() {
		standIn.close();
	}

	@Test
	public void bluetooth() throws Exception {
		standIn.attachBluetooth("00:19:01:02:03:04");
		printer.connect("00:19:01:02:03:04");
		messages.await(1, 2);
		assertEquals("SPP-R200", messages.await(4, 0).getData().getString("device_name"));
	}
}
