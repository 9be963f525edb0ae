/*
 * Checks where the start activity DaLiPanStartActivity sends a share. Each test builds it with a
 * launch intent, requires it to finish at once, and reads the next activity it started. The route
 * depends on two things: whether ActivityHolder holds a main screen, and the online_parse flag in
 * the parse_type preferences. tearDown clears the holder so that one test's main screen does not
 * change the next test's route.
 */
package com.pellavo.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pellavo.mobile.activity.DaLiPanStartActivity;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.InputLinkActivity;
import com.pellavo.mobile.activity.WebParseFileListActivity;
import com.pellavo.mobile.util.ActivityHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's routes: where a share link goes, by the parse setting and the main screen's presence. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRouteTest {
    /**
     * The share address travels in shareurl and the code in sharecode. The tests expect them back
     * as the SHARE_URL and SHARE_CODE extras.
     */
    private static final String LINK = "enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1abc&sharecode=x1y2";

    @After
    public void tearDown() {
        ActivityHolder.clearEnfiActivity();
    }

    private Intent route(Intent launch) {
        DaLiPanStartActivity start = Robolectric.buildActivity(DaLiPanStartActivity.class, launch).setup().get();
        // The start screen only passes the intent on, so it must finish whether or not it routed
        // anywhere.
        assertTrue(start.isFinishing());
        // This is null when nothing was started, which the last test relies on.
        return shadowOf(start).getNextStartedActivity();
    }

    private void mainScreenOpen() {
        // The activity is only created, never set up, because registering the instance in the
        // holder is enough to count as an open main screen.
        ActivityHolder.setEnfiActivity(Robolectric.buildActivity(EnfiActivity.class).get());
    }

    private static void assertShare(Intent next, Class<?> screen, String url, String code) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("SHARE_URL"));
        assertEquals(code, next.getStringExtra("SHARE_CODE"));
    }

    @Test
    public void deepLinkOpensMainScreenWithTheShareWhenItIsNotOpen() {
        Intent next = route(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertShare(next, EnfiActivity.class, "https://pan.baidu.com/s/1abc", "x1y2");
    }

    @Test
    public void deepLinkGoesToOnlineParseByDefaultWhenMainScreenIsOpen() {
        mainScreenOpen();
        Intent next = route(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertShare(next, WebParseFileListActivity.class, "https://pan.baidu.com/s/1abc", "x1y2");
    }

    @Test
    public void deepLinkWithoutCodeGoesToInputLinkWhenOnlineParseIsOff() {
        mainScreenOpen();
        // commit rather than apply, so the flag is written before the start screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("parse_type", Context.MODE_PRIVATE)
                .edit().putBoolean("online_parse", false).commit();
        Intent next = route(new Intent(Intent.ACTION_VIEW,
                Uri.parse("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/9zz")));
        // A link without sharecode gives an empty code extra, not a missing one.
        assertShare(next, InputLinkActivity.class, "https://pan.baidu.com/s/9zz", "");
    }

    @Test
    public void shareExtrasFromAnotherScreenAreRouted() {
        // The boolean extra marks the intent as a share handed over from another screen. Without
        // it the same extras start nothing, as the last test shows.
        Intent launch = new Intent().putExtra("ENFI_ANDROID_BAIDU_SHARE", true)
                .putExtra("SHARE_URL", "https://pan.baidu.com/s/2def").putExtra("SHARE_CODE", "k9k9");
        assertShare(route(launch), EnfiActivity.class, "https://pan.baidu.com/s/2def", "k9k9");
    }

    @Test
    public void launcherOpensMainScreenAndStartWithoutShareStartsNothing() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package's launch intent names the main screen directly; the start activity is not
        // the launcher entry.
        assertEquals(EnfiActivity.class.getName(), launch.getComponent().getClassName());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DaLiPanStartActivity.class);
        assertNull(route(start));
        // SHARE_URL alone, without the marker extra, is not routed.
        assertNull(route(new Intent(start).putExtra("SHARE_URL", "https://pan.baidu.com/s/2def")));
    }
}
