/*
 * Transfer states, each paired with a fixed integer from 0 to 4, which getValue returns.
 */
package com.jalmetor.mask.net;

public enum TransferStatus {

    STATUS_TRANSFERRING(0),
    STATUS_SENT(1),
    STATUS_VALIDATED(2),
    STATUS_FAILED(3),
    STATUS_DRAFT(4);

    private int mValue;

    TransferStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

}
