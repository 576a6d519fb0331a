/*
 * Sends data to the hub's USB COM ports one write message at a time and routes the hub's packets
 * for those ports. Acknowledgements go to the write in flight. Every other packet is handed to the
 * callback manager as data from the port named by its header's device type. The write in flight is
 * kept in writing, and its receiver clears it once that message answers.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsg;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

/**
 * The hub's USB COM ports. Writes are acknowledged by the port's device type; data the port
 * receives arrives as DATA packets and goes to onUSBReceivedData.
 */
class TSeriesUSB {

    private PowaDriverConn connection;
    /**
     * Only the latest write is held, so a second writeUSBData replaces it and later
     * acknowledgements reach only the newer message.
     */
    private TSeriesUSBCOMWriteDataMsg writing;

    private TSeriesUSBCOMWriteDataMsg.Receiver receiver = new TSeriesUSBCOMWriteDataMsg.Receiver() {
        @Override
        public void onReceive(PowaMsg msg, byte[] data, Object args) {
            // The identity check stops a late answer to a replaced write from clearing the newer
            // one.
            if (writing == msg) {
                writing = null;
            }
        }
    };

    public TSeriesUSB(PowaDriverConn connection, Context context) {
        this.connection = connection;
    }

    public boolean isUSB(int deviceType) {
        return PowaPOSEnums.PowaUSBCOMPort.valueOf(deviceType) != null;
    }

    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {
        writing = new TSeriesUSBCOMWriteDataMsg(connection, receiver, port, data);
        writing.send();
    }

    public void onReceive(byte[] packet) {
        PowaMsgHeader header = new PowaMsgHeader(packet);
        if (PowaMsgHeader.MessageType.ACKNOWLEDGEMENT.equals(header.getMessageType())) {
            // With no write in flight, the acknowledgement is dropped.
            if (writing != null) {
                writing.onReceive(packet);
            }
        } else {
            PowaPOSEnums.PowaUSBCOMPort port = PowaPOSEnums.PowaUSBCOMPort.valueOf(header.getDeviceType().getValue());
            PowaPOSCallbackIntMgr.getInstance().onUSBReceivedData(port, PowaMsg.getOnlyData(packet));
        }
    }
}
