/*
 * Builds a device id from two string parts and reduces it to one hex digest with getHashedId. The
 * parts are either read from the hardware by getDeviceId or made of two random UUIDs by
 * generateUniqueId. getDeviceId returns null when either part cannot be read, which leaves
 * generateUniqueId as the other way to get an id.
 */
package com.pellavo.mobile.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * The id of this device: two parts (the wifi MAC address and the system's device id, or two random
 * parts when no hardware id can be read) and the hash of both that the server knows it by.
 * unique marks an id that was generated here rather than read from the hardware.
 */
public class DeviceId {
    private boolean unique;
    private String firstPart;
    private String secondPart;

    public DeviceId(boolean unique, String firstPart, String secondPart) {
        this.unique = unique;
        this.firstPart = firstPart;
        this.secondPart = secondPart;
    }

    public boolean getUnique() {
        return unique;
    }

    public String getFirstPart() {
        return firstPart;
    }

    public String getSecondPart() {
        return secondPart;
    }

    public String getHashedId() {
        try {
            // Takes the MD5 of the two parts joined with no separator, encoded as UTF-8. The 16
            // digest bytes become 32 lowercase hex characters, two per byte; b & 0xff turns a
            // negative byte such as -1 into 255, which is written as ff.
            byte[] digest = MessageDigest.getInstance("MD5").digest((firstPart + secondPart).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // If hashing fails, the raw joined parts are returned instead, so the result is not
            // always 32 characters long.
            return firstPart + secondPart;
        }
    }

    /**
     * The id read from the hardware: wifi MAC address and ANDROID_ID; null when either is missing.
     */
    public static DeviceId getDeviceId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Each step tolerates null: a missing WifiManager or missing connection info leaves mac
        // null, and the check below then turns that into a null result.
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        String mac = info != null ? info.getMacAddress() : null;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(androidId)) {
            return null;
        }
        return new DeviceId(false, mac, androidId);
    }

    /**
     * A generated id, for devices whose hardware id cannot be read.
     */
    public static DeviceId generateUniqueId() {
        // Two independent random UUIDs of 36 characters each, so every call gives a different id.
        return new DeviceId(true, UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }
}
