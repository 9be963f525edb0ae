/*
 * Runs as a foreground service that drives Aria downloads, bills newly downloaded bytes against
 * the signed-in user's traffic packages and periodically calls ApiClient.keepAlive. onCreate
 * starts two self-rescheduling loops. LoadTask calls enqueue with nulls, which falls through to
 * pollProgress and reposts message 1 after 5 seconds. PollTask calls checkAccount, which reposts
 * message 2 after ten minutes, and MessageHandler turns both messages back into executor
 * submissions. Public task commands are wrapped in a CommandTask and run on commandExecutor, and
 * Aria lifecycle events arrive through the notify methods, which report analytics and forward to
 * the single TaskCallback.
 */
package com.pellavo.mobile.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.common.HttpOption;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.inf.IEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.TrafficPackage;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.download.CachedUrlInfo;
import com.pellavo.mobile.download.DownloadUrlRefresher;
import com.pellavo.mobile.download.DownloadingTaskStore;
import com.pellavo.mobile.download.ShareGroup;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.greendao.DownloadingTask;
import com.pellavo.mobile.share.ResourceInfo;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.util.file.FileTypeUtils;
import com.tencent.smtt.sdk.QbSdk;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clients get this instance through LocalBinder and call its public methods directly. The methods
 * that change Aria tasks only queue a CommandTask and return.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();
    private final LocalBinder binder = new LocalBinder();

    /**
     * Set in onCreate from the process id plus 150. startForeground and every later notify use
     * this same id, so each update replaces the one foreground notification.
     */
    private int notificationId;
    private int runningCount;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent = null;
    /**
     * Fixed timestamp written into every built notification, so repeated updates keep the same
     * when value.
     */
    private long notificationWhen;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationId = android.os.Process.myPid() + 150;
        notificationWhen = 1000000000;

        // Tapping the notification opens EnfiActivity with FLAG_ACTIVITY_CLEAR_TOP.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for the same
        // intent.
        Intent intent = new Intent(getApplicationContext(), EnfiActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Must follow the notificationManager and contentIntent assignments, because
        // buildNotification reads both. Count 0 gives a notification with an empty title and text.
        startForegroundNotification(0);

        initWebView();
        // The executors, handler and runnables must all exist before startLoadTask and
        // startPollTask run at the end. The first LoadTask run reaches pollProgress, which posts
        // to handler.
        loadExecutor = new SerialThreadPool(1);
        pollExecutor = new SerialThreadPool(1);

        handler = new MessageHandler(this);
        loadTask = new LoadTask(this);
        pollTask = new PollTask(this);
        quotaCallback = new QuotaCallback(this);

        // Task commands get their own executor instance, separate from the load and poll ones.
        commandExecutor = new SerialThreadPool(1);
        progressMap = new HashMap<String, Long>();
        expireMap = new HashMap<String, Long>();
        rwLock = new ReentrantReadWriteLock();

        // Each Aria setup call is wrapped separately, so one failure does not skip the rest.
        // register lets Aria deliver task events to this object, and the listener proxy forwards
        // them to the notify methods.
        try {
            Aria.download(this).register();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Aria.get(this).getDownloadConfig().setConvertSpeed(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Allows at most three Aria downloads to run at once.
            Aria.get(this).getDownloadConfig().setMaxTaskNum(3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts at 0, the same value pollProgress sets when quota remains; 120 is the capped
        // value used elsewhere.
        setSpeedLimit(0);

        // Both loops begin immediately, and each reschedules itself only at the end of its own
        // run.
        startLoadTask();
        startPollTask();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops Aria callbacks into this instance. Removing all handler messages
        // drops any pending reposts of what 1 and what 2.
        Aria.download(this).unRegister();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles Aria's onPre. It recounts running tasks from all incomplete tasks before telling the
     * callback, and the recount happens even when task is null.
     */
    void notifyPre(DownloadTask task) {
        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());
        if (task != null && taskCallback != null) {
            taskCallback.onPreTask(task);
        }
    }

    /**
     * Handles onTaskPre. It reports a creation event and forwards as onTaskPending, and leaves the
     * notification count unchanged.
     */
    void notifyTaskPre(DownloadTask task) {
        if (task != null) {
            ZhugeEventReporter.reportFastDownloadCreated(MyApplication.getInstance());
            if (taskCallback != null) {
                taskCallback.onTaskPending(task);
            }
        }
    }

    /**
     * Recounts running tasks, reports an event built from the task's entity when one exists, then
     * forwards to onTaskStarted.
     */
    void notifyTaskStart(DownloadTask task) {
        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());

        if (task != null) {
            if (task != null && task.getDownloadEntity() != null) {
                ZhugeEventReporter.reportDownloadFinishedByEntity(task.getDownloadEntity());
            }
            if (taskCallback != null) {
                taskCallback.onTaskStarted(task);
            }
        }
    }

    /**
     * Resume, running, stop and cancel events only forward to the callback. For stops and cancels,
     * the command methods refresh the count after their 500 ms wait.
     */
    void notifyTaskResume(DownloadTask task) {
        if (task != null && taskCallback != null) {
            taskCallback.onTaskResumed(task);
        }
    }

    void notifyTaskRunning(DownloadTask task) {
        if (task != null && taskCallback != null) {
            taskCallback.onTaskRunning(task);
        }
    }

    void notifyTaskStop(DownloadTask task) {
        if (task != null && taskCallback != null) {
            taskCallback.onTaskStopped(task);
        }
    }

    void notifyTaskCancel(DownloadTask task) {
        if (task != null && taskCallback != null) {
            taskCallback.onTaskCancelled(task);
        }
    }

    /**
     * Recounts running tasks, reports a failure event with an empty reason and forwards to
     * onTaskFailed. The exception given to the proxy never reaches this method.
     */
    void notifyTaskFail(DownloadTask task) {
        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());

        if (task != null) {
            if (task != null) {
                ZhugeEventReporter.reportDownloadTaskFailed(MyApplication.getInstance(), "");
            } else {
                ZhugeEventReporter.reportFastDownloadCreateFailed(MyApplication.getInstance(), "");
            }
            if (taskCallback != null) {
                taskCallback.onTaskFailed(task);
            }
        }
    }

    /**
     * Recounts running tasks and sends two completion events, the second carrying the entity's
     * file name and size. It then forwards to onTaskCompleted.
     */
    void notifyTaskComplete(DownloadTask task) {
        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());

        if (task != null) {
            ZhugeEventReporter.reportDownloadFinished(MyApplication.getInstance());
            if (task != null && task.getDownloadEntity() != null) {
                DownloadEntity entity = task.getDownloadEntity();
                ZhugeEventReporter.reportDownloadCompletion(entity.getFileName(), entity.getFileSize());
            }
            if (taskCallback != null) {
                taskCallback.onTaskCompleted(task);
            }
        }
    }

    /**
     * Submitted once from onCreate and again each time MessageHandler receives what 1.
     */
    private void startLoadTask() {
        loadExecutor.execute(loadTask);
    }

    /**
     * Submitted once from onCreate and again each time MessageHandler receives what 2.
     */
    private void startPollTask() {
        pollExecutor.execute(pollTask);
    }

    /**
     * Caps the speed at 120 when nobody is signed in or the summed remaining quota is 0 or below.
     * A failed traffic request also leads to the cap, since fetchRemainingQuota then returns 0.
     * This method never lifts the cap; only pollProgress does. Passing false leaves the cached
     * package list untouched.
     */
    public void checkQuota() {
        UserAccount user = ApiClient.getCurrentUser();
        if (user == null || fetchRemainingQuota(user.getToken(), false) <= 0) {
            setSpeedLimit(120);
        }
    }

    /**
     * Creates one Aria download and the matching persisted DownloadingTask for a resolved share
     * resource. If info has no download URLs, nothing is created or stored.
     */
    private void enqueueDownload(ResourceInfo info, String dirname, String title, String url, String shareCode,
                                 ArrayList<String> fileTypes) {
        String filename = FileTypeUtils.buildFileName(title, fileTypes);
        ArrayList<String> downloadUrls = info.getDownloadUrls();
        if (downloadUrls != null && downloadUrls.size() > 0) {
            // Picks one mirror at random. That URL becomes the key for expireMap and progressMap
            // and is the URL saved in the stored task.
            String downloadUrl = downloadUrls.get(new Random().nextInt(downloadUrls.size()));
            // Falls back to a new list, so the two extra items below can always be appended.
            ArrayList<ResourceInfo.Item> items = info.getItems() != null ? info.getItems() : new ArrayList<ResourceInfo.Item>();
            HashMap<String, String> headers = new HashMap<String, String>();
            if (items != null) {
                // Only items with both a non-empty name and a non-empty value become HTTP headers.
                // A repeated name keeps the last value.
                for (int i = 0; i < items.size(); i++) {
                    ResourceInfo.Item item = items.get(i);
                    if (item != null) {
                        if (TextUtils.isEmpty(item.getName())) {
                            continue;
                        }
                        if (TextUtils.isEmpty(item.getValue())) {
                            continue;
                        }
                        headers.put(item.getName(), item.getValue());
                    }
                }
            }

            // These two items are appended after the request headers were built. They are not sent
            // with the download, but they do end up in the JSON stored on the DownloadingTask.
            items.add(new ResourceInfo.Item("expiredTime", "" + info.getExpiredTime()));
            items.add(new ResourceInfo.Item("serverFilePath", "" + info.getUrl()));

            try {
                JSONObject cachedHeaders = new JSONObject();
                JSONObject headersObj = new JSONObject();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        ResourceInfo.Item item = items.get(i);
                        if (item != null) {
                            if (TextUtils.isEmpty(item.getName())) {
                                continue;
                            }
                            if (TextUtils.isEmpty(item.getValue())) {
                                continue;
                            }
                            headersObj.put(item.getName(), item.getValue());
                        }
                    }
                }

                cachedHeaders.put("headers", headersObj);
                cachedHeaders.put("expiredTime", info.getExpiredTime());
                cachedHeaders.put("serverFilePath", info.getUrl());
                cachedHeaders.put("shareUrl", url);
                cachedHeaders.put("shareCode", shareCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Writes the file to dirname/filename, where FileTypeUtils builds the name from title
            // and fileTypes.
            Aria.download(this)
                    .load(downloadUrl)
                    .setFilePath(dirname + "/" + filename)
                    .option(new HttpOption().addHeaders(headers))
                    .create();

            // Multiplies expiredTime by 1000 so the resume paths can compare it with
            // System.currentTimeMillis(); for example, 600 becomes 600000.
            expireMap.put(downloadUrl, info.getExpiredTime() * 1000);

            // Uses the same filter as the header map, but over the list that now also holds
            // expiredTime and serverFilePath.
            try {
                JSONObject headersObj = new JSONObject();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        ResourceInfo.Item item = items.get(i);
                        if (item != null) {
                            if (TextUtils.isEmpty(item.getName())) {
                                continue;
                            }
                            if (TextUtils.isEmpty(item.getValue())) {
                                continue;
                            }
                            headersObj.put(item.getName(), item.getValue());
                        }
                    }
                }

                // State 0, with zero size and progress, marks a new record. The share URL and code
                // let the resume and restore paths group the record by share and request fresh
                // URLs later.
                DownloadingTask task = new DownloadingTask();
                task.setUrl(downloadUrl);
                task.setStartTime(System.currentTimeMillis());
                task.setFileName(filename);
                task.setFilePath(dirname + "/" + filename);
                task.setFileSize(0l);
                task.setProgress(0.0);
                task.setState(0);
                task.setHeaders(headersObj.toString());
                task.setShareUrl(url);
                task.setShareCode(shareCode);

                // Passes the task with the other two arguments null, while the delete paths pass
                // only a file name.
                DownloadingTaskStore.saveTask(task, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Records a zero baseline under the download URL. Because the map is then non-empty,
            // pollProgress skips its one-time seeding if that has not run yet.
            progressMap.put(downloadUrl, 0l);
        }
    }

    /**
     * Reads the incomplete list once and uses that same list for both the notification count and
     * onTasksRefreshed.
     */
    public void refreshTasks() {
        List<DownloadEntity> downloadTasks = Aria.download(this).getAllNotCompleteTask();
        updateForegroundCount(downloadTasks);

        if (taskCallback != null) {
            taskCallback.onTasksRefreshed(downloadTasks);
        }
    }

    /**
     * Synchronized on the service, the same monitor enqueue uses, so a poll's limit change and an
     * outside call never interleave. A failing call is retried once, and a second failure is only
     * logged.
     */
    public synchronized void setSpeedLimit(int speedKbps) {
        try {
            Aria.get(this).getDownloadConfig().setMaxSpeed(speedKbps);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Aria.get(this).getDownloadConfig().setMaxSpeed(speedKbps);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each public command builds a one-shot CommandTask and returns at once. The Aria work,
     * listener hooks and sleeps run later on commandExecutor.
     */
    public void resumeTask(String url) {
        commandExecutor.execute(new CommandTask(this).withResume(url));
    }

    public void resumeAll() {
        commandExecutor.execute(new CommandTask(this).withResumeAll());
    }

    public void restoreTask(String url) {
        commandExecutor.execute(new CommandTask(this).withRestore(url));
    }

    public void restoreAll() {
        commandExecutor.execute(new CommandTask(this).withRestoreAll());
    }

    public void stopTask(String url) {
        commandExecutor.execute(new CommandTask(this).withPause(url));
    }

    public void stopAll() {
        commandExecutor.execute(new CommandTask(this).withStopAll());
    }

    /**
     * trashFile true queues COMMAND_CANCEL and false queues COMMAND_REMOVE. Both end in
     * deleteTask, which passes trashFile on to Aria's cancel.
     */
    public void cancelTask(String url, boolean trashFile) {
        if (trashFile) {
            commandExecutor.execute(new CommandTask(this).withCancel(url));
        } else {
            commandExecutor.execute(new CommandTask(this).withRemove(url));
        }
    }

    /**
     * Same split for a list of URLs, ending in deleteTasks.
     */
    public void cancelTasks(ArrayList<String> urls, boolean trashFile) {
        if (trashFile) {
            commandExecutor.execute(new CommandTask(this).withCancelList(urls));
        } else {
            commandExecutor.execute(new CommandTask(this).withRemoveList(urls));
        }
    }

    /**
     * Here true maps to COMMAND_DELETE and false to COMMAND_DELETE_RECORD. Both end in
     * removeTaskFiles, with the flag passed to cancel.
     */
    public void removeTask(String url, boolean trashFile) {
        if (trashFile) {
            commandExecutor.execute(new CommandTask(this).withDelete(url));
        } else {
            commandExecutor.execute(new CommandTask(this).withDeleteRecord(url));
        }
    }

    /**
     * True maps to COMMAND_DELETE_LIST and false to COMMAND_DELETE_LIST_FILES. Both call
     * removeTasksFiles with the same flag.
     */
    public void removeTasks(ArrayList<String> urls, boolean trashFile) {
        if (trashFile) {
            commandExecutor.execute(new CommandTask(this).withDeleteList(urls));
        } else {
            commandExecutor.execute(new CommandTask(this).withDeleteListFiles(urls));
        }
    }

    /**
     * Runs on commandExecutor and stops the first Aria entity for url. The 500 ms wait gives Aria
     * time to update the state before the recount reads it. If Aria has no entity for url, getId
     * throws, CommandTask.run logs the exception, and onRestoreEnd is not called.
     */
    private void pauseTask(String url) {
        if (stateListener != null) {
            stateListener.onPauseStart();
        }

        Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).stop();
        ZhugeEventReporter.reportPauseTask(MyApplication.getInstance());

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());
        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Tries three ways to resume, in order. First, Aria's stored request while expireMap says the
     * URL has not expired. Next, cached headers from DownloadingTaskStore whose expiry is still
     * ahead. Otherwise, a URL refresh for the task's share.
     */
    private void resumeTaskInternal(String url) {
        if (stateListener != null) {
            stateListener.onLoadStart();
        }

        // Looks the entity up only for its file name, which keys the cached info on disk. With no
        // entity, the name stays null.
        DownloadEntity entity = Aria.download(this).getFirstDownloadEntity(url);
        String filename = null;
        if (entity != null) {
            filename = entity.getFileName();
        }

        try {
            // An absent entry counts as expired. expireMap starts empty in onCreate, so after a
            // restart every resume goes through the cache lookup.
            if (expireMap.get(url) != null && expireMap.get(url) > System.currentTimeMillis()) {
                Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).resume();
            } else {
                HashMap<String, ShareGroup> groups = new HashMap<String, ShareGroup>();

                CachedUrlInfo cachedUrlInfo = DownloadingTaskStore.loadCachedUrlInfo(filename);
                HashMap<String, String> headers = cachedUrlInfo.getHeaders();
                long expiredTime = cachedUrlInfo.getExpiredTime();

                // Resumes with the cached headers and records their expiry, so later resumes of
                // this URL take the first branch.
                if (headers != null && expiredTime > System.currentTimeMillis()) {
                    Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).option(new HttpOption().addHeaders(headers)).resume();
                    ZhugeEventReporter.reportResumeTask(MyApplication.getInstance());
                    expireMap.put(url, expiredTime);
                } else {
                    // Cached headers are missing or expired: request fresh download URLs
                    DownloadingTask diskTask = cachedUrlInfo.getTask();
                    // With no stored task, nothing is resumed here. Otherwise the refresher gets a
                    // one-entry map keyed by share URL.
                    if (diskTask != null) {
                        ShareGroup group = new ShareGroup(diskTask.getShareUrl(), diskTask.getShareCode());
                        group.addTask(diskTask);
                        groups.put(group.getShareUrl(), group);
                        DownloadUrlRefresher.refreshDownloadUrls(DownloadService.this, groups);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing entity or cache record, is only logged, so the
            // sleep and onRestoreEnd still run.
            e.printStackTrace();
        }

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Applies resumeTaskInternal's choice to every incomplete task and collects the tasks that
     * need new URLs. It requests those URLs in one refresher call, then calls Aria's resumeAllTask
     * regardless of how each task was handled.
     */
    private void resumeAllInternal() {
        if (stateListener != null) {
            stateListener.onLoadStart();
        }

        List<DownloadEntity> downloadTasks = Aria.download(this).getAllNotCompleteTask();
        // A null list ends the command right away, with onRestoreEnd and no sleep.
        if (downloadTasks == null) {
            if (stateListener != null) {
                stateListener.onRestoreEnd();
            }

            return;
        }

        HashMap<String, ShareGroup> groups = new HashMap<String, ShareGroup>();
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadEntity entity = downloadTasks.get(i);
            String url = entity.getUrl();
            String filename = null;
            if (entity != null) {
                filename = entity.getFileName();
            }

            // Each task is tried inside its own try, so one bad entity does not stop the rest.
            try {
                if (expireMap.get(url) != null && expireMap.get(url) > System.currentTimeMillis()) {
                    Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).resume();
                } else {
                    CachedUrlInfo cachedUrlInfo = DownloadingTaskStore.loadCachedUrlInfo(filename);
                    HashMap<String, String> headers = cachedUrlInfo.getHeaders();
                    long expiredTime = cachedUrlInfo.getExpiredTime();

                    if (headers != null && expiredTime > System.currentTimeMillis()) {
                        Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).option(new HttpOption().addHeaders(headers)).resume();
                        ZhugeEventReporter.reportResumeTask(MyApplication.getInstance());
                        expireMap.put(url, expiredTime);
                    } else {
                        // Group tasks by share URL so each share is refreshed once
                        DownloadingTask diskTask = cachedUrlInfo.getTask();
                        if (diskTask != null) {
                            // For tasks from shares A, A and B this builds two groups, A holding
                            // two tasks and B one. The group keeps the share code of the first
                            // task seen for that share.
                            ShareGroup group = groups.get(diskTask.getShareUrl());
                            if (group == null) {
                                group = new ShareGroup(diskTask.getShareUrl(), diskTask.getShareCode());
                                group.addTask(diskTask);
                                groups.put(group.getShareUrl(), group);
                            } else {
                                group.addTask(diskTask);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (groups.size() > 0) {
                DownloadUrlRefresher.refreshDownloadUrls(DownloadService.this, groups);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the refresher call, even when every task was already resumed individually.
        Aria.download(this).resumeAllTask();

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Reached from COMMAND_CANCEL and COMMAND_REMOVE. The file name is read and handed to
     * DownloadingTaskStore.saveTask before cancel runs, while Aria can still find the entity.
     * cancel(trashFile) decides whether Aria also removes the file.
     */
    private void deleteTask(String url, boolean trashFile) {
        if (stateListener != null) {
            stateListener.onRemoveStart();
        }

        DownloadEntity entity = Aria.download(this).getFirstDownloadEntity(url);
        if (entity != null) {
            DownloadingTaskStore.saveTask(null, null, entity.getFileName());
        }

        // Looks the entity up again. If none exists, getId throws and everything after it,
        // including onRestoreEnd, is skipped.
        Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).cancel(trashFile);
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recounts after the wait, so Aria's state change can take effect first.
        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());
        ZhugeEventReporter.reportFinishedDeleteClicked(MyApplication.getInstance());

        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Performs deleteTask's steps for each URL, reports a delete event per URL, and shares one 500
     * ms wait after the loop. A null list skips the loop and the wait and only recounts. A URL
     * without an entity throws and stops the loop at that URL.
     */
    private void deleteTasks(ArrayList<String> urls, boolean trashFile) {
        if (stateListener != null) {
            stateListener.onRemoveStart();
        }

        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                DownloadEntity entity = Aria.download(this).getFirstDownloadEntity(url);
                if (entity != null) {
                    DownloadingTaskStore.saveTask(null, null, entity.getFileName());
                }

                Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).cancel(trashFile);
                ZhugeEventReporter.reportFinishedDeleteClicked(MyApplication.getInstance());
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());
        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Reached from COMMAND_DELETE and COMMAND_DELETE_RECORD. It is identical to deleteTask, except
     * that it reports a cancel event instead of a delete event.
     */
    private void removeTaskFiles(String url, boolean trashFile) {
        if (stateListener != null) {
            stateListener.onRemoveStart();
        }

        DownloadEntity entity = Aria.download(this).getFirstDownloadEntity(url);
        if (entity != null) {
            DownloadingTaskStore.saveTask(null, null, entity.getFileName());
        }

        Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).cancel(trashFile);
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());
        ZhugeEventReporter.reportCancelTask(MyApplication.getInstance());

        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * List form used by COMMAND_DELETE_LIST and COMMAND_DELETE_LIST_FILES. Unlike deleteTasks, it
     * reports no analytics event.
     */
    private void removeTasksFiles(ArrayList<String> urls, boolean trashFile) {
        if (stateListener != null) {
            stateListener.onRemoveStart();
        }

        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                DownloadEntity entity = Aria.download(this).getFirstDownloadEntity(url);
                if (entity != null) {
                    DownloadingTaskStore.saveTask(null, null, entity.getFileName());
                }

                Aria.download(this).load(Aria.download(this).getFirstDownloadEntity(url).getId()).cancel(trashFile);
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());
        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Stops every Aria task, waits 500 ms so the recount sees the new states, and ends with
     * onRestoreEnd.
     */
    private void stopAllInternal() {
        if (stateListener != null) {
            stateListener.onPauseStart();
        }

        Aria.download(this).stopAllTask();
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateForegroundCount(Aria.download(this).getAllNotCompleteTask());

        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Retries one failed task by requesting fresh download URLs for its share. It opens with
     * onLoadEnd rather than onLoadStart and does not resume the task through Aria itself.
     */
    private void restoreTaskInternal(String url) {
        if (stateListener != null) {
            stateListener.onLoadEnd();
        }

        try {
            DownloadEntity entity = Aria.download(this).getFirstDownloadEntity(url);
            // An entity in any other state ends the command at once, with onRestoreEnd and no
            // sleep. A missing entity throws here and is logged, and then the sleep and
            // onRestoreEnd follow.
            if (entity.getState() != IEntity.STATE_FAIL) {
                if (stateListener != null) {
                    stateListener.onRestoreEnd();
                }

                return;
            }

            String filename = null;
            if (entity != null) {
                filename = entity.getFileName();
            }

            HashMap<String, ShareGroup> groups = new HashMap<String, ShareGroup>();

            CachedUrlInfo cachedUrlInfo = DownloadingTaskStore.loadCachedUrlInfo(filename);
            DownloadingTask diskTask = cachedUrlInfo.getTask();
            if (diskTask != null) {
                ShareGroup group = new ShareGroup(diskTask.getShareUrl(), diskTask.getShareCode());
                group.addTask(diskTask);
                groups.put(group.getShareUrl(), group);
                DownloadUrlRefresher.refreshDownloadUrls(DownloadService.this, groups);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Collects only the failed incomplete tasks into share groups. It calls resumeAllTask for all
     * tasks, then requests fresh URLs once for the collected groups.
     */
    private void restoreAllInternal() {
        if (stateListener != null) {
            stateListener.onLoadEnd();
        }

        List<DownloadEntity> downloadTasks = Aria.download(this).getAllNotCompleteTask();
        if (downloadTasks == null) {
            if (stateListener != null) {
                stateListener.onRestoreEnd();
            }

            return;
        }

        HashMap<String, ShareGroup> groups = new HashMap<String, ShareGroup>();
        for (int i = 0; i < downloadTasks.size(); i++) {
            try {
                DownloadEntity entity = downloadTasks.get(i);
                // Only STATE_FAIL entities are grouped for new URLs; entities in other states are
                // left to resumeAllTask.
                if (entity.getState() != IEntity.STATE_FAIL) {
                    continue;
                }

                String filename = null;
                if (entity != null) {
                    filename = entity.getFileName();
                }

                DownloadingTask diskTask = DownloadingTaskStore.loadCachedUrlInfo(filename).getTask();

                if (diskTask != null) {
                    ShareGroup group = groups.get(diskTask.getShareUrl());
                    if (group == null) {
                        group = new ShareGroup(diskTask.getShareUrl(), diskTask.getShareCode());
                        group.addTask(diskTask);
                        groups.put(group.getShareUrl(), group);
                    } else {
                        group.addTask(diskTask);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unlike resumeAllInternal, Aria resumes everything before the refresher call is made.
        Aria.download(this).resumeAllTask();

        try {
            if (groups.size() > 0) {
                DownloadUrlRefresher.refreshDownloadUrls(DownloadService.this, groups);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stateListener != null) {
            stateListener.onRestoreEnd();
        }
    }

    /**
     * Counts only entities in STATE_RUNNING, so incomplete tasks in other states are not shown.
     * For example, five incomplete tasks with two running show 2. A null or empty list shows 0.
     */
    private void updateForegroundCount(List<DownloadEntity> downloadTasks) {
        if (downloadTasks == null || downloadTasks.isEmpty() || downloadTasks.size() == 0) {
            updateNotification(0);
            return;
        }

        int count = 0;
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadEntity entity = downloadTasks.get(i);
            if (entity != null) {
                if (entity.getState() == IEntity.STATE_RUNNING) {
                    count++;
                }
            }
        }

        updateNotification(count);
    }

    /**
     * Promotes the service using the shared notification id. A failure is logged, and the count is
     * still stored.
     */
    public void startForegroundNotification(int count) {
        try {
            Notification notification = buildNotification(count);
            startForeground(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        runningCount = count;
    }

    /**
     * Replaces the foreground notification in place by reusing notificationId.
     */
    public void updateNotification(int count) {
        try {
            Notification notification = buildNotification(count);
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        runningCount = count;
    }

    /**
     * With count 0, both title and text are empty. Otherwise the text is the count followed by a
     * fixed label, and the title stays empty.
     */
    private Notification buildNotification(int count) {
        String title = "";
        String content = "";
        if (count > 0) {
            title = "";
            content = "" + count + "个文件下载中";
        }

        final String CHANNEL_ID = "enfi";
        Notification notification;

        // On API 26 and later the channel must exist before posting. Creating it again on each
        // build keeps the existing channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentIntent(contentIntent)
                    .setChannelId(CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
        } else {
            // Older versions ignore the channel id, so this builder needs no channel.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setChannelId(CHANNEL_ID)
                    .build();
        }

        // Replaces the builder's default timestamp with the fixed notificationWhen.
        notification.when = notificationWhen;
        return notification;
    }

    /**
     * Created in onCreate, so it is bound to the looper of the thread onCreate runs on. It holds
     * the service weakly, so queued messages do not keep a destroyed service reachable. what 1
     * restarts the load cycle and what 2 the account check.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<DownloadService> serviceRef = null;

        public MessageHandler(DownloadService service) {
            serviceRef = new WeakReference<DownloadService>(service);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first, then the switch acts on what; any other value is
            // ignored.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 1:
                    if (serviceRef.get() != null) {
                        serviceRef.get().startLoadTask();
                    }

                    break;
                case 2:
                    if (serviceRef.get() != null) {
                        serviceRef.get().startPollTask();
                    }

                    break;
            }
        }

    }

    /**
     * Passes all nulls so that enqueue takes its polling branch and runs pollProgress.
     */
    private static class LoadTask implements Runnable {

        private WeakReference<DownloadService> serviceRef = null;

        public LoadTask(DownloadService service) {
            serviceRef = new WeakReference<DownloadService>(service);
        }

        @Override
        public void run() {
            if (serviceRef.get() != null) {
                serviceRef.get().enqueue(null, null, null,null, null,null);
            }
        }

    }

    /**
     * Starts checkAccount at attempt 1, which allows up to two retries within the same run.
     */
    private static class PollTask implements Runnable {

        private WeakReference<DownloadService> serviceRef = null;

        public PollTask(DownloadService service) {
            serviceRef = new WeakReference<DownloadService>(service);
        }

        @Override
        public void run() {
            if (serviceRef.get() != null) {
                serviceRef.get().checkAccount(1);
            }
        }

    }

    /**
     * Returns the running instance itself, so callers use it directly rather than through
     * messages.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private SerialThreadPool loadExecutor = null;
    private SerialThreadPool pollExecutor = null;
    private MessageHandler handler = null;
    private LoadTask loadTask = null;
    private PollTask pollTask = null;
    private SerialThreadPool commandExecutor = null;
    /**
     * Bytes downloaded since the last consumed report, recomputed from zero on every poll.
     */
    private long newBytes = 0;
    /**
     * Per-key baseline of progress already reported. It is persisted to the downloaded_filesize
     * preferences after each consumed report.
     */
    private HashMap<String, Long> progressMap = null;
    /**
     * Maps a download URL to its expiry time. enqueueDownload and the cached-header resume
     * branches fill it, and it starts empty with each service instance.
     */
    private HashMap<String, Long> expireMap = null;
    private static ReentrantReadWriteLock rwLock;
    private QuotaCallback quotaCallback = null;
    /**
     * Holds only one callback; setting a new one replaces the old.
     */
    private TaskCallback taskCallback = null;
    /**
     * Holds only one listener; setting a new one replaces the old.
     */
    private StateListener stateListener = null;
    /**
     * Set by the first poll, so the seeding from Aria and preferences happens at most once per
     * service instance.
     */
    private boolean restored = false;

    /**
     * Starts QbSdk's X5 initialization with the application context; both callbacks only log.
     */
    private void initWebView() {
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.e(TAG, "onViewInitFinished(" + isX5Core + ")");
            }

            @Override
            public void onCoreInitFinished() {
                Log.e(TAG, "onCoreInitFinished()");
            }
        });
    }

    QbSdk.PreInitCallback webViewListener = new QbSdk.PreInitCallback() {
        @Override
        public void onViewInitFinished(boolean isX5Core) {
            ToastUtil.showToast(DownloadService.this, isX5Core ? "X5内核加载成功！" : "", Toast.LENGTH_LONG);
        }

        @Override
        public void onCoreInitFinished() {
            ToastUtil.showToast(DownloadService.this, "WebView内核初始化完成", Toast.LENGTH_LONG);
        }
    };

    /**
     * Doubles as the poll tick. Missing info, dirname or title sends the call to pollProgress
     * instead of creating a download. Being synchronized, it never creates a download and polls at
     * the same time on this service.
     */
    public synchronized void enqueue(ResourceInfo info, final String dirname,
                                     final String title,final String url,
                                     final String shareCode,
                                     final ArrayList<String> fileTypes) {
        if (info == null || TextUtils.isEmpty(dirname) || TextUtils.isEmpty(title)) {
            pollProgress();
            return;
        }

        enqueueDownload(info, dirname, title,url,shareCode,fileTypes);
    }

    // Reports the bytes downloaded since the last poll and adjusts the speed limit to the remaining traffic
    private void pollProgress() {
        // Seeds baselines only on the first poll, and only if nothing has been added yet. It takes
        // Aria's current progress for each incomplete task, then any saved value from
        // downloaded_filesize, which wins for the same key. Keys with a saved value are therefore
        // billed from that value onward.
        if (!restored && (progressMap == null || progressMap.size() == 0)) {
            progressMap = new HashMap<String, Long>();
            List<DownloadEntity> entities = Aria.download(this).getAllNotCompleteTask();
            if (entities != null) {
                for (int i = 0; i < entities.size(); i++) {
                    DownloadEntity entity = entities.get(i);
                    if (entity != null) {
                        try {
                            progressMap.put(entity.getKey(), entity.getCurrentProgress());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            final SharedPreferences progressPrefs =
                    getSharedPreferences("downloaded_filesize",
                            Context.MODE_PRIVATE);
            Map<String, ?> map = progressPrefs.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                try {
                    // Takes only Long values; any other type stored under a key is skipped.
                    if (entry.getValue() != null && entry.getValue() instanceof Long) {
                        progressMap.put(entry.getKey(), (Long) entry.getValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        restored = true;

        // Covers every task Aria lists. Completed tasks can appear, as the STATE_COMPLETE check
        // below shows, so their last bytes are still counted.
        List<DownloadEntity> entities = Aria.download(this).getTaskList();
        newBytes = 0;

        if (entities != null) {
            final SharedPreferences progressPrefs =
                    getSharedPreferences("downloaded_filesize", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = progressPrefs.edit();

            for (int i = 0; i < entities.size(); i++) {
                DownloadEntity entity = entities.get(i);
                if (entity != null) {
                    String key = entity.getKey();
                    long oldLength = 0;
                    long newLength = 0;

                    // A key without a baseline contributes nothing this round, and a negative
                    // delta is ignored. Example: a baseline of 1,000,000 and current progress of
                    // 1,300,000 add 300,000.
                    final boolean exists = progressMap.containsKey(key);
                    if (exists) {
                        oldLength = progressMap.get(key);
                        newLength = entity.getCurrentProgress();
                        newLength -= oldLength;
                    }

                    if (newLength >= 0) {
                        newBytes += newLength;
                    }
                }
            }

            // Fetches the quota with caching on, refreshing the stored package list on every poll
            // while a user is signed in.
            UserAccount user = ApiClient.getCurrentUser();
            long remainingQuota = 0;
            if (user != null) {
                remainingQuota = fetchRemainingQuota(user.getToken(), true);
            }

            // When no new bytes were counted, nothing changes, not even the speed limit.
            if (newBytes > 0) {
                if (user != null) {
                    if (remainingQuota > 0) {
                        // Lifts the cap before reporting; the reply can cap it again.
                        setSpeedLimit(0);
                        Response response = ApiClient.consumeTraffic(user.getToken(), newBytes);

                        boolean consumed = false;
                        try {
                            final String json = response.body().string();

                            JSONObject obj = new JSONObject(json);
                            // Codes 0, 10106 and 10109 count as consumed, and the last two also
                            // cap at 120. Any other code or an unreadable reply leaves consumed
                            // false. The baselines then stay put, and the same bytes are counted
                            // again next poll.
                            switch (obj.getInt("code")) {
                                case 0:
                                    consumed = true;
                                    break;
                                case 10106:
                                    consumed = true;
                                    setSpeedLimit(120);
                                    break;
                                case 10109:
                                    consumed = true;
                                    setSpeedLimit(120);

                                    break;
                                default:
                                    consumed = false;
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reported bytes become the new baseline; finished tasks are no longer tracked
                        if (consumed) {
                            // A task with no earlier baseline gets one here at its current
                            // progress, so bytes it fetched before this point are never counted.
                            for (int i = 0; i < entities.size(); i++) {
                                DownloadEntity entity = entities.get(i);
                                if (entity != null) {
                                    String key = entity.getKey();
                                    if (entity.getState() == IEntity.STATE_COMPLETE) {
                                        progressMap.remove(key);
                                        editor.remove(key);
                                    } else {
                                        progressMap.put(key, entity.getCurrentProgress());
                                        editor.putLong(key, entity.getCurrentProgress());
                                    }
                                }
                            }
                        }
                    } else {
                        // Bytes were downloaded but the summed quota is 0 or less. The speed is
                        // capped and an event reported, while the bytes are not reported and the
                        // baselines do not move.
                        setSpeedLimit(120);
                        ZhugeEventReporter.reportTrafficNotEnough(MyApplication.getInstance());
                    }
                } else {
                    // With no signed-in user, downloads continue at the capped speed and nothing
                    // is reported.
                    setSpeedLimit(120);
                }
            }

            // commit writes synchronously; when nothing was consumed, the editor holds no changes.
            editor.commit();
        }

        // Reposts what 1 after 5 seconds. Only a poll that reaches this line schedules the next
        // one.
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Calls keepAlive for the signed-in user, and code 10010 triggers an immediate retry while
     * attempts is 1 or 2. Trace from PollTask: attempt 1 gets 10010 and calls attempt 2, which
     * gets 10010 and calls attempt 3, which falls through and posts what 2. A run therefore makes
     * at most three requests and one repost. With no user or token, a failed response or a parse
     * error, it simply reposts.
     */
    private void checkAccount(int attempts) {
        UserAccount user = ApiClient.getCurrentUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getToken())) {
                Response response = ApiClient.keepAlive(user.getToken());
                if (response != null && response.isSuccessful()) {
                    try {
                        final String json = response.body().string();
                        JSONObject obj = new JSONObject(json);
                        if (obj.has("code")) {
                            switch (obj.getInt("code")) {
                                case 0:
                                    break;
                                case 10010:
                                    if (attempts > 0 && attempts < 3) {
                                        // the last retry schedules the next check, once
                                        checkAccount(attempts + 1);
                                        return;
                                    }

                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Waits ten minutes (10 × 60 × 1000 ms) before MessageHandler submits PollTask again.
        handler.sendEmptyMessageDelayed(2, 10 * 60 * 1000);
    }

    /**
     * Sums quantity minus usedQuantity over every package in data.packages. Packages (1000, 400)
     * and (500, 500) give 600, and an overdrawn package can make the sum negative. Returns 0 for
     * an empty token, a null response, a nonzero code, empty data or any parse error.
     */
    private long fetchRemainingQuota(String token, boolean cached) {
        if (!TextUtils.isEmpty(token)) {
            Response response = ApiClient.getTraffic(token);
            if (response != null) {
                try {
                    final String json = response.body().string();
                    JSONObject obj = new JSONObject(json);
                    int code = obj.getInt("code");
                    // getString also returns a nested object as text, so data can be either a JSON
                    // string or an object and is parsed again below.
                    String data = obj.getString("data");
                    if (code == 0 && !TextUtils.isEmpty(data)) {
                        JSONObject dataObj = new JSONObject(data);
                        JSONArray packagesArray = dataObj.getJSONArray("packages");
                        ArrayList<TrafficPackage> packages = new ArrayList<TrafficPackage>();
                        long remainingBytes = 0;
                        if (packagesArray != null) {
                            for (int i = 0; i < packagesArray.length(); i++) {
                                JSONObject packageObj = packagesArray.getJSONObject(i);
                                if (packageObj != null) {
                                    long totalQuantity = packageObj.getLong("quantity");
                                    long usedQuantity = packageObj.getLong("usedQuantity");
                                    // expire is carried into each TrafficPackage but does not
                                    // affect the sum.
                                    long expire = packageObj.getLong("expire");
                                    remainingBytes += totalQuantity - usedQuantity;
                                    packages.add(new TrafficPackage(totalQuantity, usedQuantity, expire));
                                }
                            }

                            // With cached true, the list is stored through
                            // ApiClient.setTrafficPackages, even when it is empty.
                            if (cached) {
                                ApiClient.setTrafficPackages(packages);
                            }
                        }

                        return remainingBytes;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    private static class QuotaCallback implements ApiClient.ResponseCallback {

        private WeakReference<DownloadService> service = null;

        public QuotaCallback(DownloadService service) {
            this.service = new WeakReference<DownloadService>(service);
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                final String json = response.body().string();
                JSONObject obj = new JSONObject(json);
                switch (obj.getInt("code")) {
                    case 10106:
                        if (service.get() != null) {
                            service.get().setSpeedLimit(120);
                        }

                        break;
                    case 10109:
                        if (service.get() != null) {
                            service.get().setSpeedLimit(120);
                        }

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {

        }

    }

    /**
     * One-shot command object. A with method sets the command and its argument and returns this
     * for chaining, and run dispatches to the matching private service method. A task built
     * without a with call has command 0 and does nothing; so does one whose service has been
     * collected.
     */
    private static class CommandTask implements Runnable {

        private static final int COMMAND_RESUME = 1;
        private static final int COMMAND_RESTORE = 2;
        private static final int COMMAND_STOP = 3;
        private static final int COMMAND_CANCEL = 4;
        private static final int COMMAND_REMOVE = 5;
        private static final int COMMAND_DELETE = 6;
        private static final int COMMAND_DELETE_RECORD = 7;
        private static final int COMMAND_CANCEL_LIST = 8;
        private static final int COMMAND_REMOVE_LIST = 9;
        private static final int COMMAND_DELETE_LIST = 16;
        private static final int COMMAND_DELETE_LIST_FILES = 17;
        private static final int COMMAND_RESUME_ALL = 18;
        private static final int COMMAND_RESTORE_ALL = 19;
        private static final int COMMAND_STOP_ALL = 20;

        private WeakReference<DownloadService> serviceRef = null;
        private int command = 0;
        private String arg = null;
        private ArrayList<String> listArg = null;

        public CommandTask(DownloadService service) {
            serviceRef = new WeakReference<DownloadService>(service);
        }

        @Override
        public void run() {
            if (serviceRef.get() != null) {
                // Each case catches its own exception, so a failed command is only logged.
                switch (command) {
                    case COMMAND_RESUME:
                        try {
                            serviceRef.get().resumeTaskInternal(arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_RESUME_ALL:
                        try {
                            serviceRef.get().resumeAllInternal();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_RESTORE:
                        try {
                            serviceRef.get().restoreTaskInternal(arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_RESTORE_ALL:
                        try {
                            serviceRef.get().restoreAllInternal();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_STOP:
                        try {
                            serviceRef.get().pauseTask(arg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_STOP_ALL:
                        try {
                            serviceRef.get().stopAllInternal();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // CANCEL and REMOVE, and their list forms, both reach the delete methods and
                    // differ only in the trashFile flag.
                    case COMMAND_CANCEL:
                        try {
                            serviceRef.get().deleteTask(arg, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_CANCEL_LIST:
                        try {
                            serviceRef.get().deleteTasks(listArg, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_REMOVE:
                        try {
                            serviceRef.get().deleteTask(arg, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_REMOVE_LIST:
                        try {
                            serviceRef.get().deleteTasks(listArg, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // DELETE and DELETE_RECORD both reach removeTaskFiles, with true and false
                    // respectively.
                    case COMMAND_DELETE:
                        try {
                            serviceRef.get().removeTaskFiles(arg, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_DELETE_RECORD:
                        try {
                            serviceRef.get().removeTaskFiles(arg, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_DELETE_LIST:
                        try {
                            serviceRef.get().removeTasksFiles(listArg, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case COMMAND_DELETE_LIST_FILES:
                        try {
                            serviceRef.get().removeTasksFiles(listArg, false);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        }

        /**
         * Single-URL commands fill arg and list commands fill listArg. The all-task commands leave
         * both null.
         */
        public CommandTask withResume(String url) {
            command = COMMAND_RESUME;
            arg = url;
            return this;
        }

        public CommandTask withRestore(String url) {
            command = COMMAND_RESTORE;
            arg = url;
            return this;
        }

        public CommandTask withPause(String url) {
            command = COMMAND_STOP;
            arg = url;
            return this;
        }

        public CommandTask withCancel(String url) {
            command = COMMAND_CANCEL;
            arg = url;
            return this;
        }

        public CommandTask withRemove(String url) {
            command = COMMAND_REMOVE;
            arg = url;
            return this;
        }

        public CommandTask withDelete(String url) {
            command = COMMAND_DELETE;
            arg = url;
            return this;
        }

        public CommandTask withDeleteRecord(String url) {
            command = COMMAND_DELETE_RECORD;
            arg = url;
            return this;
        }

        public CommandTask withCancelList(ArrayList<String> urls) {
            command = COMMAND_CANCEL_LIST;
            listArg = urls;
            return this;
        }

        public CommandTask withRemoveList(ArrayList<String> urls) {
            command = COMMAND_REMOVE_LIST;
            listArg = urls;
            return this;
        }

        public CommandTask withDeleteList(ArrayList<String> urls) {
            command = COMMAND_DELETE_LIST;
            listArg = urls;
            return this;
        }

        public CommandTask withDeleteListFiles(ArrayList<String> urls) {
            command = COMMAND_DELETE_LIST_FILES;
            listArg = urls;
            return this;
        }

        public CommandTask withResumeAll() {
            command = COMMAND_RESUME_ALL;
            return this;
        }

        public CommandTask withRestoreAll() {
            command = COMMAND_RESTORE_ALL;
            return this;
        }

        public CommandTask withStopAll() {
            command = COMMAND_STOP_ALL;
            return this;
        }

    }

    /**
     * Never returns null: an Aria failure or a null result gives a new empty list.
     */
    public List<DownloadEntity> getDownloadingTasks() {
        List<DownloadEntity> entities = null;
        try {
            entities = Aria.download(this).getAllNotCompleteTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entities == null ? new ArrayList<DownloadEntity>() : entities;
    }

    /**
     * Uses the same empty-list fallback for completed tasks.
     */
    public List<DownloadEntity> getCompletedTasks() {
        List<DownloadEntity> entities = null;
        try {
            entities = Aria.download(this).getAllCompleteTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entities == null ? new ArrayList<DownloadEntity>() : entities;
    }

    /**
     * Replaces any earlier callback. Null stops forwarding, since every notify method checks the
     * callback before using it.
     */
    public void setTaskCallback(TaskCallback callback) {
        this.taskCallback = callback;
    }

    /**
     * Receives Aria events through the notify methods. notifyPre maps to onPreTask and
     * notifyTaskPre to onTaskPending, the other notify methods map by name, and refreshTasks maps
     * to onTasksRefreshed.
     */
    public interface TaskCallback {

        void onPreTask(DownloadTask task);

        void onTasksRefreshed(List<DownloadEntity> tasks);

        void onTaskPending(DownloadTask task);

        void onTaskStarted(DownloadTask task);

        void onTaskResumed(DownloadTask task);

        void onTaskRunning(DownloadTask task);

        void onTaskStopped(DownloadTask task);

        void onTaskCancelled(DownloadTask task);

        void onTaskFailed(DownloadTask task);

        void onTaskCompleted(DownloadTask task);

    }

    /**
     * Brackets each command run on commandExecutor. Resume commands open with onLoadStart, restore
     * commands with onLoadEnd, pause and stop with onPauseStart, and delete and remove with
     * onRemoveStart. Each closes with onRestoreEnd unless an exception escapes first.
     */
    public interface StateListener {

        void onLoadStart();

        void onLoadEnd();

        void onPauseStart();

        void onRemoveStart();

        void onRestoreEnd();

    }

    /**
     * Replaces any earlier listener; null turns the hooks off.
     */
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

}
