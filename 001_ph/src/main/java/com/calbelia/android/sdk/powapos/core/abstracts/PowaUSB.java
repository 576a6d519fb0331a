/*
 * Writes raw bytes out through one of the hub's four USB COM ports.
 */
package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

public interface PowaUSB {

    void writeUSBData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data);
}
