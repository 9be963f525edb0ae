/*
 * Keeps a DeviceId as a small JSON record with the keys IS_FAKE, MAC_ADDR and HARD_DISK_ID, stored
 * as TEMP_ACCOUNT_ID.json in two places: once through FileUtil with a Context, and once in the
 * TEMP_DIR folder on external storage. readTempAccount and writeTempAccount work on the Context
 * copy, while readAccount and syncAccountToStorage work on the external copy. Every reader catches
 * its own failures and returns null or a generated id instead of throwing, so callers must handle
 * a missing result.
 */
package com.pellavo.mobile.account;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONObject;

import com.pellavo.mobile.device.DeviceId;
import com.pellavo.mobile.util.file.FileUtil;
import com.pellavo.mobile.util.PreferenceUtil;

/**
 * 用来记录临时账号的id
 */
public class TempAccount {

    private static final String TAG = "TempAccount";
    /**
     * Computed once, when the class loads, from the external storage path reported at that moment.
     */
    public static final String TEMP_DIR = Environment.getExternalStorageDirectory().getPath() +
            "/Enfi_Temp";

    /**
     * 读取临时账号
     */
    public static DeviceId readTempAccount(Context context) {
        // 有临时账号时使用临时账号
        try {
            // A missing file, malformed JSON or absent key all end in the catch below, so the
            // method returns null.
            String result = FileUtil.readFile(context,
                    "TEMP_ACCOUNT_ID.json");
            JSONObject json = new JSONObject(result);
            boolean unique = json.getBoolean("IS_FAKE");
            String firstPart = json.getString("MAC_ADDR");
            String secondPart = json.getString("HARD_DISK_ID");
            // A record with either part empty counts as absent, so null is returned rather than a
            // half-filled DeviceId.
            if (!TextUtils.isEmpty(firstPart) && !TextUtils.isEmpty(secondPart)) {
                return new DeviceId(unique, firstPart, secondPart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns Wi-Fi on if needed, then takes the id from DeviceId.getDeviceId; any exception,
     * including a null WifiManager, gives null.
     */
    public static DeviceId readWifiAccount(Context context) {
        try {
            WifiManager wifiManager = (WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE);
            // 开启WiFi并等待其就绪
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                try {
                    // Blocks the calling thread for five seconds, and only when Wi-Fi was off, so
                    // callers should not run this on the UI thread.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return DeviceId.getDeviceId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only before the first run, as reported by PreferenceUtil.hasRunBefore, is the external
     * record read; on later runs, or when the record is missing, unreadable or has an empty part,
     * a new id comes from DeviceId.generateUniqueId, so the result is never null from this path.
     */
    public static DeviceId readAccount(Context context) {
        // 首次运行时
        if (!PreferenceUtil.hasRunBefore(context)) {
            // 有临时账号文件时使用临时账号文件
            File file = new File(TEMP_DIR, "TEMP_ACCOUNT_ID.json");
            if (file.exists()) {
                try {
                    String result = FileUtil.readFile(TEMP_DIR,
                            "TEMP_ACCOUNT_ID.json");
                    JSONObject json = new JSONObject(result);
                    boolean unique = json.getBoolean("IS_FAKE");
                    String firstPart = json.getString("MAC_ADDR");
                    String secondPart = json.getString("HARD_DISK_ID");
                    if (!TextUtils.isEmpty(firstPart) && !TextUtils.isEmpty(secondPart)) {
                        return new DeviceId(unique, firstPart, secondPart);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return DeviceId.generateUniqueId();
    }

    /**
     * Returns false only if building the JSON throws; otherwise returns whatever
     * FileUtil.writeFile reports.
     */
    public static boolean writeTempAccount(Context context, DeviceId deviceId) {
        JSONObject json = new JSONObject();
        try {
            json.put("IS_FAKE", deviceId.getUnique());
            json.put("MAC_ADDR", deviceId.getFirstPart());
            json.put("HARD_DISK_ID", deviceId.getSecondPart());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return FileUtil.writeFile(context, json.toString(), "TEMP_ACCOUNT_ID.json");
    }

    /**
     * Returns true when the external record has the same MAC_ADDR and HARD_DISK_ID values as
     * deviceId. It returns false without rewriting when the record has different non-empty values.
     * Only a missing, unreadable or partly empty record causes deviceId to be written, and the
     * write result is returned; IS_FAKE is never compared.
     */
    public static boolean syncAccountToStorage(DeviceId deviceId) {
        try {
            String result = FileUtil.readFile(TEMP_DIR,
                    "TEMP_ACCOUNT_ID.json");
            JSONObject json = new JSONObject(result);
            String firstPart = json.getString("MAC_ADDR");
            String secondPart = json.getString("HARD_DISK_ID");
            if (!TextUtils.isEmpty(firstPart) && !TextUtils.isEmpty(secondPart)) {
                boolean mac = firstPart.equals(deviceId.getFirstPart());
                boolean hardDiskSerial = secondPart.equals(deviceId.getSecondPart());
                // Example: a stored A/B compared with an id of A/C gives false, and the file is
                // left as it was.
                return mac && hardDiskSerial;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 外部存储中没有有效记录时写入当前账号
        JSONObject json = new JSONObject();
        try {
            json.put("IS_FAKE", deviceId.getUnique());
            json.put("MAC_ADDR", deviceId.getFirstPart());
            json.put("HARD_DISK_ID", deviceId.getSecondPart());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return FileUtil.writeFile(json.toString(), TEMP_DIR, "TEMP_ACCOUNT_ID.json");
    }

}
