/*
 * Reports free and total space of the primary external storage through StatFs. It uses the
 * long-valued getters on API 18 and later and the older int-valued ones before that. Both methods
 * return 0 when the path or its statistics cannot be read.
 */
package com.pellavo.mobile.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {
    public static long getAvailableBytes() {
        long available = 0;
        long size = 0;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StatFs stat = new StatFs(path);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                available = stat.getAvailableBlocksLong();
                size = stat.getBlockSizeLong();
            } else {
                available = stat.getAvailableBlocks();
                size = stat.getBlockSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        // Free space is available blocks times block size: for example, 1000 blocks of 4096 bytes
        // give 4096000.
        return available * size;
    }

    public static long getTotalBytes() {
        long total = 0;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StatFs stat = new StatFs(path);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                total = stat.getTotalBytes();
            } else {
                // Both values are held in long variables before multiplying, so the product is
                // computed in long arithmetic.
                long count = stat.getBlockCount();
                long size = stat.getBlockSize();
                total = count * size;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return total;
    }
}
