/*
 * Robolectric tests that drive formal account flows through AppDriver and the FormalLogIn helper,
 * against StubServer. Each test starts the app from a launch link and opens the formal log-in
 * screen. Results are checked through toasts, whether the screen finishes, ApiClient's current
 * user, saved preferences and the stub's own records.
 */
package com.pellavo.mobile;

import android.content.Context;
import android.view.View;

import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.PrefKeys;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.mobile.support.FormalLogIn;
import com.pellavo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.pellavo.mobile.support.AppDriver.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Formal accounts from the main screen's account tab: register, log in (merging the temporary one), reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The launch link every test starts the app with; its scheme and query parameters are read by
     * the app.
     */
    private static final String LINK = "enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1abc&sharecode=x1y2";
    private AppDriver driver;
    private FormalLogIn form;

    @Before
    public void openFormalLogIn() throws Exception {
        driver = new AppDriver();
        // The app must be started from the link before FormalLogIn.open, which returns the helper
        // with its screen.
        driver.start(driver.launchIntent(LINK));
        form = new FormalLogIn(driver).open();
        assertNotNull(form.screen);
    }

    @Test
    public void registerThenLogInMergesTheTemporaryAccount() {
        // register returns the email it registered, and that email is used for the later log-in.
        String email = form.register("secret1");
        assertEquals("注册成功！", lastToast());
        // the app's one toast outlives every screen, so it holds none of them
        assertTrue(!(org.robolectric.shadows.ShadowToast.getLatestToast().getView().getContext() instanceof android.app.Activity));
        // registering hands over to the log-in page
        assertEquals(0, form.currentPage());
        // The third argument is the captcha. null is passed here, which is distinct from the empty
        // string that the next test shows being rejected.
        form.logIn(email, "secret1", null);
        assertEquals("登录正式账号成功", lastToast());
        // A successful formal log-in finishes the screen.
        assertTrue(form.screen.isFinishing());
        UserAccount user = ApiClient.getCurrentUser();
        assertTrue(user.isFormal());
        assertEquals(email, user.getEmail());
        // The email is also persisted in the PrefKeys preference file.
        assertEquals(email, form.screen.getSharedPreferences(PrefKeys.PREF_FILE, Context.MODE_PRIVATE).getString(PrefKeys.KEY_EMAIL, null));
        // the temporary account's welcome traffic moved to the formal one
        assertEquals(StubServer.WELCOME_TRAFFIC, StubServer.formalTraffic(email));
    }

    @Test
    public void logInChecksFieldsCaptchaAndPassword() {
        // Each call makes exactly one check fail, in order: empty email, empty captcha, wrong
        // captcha, wrong password.
        String email = form.register("secret2");
        form.logIn("", "secret2", "ABCD");
        assertEquals("邮箱不能为空！", ShadowToast.getTextOfLatestToast());
        form.logIn(email, "secret2", "");
        assertEquals("图片验证码不能为空！", ShadowToast.getTextOfLatestToast());
        form.logIn(email, "secret2", "WRONG");
        assertEquals("图片验证码错误或者没有", lastToast());
        form.logIn(email, "not-it", null);
        assertEquals("邮箱或者密码错误", lastToast());
        // After all the failures the screen stays open and the current user is still the temporary
        // one.
        assertFalse(form.screen.isFinishing());
        assertTrue(ApiClient.getCurrentUser().isTemporary());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        String email = form.register("old-pass");
        // The reset layout is tapped on the page that holds login_btn, which brings up the reset
        // page used below.
        form.click(form.page(R.id.login_btn), R.id.reset_password_layout);
        View reset = form.page(R.id.reset_password_btn);
        form.type(reset, R.id.email_edit, email);
        // The captcha and the email code are read from StubServer, so the form receives the values
        // the server will accept.
        form.type(reset, R.id.graphic_code_edit, StubServer.lastCaptcha());
        form.click(reset, R.id.email_code_btn);
        form.type(reset, R.id.email_code_edit, StubServer.emailCode(email));
        form.type(reset, R.id.password_edit, "new-pass");
        form.click(reset, R.id.reset_password_btn);
        assertEquals("重置密码成功！", lastToast());
        // A successful reset also finishes the screen, so it is reopened before logging in again.
        assertTrue(form.screen.isFinishing());

        form.open();
        // The old password must now fail and the new one must succeed.
        form.logIn(email, "old-pass", null);
        assertEquals("邮箱或者密码错误", lastToast());
        form.logIn(email, "new-pass", null);
        assertEquals(email, ApiClient.getCurrentUser().getEmail());
    }
}
