/*
 * Robolectric tests of the downloading tab against StubServer, each starting a download of the
 * single file in the 1big share. startBigDownload waits until Aria's entity for that download is
 * in state 4 and its row is shown, keeping the url and the list for later calls. state() and
 * tapRowUntil then read and change that same entity through the row. Covered here are the service
 * notification, pause and resume, links refreshed on resume, and batch delete from multi-select.
 */
package com.pellavo.mobile;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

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
    private AppDriver driver;
    private RecyclerView list;
    private String url;

    /** Pastes the 1big share, downloads its file and waits until it runs; the row list is kept. */
    private void startBigDownload() throws Exception {
        // The preference is committed before the app starts, so the link is handled without online
        // parsing.
        RuntimeEnvironment.getApplication().getSharedPreferences("parse_type", Context.MODE_PRIVATE)
                .edit().putBoolean("online_parse", false).commit();
        driver = new AppDriver();
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1big"));
        SelectActivity select = driver.find(SelectActivity.class);
        // the share's one file, picked by a tap on its name
        AppDriver.tap(((RecyclerView) select.findViewById(R.id.select_recyclerview)).getChildAt(0).findViewById(R.id.file_name_tv));
        AppDriver.tap(select.findViewById(R.id.select_download_btn));
        driver.settle(300);
        list = driver.find(EnfiActivity.class).findViewById(R.id.downloading_recyclerview);
        url = null;
        // state() is reached only when url is non-null, because the condition short-circuits. The
        // test waits up to 50 rounds for the url, state 4 and a visible row.
        for (int i = 0; i < 50 && (url == null || state() != 4 || list.getChildCount() == 0); i++) {
            driver.settle(100);
            List<DownloadEntity> tasks = Aria.download(this).getAllNotCompleteTask();
            // The last unfinished task in Aria's list is taken as this test's download.
            url = tasks == null || tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).getUrl();
        }
    }

    private int state() {
        // The state is read fresh from Aria on each call, so the polling loops see changes as they
        // happen.
        return Aria.download(this).getFirstDownloadEntity(url).getState();
    }

    /** Taps the download's row (its action follows the state) and waits for the wanted state. */
    private void tapRowUntil(int wanted) {
        // There is always one row, so the first child is the download's row. The tap's effect
        // depends on the current state, and the test then polls up to 100 rounds for the wanted
        // state.
        AppDriver.tap(list.getChildAt(0).findViewById(R.id.downloading_item_layout));
        for (int i = 0; i < 100 && state() != wanted; i++) {
            driver.settle(100);
        }
    }

    private static File movie() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "movie.mp4");
    }

    private static byte[] shared() throws Exception {
        return Files.readAllBytes(new File("stubs/shares/1big/movie.mp4").toPath());
    }

    @Test
    public void pauseAndResumeFromTheDownloadingTab() throws Exception {
        startBigDownload();
        // the service's foreground notification counts the running download
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = null;
        // Each round keeps the text of the last notification it finds, for up to 30 rounds, until
        // it reads 1个文件下载中.
        for (int i = 0; i < 30 && !"1个文件下载中".equals(shown); i++) {
            driver.settle(100);
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf(notifications).getAllNotifications()) {
                shown = String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        assertEquals("1个文件下载中", shown);
        tapRowUntil(2); // running: the row's action pauses it
        DownloadEntity paused = Aria.download(this).getFirstDownloadEntity(url);
        assertEquals(2, paused.getState());
        // Progress below the file size shows the pause stopped the download partway through.
        assertTrue(paused.getCurrentProgress() < paused.getFileSize());

        tapRowUntil(1); // stopped: the row's action resumes it, with byte ranges
        // After resuming, the finished file must equal the source exactly, so the resumed byte
        // ranges joined correctly.
        assertArrayEquals(shared(), Files.readAllBytes(movie().toPath()));
    }

    @Test
    public void expiredLinksAreRefreshedWhenAPausedDownloadResumes() throws Exception {
        StubServer.startOnce();
        // The stub's link lifetime is shortened so it can run out during the pause below.
        StubServer.linkTtlForTests(2);
        try {
            startBigDownload();
            tapRowUntil(2);
            AppDriver.sleep(2500); // the link and the app's cached headers expire
            // The parse count is taken before resuming; exactly one more afterwards means the
            // resume fetched a fresh link once.
            int parses = StubServer.parses();
            AppDriver.tap(list.getChildAt(0).findViewById(R.id.downloading_item_layout));
            // Completion is judged by the file existing with the full source length.
            for (int i = 0; i < 100 && !(movie().exists() && movie().length() == shared().length); i++) {
                driver.settle(100);
            }
            assertEquals(parses + 1, StubServer.parses());
            assertArrayEquals(shared(), Files.readAllBytes(movie().toPath()));
        } finally {
            // The lifetime is set back to 0 even when the test fails, so later tests get links
            // that do not expire.
            StubServer.linkTtlForTests(0);
        }
    }

    @Test
    public void batchSelectAndDeleteFromTheDownloadingTab() throws Exception {
        startBigDownload();
        // The multi-select bar and the select-all control live in the list's parent page.
        android.view.View page = (android.view.View) list.getParent();
        // A long press on the row opens multi-select mode, which makes the bar visible.
        AppDriver.longPress(list.getChildAt(0).findViewById(R.id.downloading_item_layout));
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.downloaded_multi_select_layout).getVisibility());
        AppDriver.tap(page.findViewById(R.id.select_all_layout));
        AppDriver.tap(page.findViewById(R.id.downloaded_multi_select_layout).findViewById(R.id.delete_layout));
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof com.pellavo.mobile.widget.dialog.DeleteRemindDialog);
        AppDriver.tap(confirm.findViewById(R.id.delete_ok_tv));
        // Deleting removes Aria's entity asynchronously, so the test polls until
        // getFirstDownloadEntity returns null.
        for (int i = 0; i < 50 && Aria.download(this).getFirstDownloadEntity(url) != null; i++) {
            driver.settle(100);
        }
        assertEquals(null, Aria.download(this).getFirstDownloadEntity(url));
        // After the delete, the multi-select bar is hidden again.
        assertEquals(android.view.View.GONE, page.findViewById(R.id.downloaded_multi_select_layout).getVisibility());
    }
}
