/*
 * End-to-end Robolectric tests of the download path against StubServer. A share link starts the
 * app in InputLinkActivity, the share code is supplied, and SelectActivity lists the share's
 * files. The selected files download into the public Downloads folder, and the user's traffic is
 * charged on the server. A second part of the main test uses the downloaded tab to open the file
 * and then delete it through two dialogs. The tests poll with driver.settle because downloading,
 * reporting and deleting all finish asynchronously.
 */
package com.pellavo.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.os.Environment;
import android.widget.TextView;

import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.InputLinkActivity;
import com.pellavo.mobile.activity.SelectActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.mobile.widget.dialog.DeleteRemindDialog;
import com.pellavo.mobile.widget.dialog.FileOperateDialog;
import com.pellavo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static com.pellavo.mobile.support.AppDriver.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A share link pasted into InputLinkActivity, its files listed, selected and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    private AppDriver driver;

    @Before
    public void pasteMode() throws Exception {
        // The preference is committed before AppDriver starts the app, so the app sees
        // online_parse as false from its first read.
        RuntimeEnvironment.getApplication().getSharedPreferences("parse_type", Context.MODE_PRIVATE)
                .edit().putBoolean("online_parse", false).commit();
        driver = new AppDriver();
    }


    @Test
    public void pastedLinkListsSelectsAndDownloads() throws Exception {
        // The link carries no share code, so the server asks for one and the screen shows the code
        // field.
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1demo"));
        InputLinkActivity input = driver.find(InputLinkActivity.class);
        assertNotNull(input);
        // the share needs its code: the server asks, the screen shows the field
        assertEquals("请输入提取码", lastToast());
        ((TextView) input.findViewById(R.id.input_share_code_edit)).setText("ab12");
        // After the code is typed, the download button triggers parsing, and settle lets that
        // finish before SelectActivity is looked up.
        AppDriver.tap(input.findViewById(R.id.high_speed_download_btn));
        driver.settle();
        SelectActivity select = driver.find(SelectActivity.class);
        assertNotNull(select);
        // The traffic is read before anything downloads, so the later charge can be measured as a
        // difference.
        long before = StubServer.traffic(ApiClient.getCurrentUser().getToken());
        AppDriver.tap(select.findViewById(R.id.select_all_tv));
        // guide.md is picked off again: two tasks created at once race inside Aria, which can start
        // the second from its own records, without the link's headers, before the app's start of it
        android.support.v7.widget.RecyclerView files = select.findViewById(R.id.select_recyclerview);
        // Only rows currently attached are scanned, so guide.md must be visible on screen to be
        // unpicked.
        for (int i = 0; i < files.getChildCount(); i++) {
            TextView name = files.getChildAt(i).findViewById(R.id.file_name_tv);
            if ("guide.md".contentEquals(name.getText())) {
                AppDriver.tap(name);
            }
        }
        // With one file unpicked, the select-all toggle shows 全选 again.
        assertEquals("全选", ((TextView) select.findViewById(R.id.select_all_tv)).getText().toString());
        AppDriver.tap(select.findViewById(R.id.select_download_btn));
        driver.settle();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File notes = new File(dir, "notes.txt");
        // The test polls for up to 100 rounds of settle(100) until the file appears.
        for (int i = 0; i < 100 && !notes.exists(); i++) {
            driver.settle(100);
        }
        // The downloaded file must match the stub's source file byte for byte.
        byte[] notesBytes = Files.readAllBytes(new File("stubs/shares/1demo/notes.txt").toPath());
        assertArrayEquals(notesBytes, Files.readAllBytes(notes.toPath()));
        // The unpicked file must not have been downloaded.
        assertFalse(new File(dir, "guide.md").exists());
        // the service reports what was downloaded, and the server charges it
        long expected = before - notesBytes.length;
        // The server charges per byte downloaded: for example, before 1,000,000 with a 2,048 byte
        // notes.txt gives an expected 997,952.
        String token = ApiClient.getCurrentUser().getToken();
        // The charge is reported asynchronously, so the test polls up to 60 times before the final
        // check.
        for (int i = 0; i < 60 && StubServer.traffic(token) != expected; i++) {
            driver.settle(200);
        }
        assertEquals(expected, StubServer.traffic(token));
    
        // the downloaded tab lists it; a row opens the file dialog: open, share, delete
        EnfiActivity main = driver.find(EnfiActivity.class);
        AppDriver.tap(main.findViewById(R.id.tools_downloaded_layout));
        driver.settle(300);
        android.support.v7.widget.RecyclerView done = main.findViewById(R.id.downloaded_recyclerview);
        assertTrue(names(done).contains("notes.txt"));
        // Scrolling first makes sure findViewHolderForAdapterPosition returns a holder, since it
        // gives null for rows that are not laid out.
        done.scrollToPosition(names(done).indexOf("notes.txt"));
        driver.settle(200);
        View row = done.findViewHolderForAdapterPosition(names(done).indexOf("notes.txt"))
                .itemView.findViewById(R.id.downloaded_item_layout);
        AppDriver.tap(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FileOperateDialog);
        AppDriver.tap(dialog.findViewById(R.id.file_open_layout));
        // Opening the file starts a VIEW intent whose type must be text/plain for a .txt file.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The row is tapped again to reopen the file dialog, this time to delete.
        AppDriver.tap(row);
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.file_delete_layout));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof DeleteRemindDialog);
        // Confirming the delete removes the file asynchronously, so the test polls until it is
        // gone.
        AppDriver.tap(confirm.findViewById(R.id.delete_ok_tv));
        for (int i = 0; i < 30 && notes.exists(); i++) {
            driver.settle(100);
        }
        assertFalse(notes.exists());
        // names reads the adapter's items rather than its views, so removal is checked even for
        // rows that are not shown.
        assertFalse(names(done).contains("notes.txt"));
    }

    /**
     * Casts the adapter to CompletedAdapter and collects each DownloadEntity's file name in
     * adapter order, so indexOf gives the adapter position.
     */
    private static java.util.List<String> names(android.support.v7.widget.RecyclerView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.arialyy.aria.core.download.DownloadEntity entity
                : ((com.pellavo.mobile.widget.multiselect.CompletedAdapter) list.getAdapter()).getItems()) {
            names.add(entity.getFileName());
        }
        return names;
    }

    @Test
    public void wrongShareCodeAsksForTheCodeAndAnEmptyLinkCannotStart() throws Exception {
        // A wrong share code in the link still leads to the code prompt and the visible code
        // field. No SelectActivity is opened.
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1demo&sharecode=zz99"));
        InputLinkActivity input = driver.find(InputLinkActivity.class);
        assertEquals("请输入提取码", lastToast());
        assertEquals(View.VISIBLE, input.findViewById(R.id.input_share_code_layout).getVisibility());
        assertEquals(null, driver.find(SelectActivity.class));
        ((TextView) input.findViewById(R.id.input_link_edit)).setText("");
        // With the link field cleared, the download button is disabled.
        assertFalse(input.findViewById(R.id.high_speed_download_btn).isEnabled());
    }
}
