/*
 * Base class for the Robolectric hub tests. setUp builds an activity and a dynamic proxy for
 * PowaPOSCallback that logs each call as a text event. Tests then drive PowaPOS and wait for
 * events with heard, or count them by prefix. startHub runs the full start-up and returns only
 * after the hub is initialized and its start-up print bytes have arrived.
 */
package com.calbelia.android.sdk.powapos;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.standin.HubStandIn;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the hub tests share: an activity, a callback that records every call as "name arg1 arg2"
 * (byte[] as text) with its last arguments, and a started hub.
 */
abstract class HubTest {

    protected Activity activity;
    /**
     * Thread-safe collections, so tests can read them while callback calls are still being
     * recorded.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final Map<String, Object[]> lastArgs = new ConcurrentHashMap<>();
    protected PowaPOSCallback callback;
    /** Runs inside onMCUInitialized, as an app's first request would. */
    protected volatile Runnable onInitialized;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        callback = (PowaPOSCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PowaPOSCallback.class },
                (proxy, method, args) -> {
                    StringBuilder event = new StringBuilder(method.getName());
                    // A no-argument call arrives with null args, recorded as the bare method name.
                    // Byte arrays are read as ISO-8859-1, one character per byte, so bytes 0x41
                    // 0x42 log as "AB". A call onMCUInitialized(SUCCESSFUL) logs as
                    // "onMCUInitialized SUCCESSFUL".
                    for (Object arg : args == null ? new Object[0] : args) {
                        event.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.ISO_8859_1) : arg);
                    }
                    lastArgs.put(method.getName(), args == null ? new Object[0] : args);
                    events.add(event.toString());
                    if (method.getName().equals("onMCUInitialized") && onInitialized != null) {
                        // This runs after the event is already recorded, so the hook can itself
                        // wait for it.
                        onInitialized.run();
                    }
                    return null;
                });
    }

    protected boolean heard(String event) {
        return HubStandIn.await(() -> events.contains(event));
    }

    protected long count(String prefix) {
        // This matches on the prefix, so "onPrintJobResult" counts both SUCCESSFUL and ERROR
        // results.
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    protected PowaPOS startHub(HubStandIn hub) {
        PowaPOS pos = new PowaPOS(activity, callback);
        pos.initializeMCU();
        assertTrue(heard("onMCUInitialized SUCCESSFUL"));
        assertTrue(heard("onRotationSensorStatus NOT_ROTATED"));
        // Start-up sends the printer's status set-up and a line feed.
        assertTrue(HubStandIn.await(() -> hub.printed().length == 4));
        return pos;
    }
}
