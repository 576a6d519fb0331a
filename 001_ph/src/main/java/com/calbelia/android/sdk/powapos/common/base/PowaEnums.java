/*
 * Connection states a PowaDriver reports through getConnectionState.
 */
package com.calbelia.android.sdk.powapos.common.base;

public class PowaEnums {

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
}
