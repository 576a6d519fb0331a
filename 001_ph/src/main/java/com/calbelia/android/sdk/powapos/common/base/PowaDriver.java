package com.calbelia.android.sdk.powapos.common.base;

/**
 * A device driver: connects its device and reports the connection state.
 */
public interface PowaDriver {

    PowaEnums.ConnectionState getConnectionState();

    boolean isDriverConnected();

    void connect();

    void disconnect();
}
