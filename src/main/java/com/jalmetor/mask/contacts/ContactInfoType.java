/*
 * Pairs the phone and email contact kinds with codes 1 and 2.
 */
package com.jalmetor.mask.contacts;

enum ContactInfoType {
    PHONE(1),
    EMAIL(2);

    int mValue;
    ContactInfoType(int value) {
        mValue = value;
    }

    int getValue() {
        return mValue;
    }
}
