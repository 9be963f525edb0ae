package com.pellavo.mobile;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.SelectActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The downloading tab: a running download is paused and resumed from its row, and ends whole. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManageTest {

    @Test
    public void pauseAndResumeFromTheDownloadingTab() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("parse_type", Context.MODE_PRIVATE)
                .edit().putBoolean("online_parse", false).commit();
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1big"));
        SelectActivity select = driver.find(SelectActivity.class);
        select.findViewById(R.id.select_all_tv).performClick();
        select.findViewById(R.id.select_download_btn).performClick();
        driver.settle(300);

        EnfiActivity main = driver.find(EnfiActivity.class);
        RecyclerView list = main.findViewById(R.id.downloading_recyclerview);
        View row = null;
        for (int i = 0; i < 50 && row == null; i++) {
            driver.settle(100);
            row = list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.downloading_item_layout) : null;
        }
        List<DownloadEntity> tasks = Aria.download(this).getAllNotCompleteTask();
        assertEquals(1, tasks.size());
        final String url = tasks.get(0).getUrl();
        for (int i = 0; i < 50 && Aria.download(this).getFirstDownloadEntity(url).getState() != 4; i++) {
            driver.settle(100);
        }
        // the service's foreground notification counts the running download
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = null;
        for (int i = 0; i < 30 && !"1个文件下载中".equals(shown); i++) {
            driver.settle(100);
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf(notifications).getAllNotifications()) {
                shown = String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        assertEquals("1个文件下载中", shown);
        row.performClick(); // running: the row's action pauses it
        for (int i = 0; i < 50 && Aria.download(this).getFirstDownloadEntity(url).getState() != 2; i++) {
            driver.settle(100);
        }
        DownloadEntity paused = Aria.download(this).getFirstDownloadEntity(url);
        assertEquals(2, paused.getState());
        assertTrue(paused.getCurrentProgress() < paused.getFileSize());

        list.getChildAt(0).findViewById(R.id.downloading_item_layout).performClick(); // stopped: resumes it
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "movie.mp4");
        for (int i = 0; i < 100 && Aria.download(this).getFirstDownloadEntity(url).getState() != 1; i++) {
            driver.settle(100);
        }
        assertArrayEquals(Files.readAllBytes(new File("stubs/shares/1big/movie.mp4").toPath()), Files.readAllBytes(movie.toPath()));
    }

    @Test
    public void expiredLinksAreRefreshedWhenAPausedDownloadResumes() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("parse_type", Context.MODE_PRIVATE)
                .edit().putBoolean("online_parse", false).commit();
        AppDriver driver = new AppDriver();
        StubServer.linkTtlForTests(2);
        try {
            driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1big"));
            SelectActivity select = driver.find(SelectActivity.class);
            select.findViewById(R.id.select_all_tv).performClick();
            select.findViewById(R.id.select_download_btn).performClick();
            driver.settle(300);
            EnfiActivity main = driver.find(EnfiActivity.class);
            RecyclerView list = main.findViewById(R.id.downloading_recyclerview);
            String url = null;
            for (int i = 0; i < 50 && (url == null || Aria.download(this).getFirstDownloadEntity(url).getState() != 4); i++) {
                driver.settle(100);
                List<DownloadEntity> tasks = Aria.download(this).getAllNotCompleteTask();
                url = tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).getUrl();
            }
            list.getChildAt(0).findViewById(R.id.downloading_item_layout).performClick();
            for (int i = 0; i < 50 && Aria.download(this).getFirstDownloadEntity(url).getState() != 2; i++) {
                driver.settle(100);
            }
            AppDriver.sleep(2500); // the link and the app's cached headers expire
            int parses = StubServer.parses();
            list.getChildAt(0).findViewById(R.id.downloading_item_layout).performClick();
            File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "movie.mp4");
            for (int i = 0; i < 100 && !(movie.exists() && movie.length() == 3 * 1024 * 1024); i++) {
                driver.settle(100);
            }
            assertEquals(parses + 1, StubServer.parses());
            assertArrayEquals(Files.readAllBytes(new File("stubs/shares/1big/movie.mp4").toPath()), Files.readAllBytes(movie.toPath()));
        } finally {
            StubServer.linkTtlForTests(0);
        }
    }
}
