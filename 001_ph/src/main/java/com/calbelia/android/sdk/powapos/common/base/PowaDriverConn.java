package com.calbelia.android.sdk.powapos.common.base;

import android.content.Context;

/**
 * A link to a device. The link reports through ConnectionEvents: bound, unbound, errors and every
 * complete packet received.
 */
public abstract class PowaDriverConn {

    protected Context context;
    protected ConnectionEvents events;

    public enum Error {
        CONNECTION_FAILED,
        USB_READING_FAILED,
        USB_SENDING_FAILED
    }

    public interface ConnectionEvents {
        void onBound();
        void onUnbound();
        void onError(Error error);
        void onReceive(byte[] data);
    }

    public PowaDriverConn(Context context, ConnectionEvents events) {
        this.context = context;
        this.events = events;
    }

    public abstract void bind();

    public abstract void send(byte[] data);

    public abstract void unbind();

    public abstract boolean isBound();
}
