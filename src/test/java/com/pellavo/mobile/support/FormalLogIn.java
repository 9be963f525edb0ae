/*
 * Scripts formal registration and log-in through the real screens, as a person would use them.
 * Each step taps or types on views found by id in the pages of FormalLogInInterfaceActivity's
 * pager, then lets the driver settle. Captcha texts and e-mail codes are read from StubServer,
 * standing in for reading them off the picture or the mail. open() must run first, because every
 * other method works on the screen it stores.
 */
package com.pellavo.mobile.support;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.FormalLogInInterfaceActivity;
import com.pellavo.stub.StubServer;

/** What a person does on the formal log-in screen: open it from the account tab, type, tap. */
public class FormalLogIn {
    /**
     * Counts registrations in this JVM. Together with nanoTime, it keeps every generated address
     * new, so register never hits an address that is already taken.
     */
    private static int accounts;
    private final AppDriver driver;
    public FormalLogInInterfaceActivity screen;

    public FormalLogIn(AppDriver driver) {
        this.driver = driver;
    }

    /**
     * Two taps on the main activity, the account tab and then the log-in entry, followed by a
     * settle so the new screen can open. screen stays null if that screen never appeared.
     */
    public FormalLogIn open() {
        EnfiActivity main = driver.find(EnfiActivity.class);
        AppDriver.tap(main.findViewById(R.id.tools_account_layout));
        AppDriver.tap(main.findViewById(R.id.login_layout));
        driver.settle();
        screen = driver.find(FormalLogInInterfaceActivity.class);
        return this;
    }

    public int currentPage() {
        return ((ViewPager) screen.findViewById(R.id.formal_login_viewpager)).getCurrentItem();
    }

    /** The pager's page that holds the given button. */
    public View page(int button) {
        // Searches the pager's child views, so only pages the pager has already created are found.
        ViewGroup pager = screen.findViewById(R.id.formal_login_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(button) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with that button");
    }

    /**
     * Sets the text directly, with no key events and no focus change.
     */
    public void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    public void click(View page, int id) {
        AppDriver.tap(page.findViewById(id));
        // Waits only 400 ms of quiet, which is enough after a tap on a screen that is already
        // open.
        driver.settle(400);
    }


    /** Registers a new address (captcha, e-mail code, password, agreement) and returns it. */
    public String register(String password) {
        String email = "user" + (++accounts) + "-" + System.nanoTime() + "@mail.example";
        // Switches to the register page through its link on the log-in page. Its fields are then
        // found on the page that holds register_btn.
        click(page(R.id.login_btn), R.id.register_layout);
        View register = page(R.id.register_btn);
        type(register, R.id.email_edit, email);
        // The server checks a captcha against this session's last drawn one, so the text of the
        // captcha drawn last is typed.
        type(register, R.id.graphic_code_edit, StubServer.lastCaptcha());
        click(register, R.id.email_code_btn);
        type(register, R.id.email_code_edit, StubServer.emailCode(email));
        type(register, R.id.password_edit, password);
        click(register, R.id.agree_cbx);
        click(register, R.id.register_btn);
        return email;
    }

    /** Logs in with a fresh captcha, or with the given captcha text when it is not null. */
    public void logIn(String email, String password, String captcha) {
        View login = page(R.id.login_btn);
        click(login, R.id.graphic_code_iv); // a fresh captcha: the server takes each one once
        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, password);
        // A captcha text given here lets a test send a wrong one on purpose.
        type(login, R.id.graphic_code_edit, captcha == null ? StubServer.lastCaptcha() : captcha);
        click(login, R.id.login_btn);
    }
}
