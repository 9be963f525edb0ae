/*
 * Opens settings from the account tab after a launch and checks what the screen does. The parse
 * switch flips the online_parse flag that the launcher reads. Log-out returns a formal account to
 * the temporary one. The about, agreement and feedback screens open and go back. openSettings
 * expects a driver whose launch has already reached the main screen.
 */
package com.pellavo.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.activity.AboutActivity;
import com.pellavo.mobile.activity.DaLiPanStartActivity;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.FeedBackActivity;
import com.pellavo.mobile.activity.InputLinkActivity;
import com.pellavo.mobile.activity.SettingsActivity;
import com.pellavo.mobile.activity.UserAgreementActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.mobile.support.FormalLogIn;
import com.pellavo.mobile.widget.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The screens behind the account tab's settings entry: settings, about, agreement, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String LINK = "enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1abc";

    /**
     * Taps the account tab first because the settings entry lives on that tab, then settles so the
     * started settings screen is set up before it is returned.
     */
    private static SettingsActivity openSettings(AppDriver driver) {
        EnfiActivity main = driver.find(EnfiActivity.class);
        AppDriver.tap(main.findViewById(R.id.tools_account_layout));
        AppDriver.tap(main.findViewById(R.id.settings_layout));
        driver.settle(500);
        return driver.find(SettingsActivity.class);
    }

    @Test
    public void parseSwitchChangesTheLaunchersNextRoute() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        SettingsActivity settings = openSettings(driver);
        // Online parse is on by default, so the entry offers switching to local parse.
        assertEquals("设置为本地解析", ((TextView) settings.findViewById(R.id.set_parse_tv)).getText().toString());
        // a temporary account has nothing to log out of
        assertEquals(View.GONE, settings.findViewById(R.id.logout_layout).getVisibility());
        AppDriver.tap(settings.findViewById(R.id.set_parse_layout));
        driver.settle(500);
        // The default passed is true, so reading false proves the switch wrote the flag.
        assertFalse(settings.getSharedPreferences("parse_type", Context.MODE_PRIVATE).getBoolean("online_parse", true));
        assertEquals("设置为在线解析", ((TextView) settings.findViewById(R.id.set_parse_tv)).getText().toString());

        // The launch link has no sharecode. With online parse off, such a link goes to the link
        // input screen, as LauncherRouteTest also shows.
        driver.start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(LINK)).setClass(driver.app(), DaLiPanStartActivity.class));
        assertTrue(driver.current() instanceof InputLinkActivity);
    }

    @Test
    public void logOutGoesBackToTheTemporaryAccountAtTheSpeedItsTrafficGives() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        // The temporary token is kept because the test talks to the server as that account after
        // the formal log-in.
        String tempToken = ApiClient.getCurrentUser().getToken();
        FormalLogIn form = new FormalLogIn(driver).open();
        // This registers a new formal account with the password and logs into it with the same
        // password.
        form.logIn(form.register("pw-123"), "pw-123", null);
        assertTrue(ApiClient.getCurrentUser().isFormal());
        // the merge took the temporary account's traffic; it gets some of its own again (points it exchanged)
        com.pellavo.stub.StubServer.grantPoints(tempToken, 10);
        // The request is sent straight to the server with the temporary token as Authorization.
        // Only the response is closed, and its content is not checked.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("https://backend.example/api/recharge/permanentTraffic")
                .header("Authorization", tempToken).post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        "{\"quantity\":10}")).build()).execute().close();

        SettingsActivity settings = openSettings(driver);
        // A formal account gets the log-out entry that is hidden for a temporary one.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logout_layout).getVisibility());
        AppDriver.tap(settings.findViewById(R.id.logout_layout));
        // Log-out asks for confirmation first, through a ConfirmDialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        AppDriver.tap(confirm.findViewById(R.id.confirm_ok_tv));
        driver.settle();
        // After confirming, the settings screen closes itself.
        assertTrue(settings.isFinishing());
        assertTrue(ApiClient.getCurrentUser().isTemporary());
        // traffic left: no speed limit
        assertEquals(0, Aria.get(driver.app()).getDownloadConfig().getMaxSpeed());
    }

    @Test
    public void aboutAgreementAndFeedbackOpenAndGoBack() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        SettingsActivity settings = openSettings(driver);
        AppDriver.tap(settings.findViewById(R.id.about_layout));
        driver.settle(500);
        AboutActivity about = driver.find(AboutActivity.class);
        // The expected version is read from the installed package, so the test does not fix it.
        assertEquals(driver.app().getPackageManager().getPackageInfo(driver.app().getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        // no upgrade server answers here: the check fails inside the SDK and the screen stays
        AppDriver.tap(about.findViewById(R.id.version_update_layout));
        driver.settle(500);
        assertFalse(about.isFinishing());
        AppDriver.tap(about.findViewById(R.id.user_agreement_layout));
        driver.settle(500);
        UserAgreementActivity agreement = driver.find(UserAgreementActivity.class);
        assertTrue(AppDriver.texts(agreement).toString().contains("用户协议"));
        AppDriver.tap(agreement.findViewById(R.id.toolbar_left_iv_layout));
        // The back buttons close the agreement screen and then the about screen, leaving settings
        // on top for the feedback entry.
        AppDriver.tap(about.findViewById(R.id.toolbar_left_iv_layout));
        driver.settle(500);

        AppDriver.tap(settings.findViewById(R.id.feedback_layout));
        driver.settle(500);
        FeedBackActivity feedback = driver.find(FeedBackActivity.class);
        assertNotNull(feedback);
        AppDriver.tap(feedback.findViewById(R.id.toolbar_left_iv_layout));
        driver.settle(500);
        // Going back from feedback leaves settings as the current screen.
        assertTrue(driver.current() instanceof SettingsActivity);
    }
}
