/*
 * A mutable holder for three int values, with no behaviour beyond the constructor that sets them.
 */
package com.jalmetor.mask.objects;

public class TempGuideline {
    public int mTitle;
    public int mFinePrint;
    public int mFlag;

    public TempGuideline(int title, int finePrint, int flag) {
        mTitle = title;
        mFinePrint = finePrint;
        mFlag = flag;
    }

}
