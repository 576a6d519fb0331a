/*
 * Requests the MCU's system configuration and parses the ASCII reply into an ordered key-to-value
 * map. dataReceived parses the reply, hands the map to onMCUSystemConfiguration, then passes the
 * raw bytes to the base class.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the MCU for its system configuration. The reply is ASCII "key=value" pairs separated by
 * ';', reported through onMCUSystemConfiguration.
 */
class TSeriesMCURequestSystemConfigurationMsg extends PowaReqMsg {

    public TSeriesMCURequestSystemConfigurationMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn, receiver);
        this.data = new byte[] { PowaMsgHeader.MCU_SYSTEM_CONFIGURATION };
    }

    @Override
    protected Object convert(byte[] data) {
        Map<String, String> configuration = new LinkedHashMap<String, String>();
        // For "a=1; b = 2;x;=5" the map is {a=1, b=2}. "x" has no '=', and "=5" has an empty key,
        // so both are skipped.
        for (String pair : new String(data, StandardCharsets.US_ASCII).split(";")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                // Keys and values are trimmed. A repeated key keeps its first position in the
                // LinkedHashMap but takes the last value.
                configuration.put(pair.substring(0, split).trim(), pair.substring(split + 1).trim());
            }
        }
        return configuration;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void dataReceived(byte[] data) {
        // The callback gets the map before the base class handles the reply.
        Object configuration = convert(data);
        PowaPOSCallbackIntMgr.getInstance().onMCUSystemConfiguration((Map<String, String>) configuration);
        super.dataReceived(data);
    }
}
