package com.calbelia.android.sdk.powapos.common.communication;

import android.os.Handler;
import android.os.Looper;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;

import java.util.Arrays;

/**
 * A packet sent through a PowaDriverConn. A message that waits for a reply reports onError to its
 * event receiver when none comes within REPLY_TIMEOUT ms; the timer runs on the main looper.
 */
public abstract class PowaMsg {

    private static final int REPLY_TIMEOUT = 3000;

    protected PowaDriverConn driverConn;
    protected PowaMsgHeader header;
    protected byte[] data;
    protected boolean hasSequence;
    protected boolean waitsReply;

    private Event eventReceiver;
    private volatile boolean waiting;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (waiting) {
                waiting = false;
                if (eventReceiver != null) {
                    eventReceiver.onError("No reply to " + getClass().getSimpleName());
                }
            }
        }
    };

    public interface Event {
        void onEvent(PowaMsgHeader header, byte[] data);
        void onError(String error);
    }

    public PowaMsg(PowaDriverConn driverConn) {
        this.driverConn = driverConn;
        this.header = new PowaMsgHeader();
        this.data = new byte[0];
    }

    public void setEventReceiver(Event eventReceiver) {
        this.eventReceiver = eventReceiver;
    }

    public void send() {
        byte[] packet = header.toPacket(data, hasSequence);
        waiting = true;
        if (waitsReply) {
            timer.removeCallbacks(timeout);
            timer.postDelayed(timeout, REPLY_TIMEOUT);
        }
        driverConn.send(packet);
    }

    /**
     * Takes the reply packet (header included). Packets arriving when no reply is awaited are
     * dropped.
     */
    public void onReceive(byte[] packet) {
        if (!waiting) {
            return;
        }
        waiting = false;
        timer.removeCallbacks(timeout);
        byte[] payload = getOnlyData(packet);
        if (eventReceiver != null) {
            eventReceiver.onEvent(new PowaMsgHeader(packet), payload);
        }
        dataReceived(payload);
    }

    public abstract void dataReceived(byte[] data);

    public void reset() {
        waiting = false;
        timer.removeCallbacks(timeout);
    }

    /**
     * The payload of a packet: from byte 5 up to the header's length.
     */
    public static byte[] getOnlyData(byte[] packet) {
        if (packet.length <= PowaMsgHeader.SIZE) {
            return new byte[0];
        }
        int end = Math.min(packet.length, new PowaMsgHeader(packet).getLength());
        return Arrays.copyOfRange(packet, PowaMsgHeader.SIZE, Math.max(end, PowaMsgHeader.SIZE));
    }
}
