package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.communication.PowaReqMsg;

/**
 * Asks the rotation sensor for its status; the reply comes from the ROTATION_SENSOR device.
 */
class TSeriesMCURequestRotationSensorStatusMsg extends PowaReqMsg {

    public TSeriesMCURequestRotationSensorStatusMsg(PowaDriverConn driverConn, Receiver receiver) {
        super(driverConn, receiver);
        this.header.setDeviceType(PowaMsgHeader.DeviceType.ROTATION_SENSOR);
        this.data = new byte[] { PowaMsgHeader.ROTATION_STATUS };
    }
}
