package com.calbelia.android.sdk.powapos.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

/**
 * Part of the Android host (Robolectric): a UsbRequest that keeps its endpoint (Robolectric's
 * leaves getEndpoint null) and, on a hub's connection, completes a queued read with the hub's next
 * transfer to the host. Registered for all tests in robolectric.properties.
 */
@Implements(UsbRequest.class)
public class ShadowHubUsbRequest extends ShadowUsbRequest {

    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    @Override
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return super.initialize(connection, endpoint);
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer, int length) {
        HubStandIn hub = HubStandIn.on(connection);
        if (hub == null) {
            return super.queue(buffer, length);
        }
        byte[] transfer = hub.nextTransfer(connection);
        if (transfer == null) {
            return false;
        }
        buffer.put(transfer, 0, Math.min(length, transfer.length));
        return true;
    }
}
