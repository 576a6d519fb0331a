/*
 * Pairs a firmware version with its version info text, stored unchanged by the constructor.
 */
package com.calbelia.android.sdk.powapos.core.dataobjects;

public class PowaFirmwareInfo {

    public String version;
    public String versionInfo;

    public PowaFirmwareInfo(String version, String versionInfo) {
        this.version = version;
        this.versionInfo = versionInfo;
    }
}
