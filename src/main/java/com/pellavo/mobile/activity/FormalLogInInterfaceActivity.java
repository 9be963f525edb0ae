/*
 * Builds three page objects and puts their views into a pager in the order login, register, reset.
 * Each page's listener is wired either to switch pages or to finish the screen. Every page switch
 * goes through showPage, which moves the pager and asks the newly shown page for a new captcha, so
 * each visit to a page starts with a fresh one.
 */
package com.pellavo.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pellavo.mobile.R;
import com.pellavo.mobile.account2.LoginPage;
import com.pellavo.mobile.account2.RegisterPage;
import com.pellavo.mobile.account2.ResetPasswordPage;
import com.pellavo.mobile.widget.NoScrollViewPager;
import com.pellavo.mobile.widget.multiselect.ViewPagerAdapter;

import java.util.ArrayList;

/**
 * Formal account screen: the log-in, register and reset-password pages in one pager. The pages'
 * own links switch between them; exit or success finishes the screen.
 */
public class FormalLogInInterfaceActivity extends BasePermissionActivity {

    /**
     * These are pager indices. The views list below is filled in this same order, so reordering
     * one without the other shows the wrong page.
     */
    private static final int PAGE_LOGIN = 0;
    private static final int PAGE_REGISTER = 1;
    private static final int PAGE_RESET_PASSWORD = 2;

    private NoScrollViewPager viewPager = null;
    private LoginPage loginPage = null;
    private RegisterPage registerPage = null;
    private ResetPasswordPage resetPasswordPage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formal_login_layout);
        viewPager = (NoScrollViewPager) findViewById(R.id.formal_login_viewpager);

        loginPage = new LoginPage(this);
        registerPage = new RegisterPage(this);
        resetPasswordPage = new ResetPasswordPage(this);
        ArrayList<View> views = new ArrayList<View>();
        views.add(loginPage.getView());
        views.add(registerPage.getView());
        views.add(resetPasswordPage.getView());
        viewPager.setNoScroll(true);
        viewPager.setAdapter(new ViewPagerAdapter(views));

        loginPage.setListener(new LoginPage.LoginPageListener() {
            @Override
            public void onRegister() {
                showPage(PAGE_REGISTER);
            }

            @Override
            public void onForgotPassword() {
                showPage(PAGE_RESET_PASSWORD);
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
        registerPage.setListener(new RegisterPage.RegisterPageListener() {
            @Override
            public void onLogin() {
                showPage(PAGE_LOGIN);
            }

            @Override
            public void onUserAgreement() {
                // Opens the agreement on top of this screen without finishing it, so going back
                // returns to the register page that is still selected in the pager.
                startActivity(new Intent(FormalLogInInterfaceActivity.this, UserAgreementActivity.class));
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
        resetPasswordPage.setListener(new ResetPasswordPage.ResetPasswordPageListener() {
            @Override
            public void onLogin() {
                showPage(PAGE_LOGIN);
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
        // Called last, after all the listeners are set, so the first login captcha is fetched only
        // once the screen is fully wired.
        showPage(PAGE_LOGIN);
    }

    /**
     * Shows the page and fetches a fresh captcha for it.
     */
    private void showPage(int page) {
        viewPager.setCurrentItem(page);
        // Any value other than login or register falls to the last branch, so an unknown index
        // still refreshes the reset page's captcha.
        if (page == PAGE_LOGIN) {
            loginPage.refreshCaptcha();
        } else if (page == PAGE_REGISTER) {
            registerPage.refreshCaptcha();
        } else {
            resetPasswordPage.refreshCaptcha();
        }
    }

    @Override
    protected void onPermissionsGranted() {

    }
}
