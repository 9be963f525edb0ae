/*
 * Gives stored downloads new download URLs, with one request for each share group. It needs a
 * signed-in user with a token. It first replaces the ShareListApi host list with the one fetched
 * for that token, then sends each task's stored serverFilePath to ShareListApi.parseFileList, one
 * group at a time. Answers are paired with tasks by position. For each answer, one returned URL is
 * picked at random, the Aria download is pointed at that URL with the new headers and resumed, and
 * the task row is rewritten through DownloadingTaskStore so that loadCachedUrlInfo sees the new
 * expiry.
 */
package com.pellavo.mobile.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.common.HttpOption;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.ApiResult;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.greendao.DownloadingTask;
import com.pellavo.mobile.share.ResourceInfo;
import com.pellavo.mobile.share.ShareListApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadUrlRefresher {
    private final static String tag = "DownloadUrlRefresher";

    public static void refreshDownloadUrls(Context context, HashMap<String, ShareGroup> groups) {
        Log.e(tag, "requestNewDownloadUrlAndDownload()");
        Log.e(tag, "requestNewDownloadUrlAndDownload() requestNewDownloadUrlInfoHashMap = " + groups.size());
        final UserAccount userAccount = ApiClient.getCurrentUser();
        // Without a token nothing is refreshed and no request is made.
        if(userAccount == null || TextUtils.isEmpty(userAccount.getToken())){
            return ;
        }

        // The response body is read as a JSON array of host strings; an empty array or a parse
        // failure keeps the previous host list.
        ApiResult apiResult = ApiClient.fetchLaddersSync(userAccount.getToken());
        if (apiResult.getResponse() != null) {
            try {
                String json = apiResult.getResponse().body().string();
                JSONArray array = new JSONArray(json);
                ArrayList<String> hostList = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    String item = array.getString(i);
                    hostList.add(item);
                }
                if (hostList.size() > 0) {
                    ShareListApi.setHostList(hostList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        String userId = userAccount.getUserId();
        String token = userAccount.getToken();

        if(groups != null) {
            for (Map.Entry<String, ShareGroup> group : groups.entrySet()) {
                ShareGroup shareGroup = group.getValue();
                String shareUrl = shareGroup.getShareUrl();
                String shareCode = shareGroup.getShareCode();
                Log.e(tag, "requestNewDownloadUrlAndDownload() shareUrl = " + shareUrl);
                Log.e(tag, "requestNewDownloadUrlAndDownload() shareCode = " + (TextUtils.isEmpty(shareCode) ? "" : "***"));

                ArrayList<ResourceInfo> requestResourceInfoList = new ArrayList<ResourceInfo>();
                ArrayList<DownloadingTask> taskList = shareGroup.getTasks();
                for (int i = 0; i < taskList.size(); i++) {
                    DownloadingTask task = taskList.get(i);
                    ResourceInfo resourceInfo = new ResourceInfo();
                    // An empty path is still added so that request positions stay aligned with
                    // taskList, which the response loop depends on.
                    String serverFilePath = "";
                    try {
                        String headers = task.getHeaders();
                        JSONObject headerJo = new JSONObject(headers);
                        serverFilePath = headerJo.getString("serverFilePath");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resourceInfo.setUrl(serverFilePath);
                    requestResourceInfoList.add(resourceInfo);
                }

                ArrayList<ResourceInfo> responseResourceInfoList = null;
                try {
                    responseResourceInfoList = ShareListApi.parseFileList(userId, token,
                            shareUrl, shareCode, requestResourceInfoList, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure for one group ends the whole refresh, so groups later in the map's
                    // iteration order are skipped.
                    return;
                }


                for (int i = 0; i < responseResourceInfoList.size(); i++) {
                    try {
                        // Response entry i is taken to belong to task i, so both lists must keep
                        // the order in which the tasks were sent.
                        DownloadingTask task = taskList.get(i);
                        String oldDownloadUrl = task.getUrl();
                        String downloadPath = task.getFilePath();
                        ResourceInfo resourceInfo = responseResourceInfoList.get(i);
                        ArrayList<String> newDownloadUrls = resourceInfo.getDownloadUrls();
                        // stop at the first file that got no new download URL
                        if (newDownloadUrls == null || newDownloadUrls.size() == 0) {
                            break;
                        }

                        // A random pick spreads downloads over the returned URLs; with a single
                        // URL the index is always 0.
                        int randomIndex = new Random().nextInt(newDownloadUrls.size());
                        String newDownloadUrl = newDownloadUrls.get(randomIndex);
                        ArrayList<ResourceInfo.Item> headerList = resourceInfo.getItems();
                        // expiredTime (in seconds, as loadCachedUrlInfo reads it) and
                        // serverFilePath are stored with the headers, so the next lookup can check
                        // the expiry and the next refresh can send the path again.
                        headerList.add(new ResourceInfo.Item("expiredTime", "" + resourceInfo.getExpiredTime()));
                        headerList.add(new ResourceInfo.Item("serverFilePath", "" + resourceInfo.getUrl()));

                        // Items with a null or empty name or value are dropped, both here and in
                        // the stored JSON below.
                        HashMap<String, String> headers = new HashMap<String, String>();
                        if (headerList != null) {
                            for (int j = 0; j < headerList.size(); j++) {
                                ResourceInfo.Item item = headerList.get(j);
                                if (item != null && !TextUtils.isEmpty(item.getName()) && !TextUtils.isEmpty(item.getValue())) {
                                    headers.put(item.getName(), item.getValue());
                                }
                            }
                        }

                        // The Aria entity is found by the old URL and reloaded by its id, then
                        // given the new URL, the same file path and the new headers before it
                        // resumes; a missing entity throws, is caught below, and that task is not
                        // saved.
                        Aria.download(context).load(Aria.download(context).getFirstDownloadEntity(oldDownloadUrl).getId()).updateUrl(newDownloadUrl).modifyFilePath(downloadPath).option(new HttpOption().addHeaders(headers)).resume();
                        Log.e(tag, "requestNewDownloadUrlAndDownload() downloadPath = " + downloadPath);


                        JSONObject headersJo = new JSONObject();
                        if (headerList != null) {
                            for (int j = 0; j < headerList.size(); j++) {
                                ResourceInfo.Item item = headerList.get(j);
                                if (item != null && !TextUtils.isEmpty(item.getName()) && !TextUtils.isEmpty(item.getValue())) {
                                    headersJo.put(item.getName(), item.getValue());
                                }
                            }
                        }

                        // Size, progress and state are reset to zero and the start time to now;
                        // saveTask replaces the row that has the same file name instead of adding
                        // a second row.
                        task.setUrl(newDownloadUrl);
                        task.setStartTime(System.currentTimeMillis());
                        task.setFilePath(downloadPath);
                        task.setFileSize(0L);
                        task.setProgress(0.0);
                        task.setState(0);
                        task.setHeaders(headersJo.toString());
                        task.setShareUrl(shareUrl);
                        task.setShareCode(shareCode);
                        DownloadingTaskStore.saveTask(task, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
