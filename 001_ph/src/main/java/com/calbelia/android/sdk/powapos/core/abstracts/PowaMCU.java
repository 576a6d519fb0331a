/*
 * Hub controller operations on top of PowaDriver's connect and connection state. They cover device
 * information, restart, configuration and rotation sensor requests, and firmware history,
 * availability and download from a URL. Firmware and bootloader updates take raw bytes.
 */
package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.sdk.powapos.common.base.PowaDriver;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaDeviceInfo;

import java.util.List;

/**
 * The hub's controller: information, restart, configuration, rotation sensor and firmware.
 */
public interface PowaMCU extends PowaDriver {

    List<PowaDeviceInfo> getMCUInformation();

    void restart();

    void requestMCUSystemConfiguration();

    void requestMCURotationSensorStatus();

    void requestMCUFirmwareHistory(String url);

    void requestMCUFirmwareHistory(String url, String user, String pass);

    void checkMCUAvailableFirmware(String url);

    void checkMCUAvailableFirmware(String url, String user, String pass);

    /**
     * Four overloads: the URL alone, or with a version, with credentials, or with both.
     */
    void downloadMCUFirmware(String url);

    void downloadMCUFirmware(String url, String version);

    void downloadMCUFirmware(String url, String user, String pass);

    void downloadMCUFirmware(String url, String user, String pass, String version);

    boolean isFirmwareDownloadNeeded();

    void updateMCUFirmware(byte[] data);

    void updateMCUBootloader(byte[] data);
}
