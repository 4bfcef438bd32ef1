/*
 * Carries the result of an IP change operation: its type, a status flag and the pjsip operation
 * info. Only the type has a getter, while toString prints all three.
 */
package com.zenvavan.glocomgo.events;

import org.pjsip.transport.IpChangeOpInfo;

public class IpChangeEvent {

    private int opType;
    private boolean status;
    private IpChangeOpInfo opInfo;

    public IpChangeEvent(int opType, boolean status, IpChangeOpInfo opInfo) {
        this.opType = opType;
        this.status = status;
        this.opInfo = opInfo;
    }

    public int getOpType() {
        return opType;
    }

    @Override
    public String toString() {
        return "IpChangeEvent{" +
                "ipChangeOpType=" + opType +
                ", status=" + status  +
                ", opInfo=" + opInfo  +
                '}';
    }
}
