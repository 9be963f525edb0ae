package com.pellavo.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.PrefKeys;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.FormalLogInInterfaceActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Formal accounts from the main screen's account tab: register, log in (merging the temporary one), reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String LINK = "enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1abc&sharecode=x1y2";
    private static int accounts;
    private AppDriver driver;
    private FormalLogInInterfaceActivity screen;

    @Before
    public void openFormalLogIn() throws Exception {
        driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        EnfiActivity main = driver.find(EnfiActivity.class);
        main.findViewById(R.id.tools_account_layout).performClick();
        main.findViewById(R.id.login_layout).performClick();
        driver.settle();
        screen = driver.find(FormalLogInInterfaceActivity.class);
        assertNotNull(screen);
    }

    /** The pager's page that holds the given button. */
    private View page(int button) {
        ViewGroup pager = screen.findViewById(R.id.formal_login_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(button) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with that button");
    }

    private void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    private void click(View page, int id) {
        page.findViewById(id).performClick();
        driver.settle(400);
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() instanceof TextView) {
            return ((TextView) toast.getView()).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String register(String password) {
        String email = "user" + (++accounts) + "@mail.example";
        View login = page(R.id.login_btn);
        click(login, R.id.register_layout);
        View register = page(R.id.register_btn);
        type(register, R.id.email_edit, email);
        type(register, R.id.graphic_code_edit, StubServer.lastCaptcha());
        click(register, R.id.email_code_btn);
        type(register, R.id.email_code_edit, StubServer.emailCode(email));
        type(register, R.id.password_edit, password);
        click(register, R.id.agree_cbx);
        click(register, R.id.register_btn);
        assertEquals("注册成功！", lastToast());
        return email;
    }

    private void logIn(String email, String password, String captcha) {
        View login = page(R.id.login_btn);
        click(login, R.id.graphic_code_iv); // a fresh captcha: the server takes each one once
        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, password);
        type(login, R.id.graphic_code_edit, captcha == null ? StubServer.lastCaptcha() : captcha);
        click(login, R.id.login_btn);
    }

    @Test
    public void registerThenLogInMergesTheTemporaryAccount() {
        String email = register("secret1");
        // registering hands over to the log-in page, with a fresh captcha
        assertEquals(0, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.formal_login_viewpager)).getCurrentItem());
        logIn(email, "secret1", null);
        assertEquals("登录正式账号成功", lastToast());
        assertTrue(screen.isFinishing());
        UserAccount user = ApiClient.getCurrentUser();
        assertTrue(user.isFormal());
        assertEquals(email, user.getEmail());
        assertEquals(email, screen.getSharedPreferences(PrefKeys.PREF_FILE, Context.MODE_PRIVATE).getString(PrefKeys.KEY_EMAIL, null));
        // the temporary account's welcome traffic moved to the formal one
        assertEquals(StubServer.WELCOME_TRAFFIC, StubServer.formalTraffic(email));
    }

    @Test
    public void logInChecksFieldsCaptchaAndPassword() {
        String email = register("secret2");
        logIn("", "secret2", "ABCD");
        assertEquals("邮箱不能为空！", ShadowToast.getTextOfLatestToast());
        logIn(email, "secret2", "");
        assertEquals("图片验证码不能为空！", ShadowToast.getTextOfLatestToast());
        logIn(email, "secret2", "WRONG");
        assertEquals("图片验证码错误或者没有", lastToast());
        logIn(email, "not-it", null);
        assertEquals("邮箱或者密码错误", lastToast());
        assertFalse(screen.isFinishing());
        assertTrue(ApiClient.getCurrentUser().isTemporary());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        String email = register("old-pass");
        click(page(R.id.login_btn), R.id.reset_password_layout);
        View reset = page(R.id.reset_password_btn);
        type(reset, R.id.email_edit, email);
        type(reset, R.id.graphic_code_edit, StubServer.lastCaptcha());
        click(reset, R.id.email_code_btn);
        type(reset, R.id.email_code_edit, StubServer.emailCode(email));
        type(reset, R.id.password_edit, "new-pass");
        click(reset, R.id.reset_password_btn);
        assertEquals("重置密码成功！", lastToast());
        assertTrue(screen.isFinishing());

        Activity main = driver.find(EnfiActivity.class);
        main.findViewById(R.id.login_layout).performClick();
        driver.settle();
        screen = driver.find(FormalLogInInterfaceActivity.class);
        logIn(email, "old-pass", null);
        assertEquals("邮箱或者密码错误", lastToast());
        logIn(email, "new-pass", null);
        assertEquals(email, ApiClient.getCurrentUser().getEmail());
    }
}
