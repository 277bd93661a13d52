package com.jalmetor.library.utils;

import android.telephony.PhoneNumberUtils;

public class NumberUtil {

    /**
     * Inclusive at both ends.
     */
    public static boolean isBetween(int low, int high, int value) {
        return value >= low && value <= high;
    }

    /**
     * Digits with an optional sign and decimal part, e.g. "42", "-7" or "3.5".
     */
    public static boolean isNumber(String text) {
        return text != null && text.matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static boolean isInteger(String text) {
        return text != null && text.matches("[-+]?\\d+");
    }

    public static boolean isNegative(double value) {
        return value < 0;
    }

    public static boolean isNegativeOrZero(double value) {
        return value <= 0;
    }

    public static boolean isPositive(double value) {
        return value > 0;
    }

    /**
     * Floor of the base-2 logarithm of a positive value, e.g. 8 gives 3 and 12 gives 3.
     */
    public static int log2(int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }

    /**
     * Drops separators and keeps the digits and a leading "+", so differently formatted copies of
     * one number compare equal.
     */
    public static String normalizeNumber(String number) {
        return number == null ? null : PhoneNumberUtils.normalizeNumber(number);
    }

    public static double roundDecimal(double value, int decimalPlaces) {
        double factor = Math.pow(10, decimalPlaces);
        return Math.round(value * factor) / factor;
    }
}
