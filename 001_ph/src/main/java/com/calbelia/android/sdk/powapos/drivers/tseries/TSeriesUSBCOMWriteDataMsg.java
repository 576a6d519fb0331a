/*
 * Wraps a write of data to a USB COM port as a sequenced message whose replies go to a
 * caller-supplied Receiver. The constructor sets the inherited payload and derives the header's
 * device type from the port's numeric value. Reply bytes handed to dataReceived are passed to the
 * receiver with no extra arguments.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

class TSeriesUSBCOMWriteDataMsg extends PowaMsg {

    protected Receiver receiver;

    public TSeriesUSBCOMWriteDataMsg(PowaDriverConn driverConn, Receiver receiver, PowaPOSEnums.PowaUSBCOMPort port, byte [] data) {
        super(driverConn);
        this.receiver = receiver;
        this.data = data;

        // header request: DEVICE_TYPE
        PowaMsgHeader.DeviceType deviceType = PowaMsgHeader.DeviceType.getValueOf(port.getValue());
        this.header.setDeviceType(deviceType);
        this.hasSequence = true;
    }

    public interface Receiver {
        public void onReceive(PowaMsg msg, byte [] data, Object args);
    }

    @Override
    public void dataReceived(byte [] data) {
        try {
            // Any exception the receiver throws is caught and dropped here, so it never reaches
            // whoever called dataReceived.
            this.receiver.onReceive(this, data, null);
        } catch (Exception ex) {
        }
    }
}
