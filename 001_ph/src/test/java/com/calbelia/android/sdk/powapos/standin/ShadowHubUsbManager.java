package com.calbelia.android.sdk.powapos.standin;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Part of the Android host (Robolectric): opening the accessory of a hub in accessory mode gives
 * a descriptor on the hub's end of a local socket (Robolectric's own is a plain file). Other
 * accessories behave as Robolectric's. Registered for all tests in robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowHubUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        ParcelFileDescriptor descriptor = HubStandIn.openAccessory(accessory);
        return descriptor != null ? descriptor : super.openAccessory(accessory);
    }
}
