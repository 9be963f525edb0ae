/*
 * Turns byte counts, plain counts and millisecond durations into short display strings. Each
 * method divides the value by a fixed step until it falls under the next threshold, then formats
 * it with one of two shared DecimalFormat patterns and adds a unit suffix. The last unit takes any
 * larger value. Negative inputs are always below the first threshold and are formatted unscaled.
 */
package com.pellavo.mobile.util;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    /**
     * The 0.0 pattern keeps exactly one decimal, and DecimalFormat rounds half-even by default.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.0");
    private static DecimalFormat integerFormat = new DecimalFormat("0");

    /**
     * Steps by 1024 with single-letter suffixes: 1536 gives 1.5K, and 1048575 stays in K as
     * 1024.0K because the threshold check runs before rounding.
     */
    public static String formatBytesBinary(long size) {
        double value = size;
        if (value < 1024) {
            return decimalFormat.format(value) + "B";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "K";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "M";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "G";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "T";
        }
        value /= 1024;
        return decimalFormat.format(value) + "P";
    }

    /**
     * Also steps by 1024, so it differs from formatBytesBinary only in its two-letter suffixes:
     * 1536 gives 1.5KB.
     */
    public static String formatBytesDecimal(long size) {
        double value = size;
        if (value < 1024) {
            return decimalFormat.format(value) + "B";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "KB";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "MB";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "GB";
        }
        value /= 1024;
        if (value < 1024) {
            return decimalFormat.format(value) + "TB";
        }
        value /= 1024;
        return decimalFormat.format(value) + "PB";
    }

    /**
     * Steps by 1000: 999 gives 999.0 with no suffix, 1500 gives 1.5K and 2000000 gives 2.0M.
     */
    public static String formatCount(long size) {
        double value = size;
        if (value < 1000) {
            return decimalFormat.format(value);
        }
        value /= 1000;
        if (value < 1000) {
            return decimalFormat.format(value) + "K";
        }
        value /= 1000;
        if (value < 1000) {
            return decimalFormat.format(value) + "M";
        }
        value /= 1000;
        if (value < 1000) {
            return decimalFormat.format(value) + "B";
        }
        value /= 1000;
        return decimalFormat.format(value) + "T";
    }

    /**
     * Uses the same thresholds as formatCount with no decimals and half-even rounding, so 1500
     * gives 2K and 2500 also gives 2K.
     */
    public static String formatCountInt(long size) {
        double value = size;
        if (value < 1000) {
            return integerFormat.format(value);
        }
        value /= 1000;
        if (value < 1000) {
            return integerFormat.format(value) + "K";
        }
        value /= 1000;
        if (value < 1000) {
            return integerFormat.format(value) + "M";
        }
        value /= 1000;
        if (value < 1000) {
            return integerFormat.format(value) + "B";
        }
        value /= 1000;
        return integerFormat.format(value) + "T";
    }

    /**
     * Like formatCount but accepts fractional input, so 0.25 gives 0.2 under half-even rounding.
     */
    public static String formatCountDouble(double size) {
        if (size < 1000) {
            return decimalFormat.format(size);
        }
        size /= 1000;
        if (size < 1000) {
            return decimalFormat.format(size) + "K";
        }
        size /= 1000;
        if (size < 1000) {
            return decimalFormat.format(size) + "M";
        }
        size /= 1000;
        if (size < 1000) {
            return decimalFormat.format(size) + "B";
        }
        size /= 1000;
        return decimalFormat.format(size) + "T";
    }

    /**
     * The suffixes stand for milliseconds, seconds, minutes, hours and days.
     */
    public static String formatDuration(long duration) {
        double d = duration;
        if (d < 1000) {
            // Below one second the raw double is concatenated, so 500 gives 500.0 followed by the
            // millisecond suffix.
            return d + "毫秒";
        }
        d = d / 1000.0;
        if (d < 60) {
            // Larger units use Math.round on the running quotient: 90000 ms is 90 s, which is not
            // under 60, then 1.5 min, which rounds to 2 minutes.
            return Math.round(d) + "秒";
        }
        d = d / 60;
        if (d < 60) {
            return Math.round(d) + "分";
        }
        d = d / 60;
        if (d < 24) {
            return Math.round(d) + "小时";
        }
        d = d / 24;
        return Math.round(d) + "天";
    }
}
