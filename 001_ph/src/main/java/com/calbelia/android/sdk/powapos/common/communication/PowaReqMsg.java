package com.calbelia.android.sdk.powapos.common.communication;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;

/**
 * A request that waits for a reply and hands it, with its converted value, to the Receiver.
 */
public abstract class PowaReqMsg extends PowaMsg {

    protected Receiver receiver;

    public interface Receiver {
        void onReceive(PowaReqMsg owner, byte[] data, Object dataConverted);
    }

    public PowaReqMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn);
        this.receiver = receiver;
        this.waitsReply = true;
    }

    /**
     * The reply's value as the receiver gets it; the raw payload unless a request converts it.
     */
    protected Object convert(byte[] data) {
        return data;
    }

    @Override
    public void dataReceived(byte[] data) {
        if (receiver != null) {
            receiver.onReceive(this, data, convert(data));
        }
    }
}
