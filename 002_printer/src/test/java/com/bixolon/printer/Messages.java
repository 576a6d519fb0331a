package com.bixolon.printer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** The application's handler in tests: keeps a copy of every message the library sends it. */
public class Messages extends Handler {
	public final List<Message> all = new ArrayList<Message>();

	public Messages() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		all.add(Message.obtain(msg));
	}

	/** Runs the main looper until a message with this what and arg1 came (at most 5 s). */
	public Message await(int what, int arg1) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : all) {
				if (m.what == what && m.arg1 == arg1) {
					all.remove(m);
					return m;
				}
			}
		}
		throw new AssertionError("no message " + what + "/" + arg1 + " in " + all);
	}

	/** Runs the main looper for a while; for checking that nothing comes. */
	public void idleFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
