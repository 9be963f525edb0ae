package com.pellavo.mobile;

import android.content.Context;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.InputLinkActivity;
import com.pellavo.mobile.activity.SelectActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A share link pasted into InputLinkActivity, its files listed, selected and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    private AppDriver driver;

    @Before
    public void pasteMode() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("parse_type", Context.MODE_PRIVATE)
                .edit().putBoolean("online_parse", false).commit();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        driver = new AppDriver();
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() instanceof TextView) {
            return ((TextView) toast.getView()).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pastedLinkListsSelectsAndDownloads() throws Exception {
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1demo"));
        InputLinkActivity input = driver.find(InputLinkActivity.class);
        assertNotNull(input);
        // the share needs its code: the server asks, the screen shows the field
        assertEquals("请输入提取码", lastToast());
        ((TextView) input.findViewById(R.id.input_share_code_edit)).setText("ab12");
        input.findViewById(R.id.high_speed_download_btn).performClick();
        driver.settle();
        SelectActivity select = driver.find(SelectActivity.class);
        assertNotNull(select);
        long before = StubServer.traffic(ApiClient.getCurrentUser().getToken());
        select.findViewById(R.id.select_all_tv).performClick();
        select.findViewById(R.id.select_download_btn).performClick();
        driver.settle();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File notes = new File(dir, "notes.txt");
        for (int i = 0; i < 100 && !notes.exists(); i++) {
            driver.settle(100);
        }
        File guide = new File(dir, "guide.md");
        for (int i = 0; i < 100 && !guide.exists(); i++) {
            driver.settle(100);
        }
        byte[] notesBytes = Files.readAllBytes(new File("stubs/shares/1demo/notes.txt").toPath());
        byte[] guideBytes = Files.readAllBytes(new File("stubs/shares/1demo/docs/guide.md").toPath());
        assertArrayEquals(notesBytes, Files.readAllBytes(notes.toPath()));
        assertArrayEquals(guideBytes, Files.readAllBytes(guide.toPath()));
        // the service reports what was downloaded, and the server charges it
        long expected = before - notesBytes.length - guideBytes.length;
        String token = ApiClient.getCurrentUser().getToken();
        for (int i = 0; i < 60 && StubServer.traffic(token) != expected; i++) {
            driver.settle(200);
        }
        assertEquals(expected, StubServer.traffic(token));
    }
}
