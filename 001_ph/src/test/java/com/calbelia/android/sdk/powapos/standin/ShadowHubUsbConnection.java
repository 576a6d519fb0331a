package com.calbelia.android.sdk.powapos.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Part of the Android host (Robolectric): a USB connection whose bulk OUT transfers reach the
 * HubStandIn that owns the claimed interface. Other connections behave as Robolectric's own.
 * Registered for all tests in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHubUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        HubStandIn.claimed(usbInterface, realConnection);
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        HubStandIn hub = HubStandIn.on(realConnection);
        if (hub == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (hub.failTransfers) {
            return -1;
        }
        hub.fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }
}
