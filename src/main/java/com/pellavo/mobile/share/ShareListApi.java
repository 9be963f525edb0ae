/*
 * Turns a share link into a flat file list and then into download links, using hosts picked at
 * random from a configured list. fetchFileList posts the link and optional codes to /v1/list,
 * decrypts the response and flattens nested directories into ResourceInfo entries. parseFileList
 * posts chosen entries to /v1/parse and fills each matching entry with headers, expiry and
 * download URLs. setHostList must store a non-empty list before either request. Static fields hold
 * the host list, a stored file list, and the link and codes from the last listing that returned
 * files; the getters read them back later.
 */
package com.pellavo.mobile.share;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.util.AesUtil;
import com.pellavo.mobile.util.AppInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareListApi {
    private static final String TAG = "ShareListApi";

    /**
     * Read once when the class is first loaded, so MyApplication.getInstance() must already return
     * the running application by then; it is sent as appv on every request.
     */
    public static final String appVersion = AppInfo.getVersionName(MyApplication.getInstance());

    /**
     * Both requests share this client, and each of connect, read and write may wait up to 60
     * seconds. execute() blocks the calling thread for that long, and Android rejects network
     * calls on the main thread by default, so callers need a background thread.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Base URLs to which a request appends /v1/list or /v1/parse. The field is null until
     * setHostList runs.
     */
    private static ArrayList<String> hostList = null;
    /**
     * Only setFileList and getFileList touch this field; fetchFileList builds and returns its own
     * local list instead.
     */
    private static ArrayList<ResourceInfo> fileList = null;

    /**
     * These four fields hold the link and codes of the last listing that returned at least one
     * file. They are set at the end of fetchFileList and are left unchanged on any failure.
     */
    private static String shareUrl = null;
    private static String shareCode = null;
    private static String verifyCode = null;
    private static String verifyCodeStr = null;

    /**
     * Returns null when the HTTP status fails, when the code is non-zero, or when no file was
     * collected; with a listener given, an exception also returns null. A non-zero code goes to
     * onErrorCode, and the other failures go to onErrorMessage.
     */
    public static ArrayList<ResourceInfo> fetchFileList(String uid, String token, String shareUrl, String shareCode, String verifyCode, String verifyCodeStr, ErrorListener listener) {
        Pattern pattern = Pattern.compile("https://pan.baidu.com/s/[a-zA-Z0-9_]+#list/path=%2F");
        Matcher matcher = pattern.matcher(shareUrl);
        // matches() needs the whole string to fit the pattern, so the suffix is trimmed only from
        // a bare link that ends exactly in #list/path=%2F. A link with any extra text is sent
        // unchanged.
        if (matcher.matches())
            shareUrl = shareUrl.replace("#list/path=%2F", "");

        // tm is the current time in milliseconds, so the URL differs on each request.
        String query = "?" +
                "plt=android" +
                "&appv=" + appVersion +
                "&devid=" + ApiClient.getDeviceId() +
                "&tm=" + System.currentTimeMillis() +
                "&ref=bdp";
        // The index falls in 0..size-1; with three hosts, nextInt(3) yields 0, 1 or 2. This line
        // sits outside the try, so a null or empty host list throws straight to the caller.
        String host = hostList.get(new Random().nextInt(hostList.size()));
        String url = host + "/v1/list" + query;
        ArrayList<ResourceInfo> fileList = new ArrayList<>();
        // application/x-www-form-urlencoded; charset=UTF-8
        String params = "shareurl=" + shareUrl;
        if (!TextUtils.isEmpty(shareCode))
            params = params + "&sharecode=" + shareCode;
        if (!TextUtils.isEmpty(verifyCode))
            params = params + "&vcode=" + verifyCode;
        if (!TextUtils.isEmpty(verifyCodeStr))
            params = params + "&vcode_str=" + verifyCodeStr;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), params);
        // The uid and token travel as cookies, not as form fields.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("Cookie", "enfi-uid=" + uid + "; enfi-token=" + token)
                .post(requestBody)
                .build();

        Call call = httpClient.newCall(request);
        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                String json = response.body().string();
                JSONObject jsonObject = new JSONObject(json);
                // getInt throws when code is missing, and the catch below handles that.
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    // This value is kept only when the manifest has no metadata bundle; otherwise
                    // the LADDER_KEY_IV entry is used as the IV.
                    String iv = "9527";
                    try {
                        ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager().getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
                        if (appInfo != null && appInfo.metaData != null) {
                            iv = (String) appInfo.metaData.get("LADDER_KEY_IV");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The data field holds encrypted text. Once decrypted, it must be a JSON
                    // object whose list field holds JSON array text, which is read with getString
                    // and then parsed again.
                    String data = AesUtil.decrypt(jsonObject.getString("data"), iv);
                    JSONObject dataObject = new JSONObject(data);
                    JSONArray fileArray = new JSONArray(dataObject.getString("list"));
                    for (int i = 0; i < fileArray.length(); i++) {
                        // Each top-level entry may be a file or a directory; collectFiles appends
                        // files and walks directories, so fileList ends up flat.
                        collectFiles(fileArray.getJSONObject(i), fileList);
                    }
                } else {
                    if (listener != null) {
                        listener.onErrorCode(code);
                    }
                    return null;
                }
            } else {
                if (listener != null) {
                    listener.onErrorMessage("获取分享链接文件列表失败！error: " + response.code());
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onErrorMessage("获取分享链接文件列表失败！" + e.getMessage());
                return null;
            }
        }

        // Reached after a successful parse, or after an exception when no listener is set; an
        // empty result counts as a failure.
        if (fileList.size() == 0) {
            if (listener != null) {
                listener.onErrorMessage("获取分享链接文件列表失败！");
            }
            return null;
        }

        // Stores the possibly trimmed link, not the caller's original, so later parse requests can
        // reuse that same form.
        setShareUrl(shareUrl);
        setShareCode(shareCode);
        setVerifyCode(verifyCode);
        setVerifyCodeStr(verifyCodeStr);

        return fileList;
    }


    /**
     * Fills the given entries in place and returns the same list; it never returns null. Server
     * entries are matched to list entries by path against getUrl. After the request, every entry
     * is enabled only if it holds at least one download link.
     */
    public static ArrayList<ResourceInfo> parseFileList(String uid, String token, String shareUrl, String shareCode, ArrayList<ResourceInfo> fileList, String verifyCode, String verifyCodeStr, ErrorListener listener) {
        String query = "?" +
                "plt=android" +
                "&appv=" + appVersion +
                "&devid=" + ApiClient.getDeviceId() +
                "&tm=" + System.currentTimeMillis() +
                "&ref=bdp";
        // Same random host choice as in fetchFileList, made here with abs and modulo. For example,
        // nextInt() returning -7 with two hosts gives 7 % 2 = 1.
        String host = hostList.get((Math.abs(new Random().nextInt())) % hostList.size());
        String url = host + "/v1/parse" + query;
        // application/x-www-form-urlencoded; charset=UTF-8
        String params = "shareurl=" + shareUrl;
        if (!TextUtils.isEmpty(shareCode))
            params = params + "&sharecode=" + shareCode;
        // Only the inside of the brackets is encoded. URLs /a and /b give "/a","/b", which encodes
        // to %22%2Fa%22%2C%22%2Fb%22, so the body holds filelist=[%22%2Fa%22%2C%22%2Fb%22]. A null
        // or empty list sends filelist=[].
        params = params + "&filelist=[";
        String filelist = "";
        if (fileList != null) {
            for (int index = 0; index < fileList.size(); index++) {
                filelist = filelist + "\"" + fileList.get(index).getUrl() + "\"";
                if (index < fileList.size() - 1) {
                    filelist = filelist + ",";
                }
            }
        }
        try {
            filelist = URLEncoder.encode(filelist, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        params = params + filelist + "]";
        if (!TextUtils.isEmpty(verifyCode))
            params = params + "&vcode=" + verifyCode;
        if (!TextUtils.isEmpty(verifyCodeStr))
            params = params + "&vcode_str=" + verifyCodeStr;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), params);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("Cookie", "enfi-uid=" + uid + "; enfi-token=" + token)
                .post(requestBody)
                .build();

        Call call = httpClient.newCall(request);
        try {
            Response response = call.execute();
            String json = response.body().string();
            // A failed HTTP status skips parsing and reports nothing, but the enabling loop at the
            // end still runs.
            if (response != null && response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(json);
                int code = jsonObject.getInt("code");
                // A non-zero code goes to onErrorCode, and the entries keep whatever links they
                // had before.
                if (code == 0) {
                    String iv = "9527";
                    try {
                        ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager().getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
                        if (appInfo != null && appInfo.metaData != null) {
                            iv = (String) appInfo.metaData.get("LADDER_KEY_IV");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String data = AesUtil.decrypt(jsonObject.getString("data"), iv);
                    // Unlike the list response, the decrypted data here is itself a JSON array of
                    // per-file objects.
                    JSONArray dataArray = new JSONArray(data);
                    for (int i = 0; i < dataArray.length(); i++) {
                        // a non-object entry ends the whole parse
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        try {
                            // Backslashes are removed before comparing, and the result must equal
                            // some entry's getUrl exactly.
                            String path = dataObject.getString("path").replaceAll("\\\\", "");
                            if (!TextUtils.isEmpty(path)) {
                                boolean found = false;
                                // index stops at the first matching entry, so with duplicate URLs
                                // only the first entry is updated. Paths that are not in the list
                                // are skipped.
                                int index = 0;
                                for (ResourceInfo resourceInfo : fileList) {
                                    if (path.equals(resourceInfo.getUrl())) {
                                        found = true;
                                        break;
                                    }
                                    index++;
                                }
                                if (!found) {
                                    continue;
                                }

                                // Stays true when headers is missing or empty, which triggers the
                                // report below.
                                boolean noHeaders = true;
                                try {
                                    JSONObject headers = dataObject.getJSONObject("headers");
                                    ArrayList<ResourceInfo.Item> items = new ArrayList<>();
                                    if (headers.length() > 0) noHeaders = false;
                                    for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                                        String key = it.next();
                                        try {
                                            String value = headers.getString(key);
                                            // Empty values and values that cannot be read as
                                            // strings are dropped. The rest become key/value items
                                            // that replace the entry's previous items.
                                            if (!TextUtils.isEmpty(value)) {
                                                items.add(new ResourceInfo.Item(key, value));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    fileList.get(index).setItems(items);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (dataObject.has("time") && dataObject.has("ttl")) {
                                        // throws when max_conns is missing, skipping the expiry
                                        dataObject.getLong("max_conns");
                                        // The expiry is time plus ttl in the server's units; for
                                        // example, time 1000 and ttl 300 give 1300.
                                        long time = dataObject.getLong("time") + dataObject.getLong("ttl");
                                        fileList.get(index).setExpiredTime(time);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (noHeaders) {
                                    // Reported once for each matched entry whose headers were
                                    // absent or empty.
                                    ZhugeEventReporter.reportExtractNoCookie(MyApplication.getInstance());
                                }

                                // A missing "urls" array jumps to the outer catch. The headers and
                                // expiry set above remain, and the download links keep their previous value.
                                JSONArray urls = dataObject.getJSONArray("urls");
                                ArrayList<String> downloadUrls = new ArrayList<>();
                                // Entries that are not objects, or that lack a non-empty url, are
                                // skipped one by one. An array with no usable entry leaves an
                                // empty list, so the entry is disabled below.
                                for (int j = 0; j < urls.length(); j++) {
                                    try {
                                        JSONObject object = urls.getJSONObject(j);
                                        try {
                                            String downloadUrl = object.getString("url");
                                            if (!TextUtils.isEmpty(downloadUrl))
                                                downloadUrls.add(downloadUrl);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                fileList.get(index).setDownloadUrls(downloadUrls);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onErrorCode(code);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This also runs after a failed request or an error code. Any entry without download links from an
        // earlier call is then disabled.
        for (int i = 0; i < fileList.size(); i++) {
            // A null link list counts as having no links.
            if (fileList.get(i).getDownloadUrls() != null && fileList.get(i).getDownloadUrls().size() > 0) {
                fileList.get(i).setEnabled(true);
            } else {
                fileList.get(i).setEnabled(false);
            }
        }

        return fileList;
    }

    /**
     * Recurses on isdir. A value of 0 adds a file built from fs_id, size, server_filename and
     * path. A value of 1 reads enfi_children, a string holding JSON array text, and recurses into
     * each child; other values add nothing. Any exception drops that entry, and inside a directory
     * it also drops the children after the failing one.
     */
    private static void collectFiles(JSONObject file, ArrayList<ResourceInfo> fileList) {
        try {
            int isDir = file.getInt("isdir");
            if (isDir == 0) {
                ResourceInfo resourceInfo = new ResourceInfo(file.getLong("fs_id"), file.getLong("size"), file.getString("server_filename"), file.getString("path"));
                fileList.add(resourceInfo);
            } else if (isDir == 1) {
                String child = file.getString("enfi_children");
                JSONArray files = new JSONArray(child);
                for (int i = 0; i < files.length(); i++) {
                    collectFiles(files.getJSONObject(i), fileList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析文件资源，包含目录的展开
     */
    public static ArrayList<ResourceInfo> parseFileArray(JSONArray dirMetaData) {
        // Reads a different shape from the list response: a boolean isDir with id, filename and
        // children fields. An entry that is not an object passes null to parseFileObject, which
        // then throws inside its try and adds nothing.
        ArrayList<ResourceInfo> fileList = new ArrayList<>();
        if (dirMetaData != null && dirMetaData.length() > 0) {
            for (int i = 0; i < dirMetaData.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = dirMetaData.getJSONObject(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ArrayList<ResourceInfo> tempList = parseFileObject(jsonObject);
                fileList.addAll(tempList);
            }
        }
        return fileList;
    }

    private static ArrayList<ResourceInfo> parseFileObject(JSONObject dirMetaData) {
        ArrayList<ResourceInfo> fileList = new ArrayList<>();
        try {
            // Entries without isDir add nothing. A failure partway through the children keeps the
            // files already added and drops the rest, since the catch sits outside the loop.
            if (dirMetaData.has("isDir") && !dirMetaData.getBoolean("isDir")) {
                // 文件
                long id = dirMetaData.getLong("id");
                String filename = dirMetaData.getString("filename");
                long size = dirMetaData.getLong("size");
                String path = dirMetaData.getString("path");
                ResourceInfo resourceInfo = new ResourceInfo(id, size, filename, path);
                fileList.add(resourceInfo);
            } else if (dirMetaData.has("isDir") && dirMetaData.getBoolean("isDir")) {
                // 文件夹
                JSONArray children = dirMetaData.getJSONArray("children");
                if (children != null && children.length() > 0) {
                    for (int j = 0; j < children.length(); j++) {
                        JSONObject dirObj = children.getJSONObject(j);
                        ArrayList<ResourceInfo> tempList = parseFileObject(dirObj);
                        fileList.addAll(tempList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    public static void setHostList(ArrayList<String> hostList) {
        ShareListApi.hostList = hostList;
        // The list is stored even when it is null or empty; the event is only reported, and later
        // requests then fail when they pick a host.
        if (ShareListApi.hostList == null || ShareListApi.hostList.size() == 0) {
            ZhugeEventReporter.reportExtractNoLaddersAvailable(MyApplication.getInstance());
        }
    }

    public static ArrayList<String> getHostList() {
        return hostList;
    }

    public static void setFileList(ArrayList<ResourceInfo> resourceInfos) {
        fileList = resourceInfos;
    }

    public static ArrayList<ResourceInfo> getFileList() {
        return fileList;
    }

    public static void setShareUrl(String shareUrl) {
        ShareListApi.shareUrl = shareUrl;
    }

    public static void setShareCode(String shareCode) {
        ShareListApi.shareCode = shareCode;
    }

    public static void setVerifyCode(String verifyCode) {
        ShareListApi.verifyCode = verifyCode;
    }

    public static void setVerifyCodeStr(String verifyCodeStr) {
        ShareListApi.verifyCodeStr = verifyCodeStr;
    }

    public static String getShareUrl() {
        return shareUrl;
    }

    public static String getShareCode() {
        return shareCode;
    }

    public static String getVerifyCode() {
        return verifyCode;
    }

    public static String getVerifyCodeStr() {
        return verifyCodeStr;
    }

    /**
     * fetchFileList uses both callbacks, while parseFileList only calls onErrorCode.
     */
    public interface ErrorListener {
        public void onErrorCode(int code);

        public void onErrorMessage(String message);
    }
}
