package com.calbelia.android.sdk.powapos.common.dataobjects;

/**
 * A device that can be selected, such as a bonded Bluetooth scanner.
 */
public class PowaDeviceObject {

    private final String name;
    private final String macAddress;

    public PowaDeviceObject(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
