/*
 * Stores DownloadingTask rows in greenDAO, with one row per file name, and turns a stored row back
 * into cached download headers. saveTask runs up to three independent steps in order: replace a
 * task, delete a task by name, load a task by name. The first two steps run under the write lock
 * and the load runs under the read lock, and loadCachedUrlInfo reaches the database through
 * saveTask by passing only a load name.
 */
package com.pellavo.mobile.download;

import android.text.TextUtils;

import com.pellavo.mobile.greendao.DaoManager;
import com.pellavo.mobile.greendao.DownloadingTask;
import com.pellavo.mobile.greendao.DownloadingTaskDao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class DownloadingTaskStore {

    /**
     * Shared by all callers in the process; a write excludes other writes and every read.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static DownloadingTask saveTask(DownloadingTask downloadingTask, String loadTaskFileName, String deleteTaskFileName) {
        lock.writeLock().lock();


        if(downloadingTask != null) {
            String fileName = downloadingTask.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                try {
                    // Deleting any row with the same file name before the insert keeps at most one
                    // row per name; a task with no file name is inserted without this check.
                    DownloadingTask oldTask = DaoManager.getSession().queryBuilder(DownloadingTask.class).where(DownloadingTaskDao.Properties.FileName.eq(fileName)).unique();
                    if(oldTask != null) {
                        DaoManager.getSession().delete(oldTask);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            try {
                DaoManager.getSession().insert(downloadingTask);
            }catch(Exception e){
                e.printStackTrace();
            }
            // detachAll clears greenDAO's cached entities so that later queries read the database
            // instead of a stale instance.
            DaoManager.getSession().getDownloadingTaskDao().detachAll();
        }

        if(!TextUtils.isEmpty(deleteTaskFileName)){
            try{
                DownloadingTask taskToDelete = DaoManager.getSession().queryBuilder(DownloadingTask.class).where(DownloadingTaskDao.Properties.FileName.eq(deleteTaskFileName)).unique();
                DaoManager.getSession().delete(taskToDelete);
            }catch(Exception e){
                e.printStackTrace();
            }
            DaoManager.getSession().getDownloadingTaskDao().detachAll();
        }



        lock.writeLock().unlock();

        lock.readLock().lock();
        DownloadingTask task = null;
        // With no load name the method returns null, as after a plain save or delete.
        if(!TextUtils.isEmpty(loadTaskFileName)){
            try{
                task = DaoManager.getSession().queryBuilder(DownloadingTask.class).where(DownloadingTaskDao.Properties.FileName.eq(loadTaskFileName)).unique();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        lock.readLock().unlock();
        return task;
    }

    public static CachedUrlInfo loadCachedUrlInfo(String filename) {
        CachedUrlInfo cachedUrlInfo = new CachedUrlInfo();
        HashMap<String, String> headerHashMap = new HashMap<String, String>();

        try{
            if(!TextUtils.isEmpty(filename)){
                DownloadingTask task = saveTask(null, filename,null);

                cachedUrlInfo.setTask(task);
                if(task != null){
                    // If the task's headers are not valid JSON, control ends in the outer catch
                    // and only the task is set.
                    JSONObject headerJo = new JSONObject(task.getHeaders());
                    if(headerJo.length() > 0) {
                        long expiredTime = 0;
                        try {
                            // stored in seconds
                            expiredTime = Long.parseLong(headerJo.getString("expiredTime")) * 1000;
                            long now = System.currentTimeMillis();
                            // Example: a stored value of "90" becomes 90000 ms; because that is
                            // not after the current time, the task is returned without headers or
                            // expiry.
                            if(expiredTime <= now){
                                return cachedUrlInfo;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return cachedUrlInfo;
                        }

                        Iterator<String> keys = headerJo.keys();
                        while(keys.hasNext()){
                            String key = keys.next();
                            String value = headerJo.getString(key);
                            headerHashMap.put(key, value);
                        }


                        cachedUrlInfo.setExpiredTime(expiredTime);
                        cachedUrlInfo.setHeaders(headerHashMap);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return cachedUrlInfo;
    }
}
