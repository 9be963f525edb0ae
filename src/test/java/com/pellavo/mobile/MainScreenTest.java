/*
 * Starts the app from the launcher with a share deep link and checks the main screen once its
 * temporary log-in has returned. It covers the tab labels, the traffic the stub server grants, the
 * welcome dialog, the share reaching the parse screen, clipboard text being parsed into a share,
 * and each account-tab button starting its screen. Every test uses a fresh AppDriver and reads
 * started activities through Robolectric shadows.
 */
package com.pellavo.mobile;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.ExchangeActivity;
import com.pellavo.mobile.activity.FormalLogInInterfaceActivity;
import com.pellavo.mobile.activity.SettingsActivity;
import com.pellavo.mobile.wxapi.WXPayEntryActivity;
import com.pellavo.mobile.activity.WebParseFileListActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.mobile.widget.dialog.WelfareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the launcher opens it: temporary log-in, the four tabs, the account, the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String LINK = "enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1abc&sharecode=x1y2";

    @Test
    public void startShowsTabsAndTheAccountTheServerHolds() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        EnfiActivity main = driver.find(EnfiActivity.class);
        assertNotNull(main);
        List<String> texts = AppDriver.texts(main);
        // The labels are searched among all texts on the screen, not in particular views. The
        // whole list is the failure message, so a failure shows what was there.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("资源搜索", "下载中", "已完成", "我的")));
        // a new temporary account gets 1 GiB from the server, shown on the downloading tab
        assertTrue(texts.toString(), texts.contains("1.0G"));
        // the first temporary log-in returns the welcome traffic to the main screen
        boolean welcomed = false;
        // Every dialog shown so far is scanned, so the welcome dialog counts even if others were
        // shown after it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            welcomed |= dialog instanceof WelfareDialog;
        }
        assertTrue(welcomed);
        // the share link of the launch reaches the parse screen once the log-in is back
        WebParseFileListActivity parse = driver.find(WebParseFileListActivity.class);
        // The share from the launch link arrives as extras on the parse screen's own intent.
        assertEquals("https://pan.baidu.com/s/1abc", parse.getIntent().getStringExtra("SHARE_URL"));
        assertEquals("x1y2", parse.getIntent().getStringExtra("SHARE_CODE"));
    }

    @Test
    public void copiedShareTextOpensTheParseScreen() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        EnfiActivity main = driver.find(EnfiActivity.class);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // This drops the activities started during launch, the parse screen among them, so the
        // next reads see only what a clipboard change starts.
        shadowOf(main).clearNextStartedActivities();

        clipboard.setPrimaryClip(ClipData.newPlainText("share", "看看这个 没有链接"));
        // The check comes straight after setting the clip, with no settle, so the main screen must
        // react to the clip change synchronously.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Link and code are separated by non-breaking spaces (U+00A0). The parse must still cut
        // out the bare address and the four-character code from the surrounding text.
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "链接:https://pan.baidu.com/s/1xyz\u00a0提取码:ab12\u00a0复制这段内容"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebParseFileListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://pan.baidu.com/s/1xyz", next.getStringExtra("SHARE_URL"));
        assertEquals("ab12", next.getStringExtra("SHARE_CODE"));
    }

    @Test
    public void accountTabButtonsOpenTheirScreens() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        EnfiActivity main = driver.find(EnfiActivity.class);
        shadowOf(main).clearNextStartedActivities();
        AppDriver.tap(main.findViewById(R.id.tools_account_layout));
        // Index 3 is the fourth and last page of the pager, the account tab.
        assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.enfi_fragment_viewpager)).getCurrentItem());

        // buttons and screens are parallel arrays: the button at index i must start the screen at
        // index i.
        int[] buttons = {R.id.settings_layout, R.id.exchange_btn, R.id.charge_btn, R.id.login_layout};
        Class<?>[] screens = {SettingsActivity.class, ExchangeActivity.class, WXPayEntryActivity.class,
                FormalLogInInterfaceActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            AppDriver.tap(main.findViewById(buttons[i]));
            // getNextStartedActivity consumes one entry per call, so a button that started two
            // activities would make the following button's check read the wrong one.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
