/*
 * Holds one device's identity as four public fields: the device type plus serial number, hardware
 * version and firmware version text. The constructor stores each argument as given, with no
 * checks, so any of them may be null.
 */
package com.calbelia.android.sdk.powapos.core.dataobjects;

import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

public class PowaDeviceInfo {

    public PowaPOSEnums.DeviceInfoType deviceType;
    public String serialNumber;
    public String hardwareVersion;
    public String firmwareVersion;

    public PowaDeviceInfo(PowaPOSEnums.DeviceInfoType deviceType, String serialNumber, String hardwareVersion, String firmwareVersion) {
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }
}
