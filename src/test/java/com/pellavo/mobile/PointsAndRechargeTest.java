/*
 * Exercises the points and payment paths against StubServer: points into traffic, points into
 * cash, and three recharge screens that create an order and hand its pay link to another app
 * without any payment. Most tests launch with a share link first so that a temporary account is
 * logged in, then read and change that account's points and traffic by its token. Pages run no
 * script here. The tests call the web clients and the page bridges directly, and read what a view
 * was told to load as the page's input.
 */
package com.pellavo.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.ExchangeActivity;
import com.pellavo.mobile.activity.WithdrawActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.mobile.widget.dialog.PayFeedbackDialog;
import com.pellavo.mobile.wxapi.WXPayEntryActivity;
import com.pellavo.stub.StubServer;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.pellavo.mobile.support.AppDriver.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points into traffic, points into cash, and a recharge order that nobody pays here. */
@RunWith(RobolectricTestRunner.class)
public class PointsAndRechargeTest {
    /**
     * This link only gets the app through launch and log-in; its share is never checked here.
     */
    private static final String LINK = "enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1open";
    /**
     * Bytes in a mebibyte, because the server reports traffic in bytes.
     */
    private static final long MB = 1024 * 1024;

    private static String token() {
        // Returns the token of whoever is logged in at the moment of the call. It is usable only
        // after a launch has finished the temporary log-in.
        return ApiClient.getCurrentUser().getToken();
    }

    @Test
    public void exchangeMovesPointsToTrafficAndTheServerRefusesPastTheBalance() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        // The points are granted after launch so that the exchange screen opened below reads the
        // new balance of 300.
        StubServer.grantPoints(token(), 300);
        // The traffic before exchanging is the base for the expected total.
        long traffic = StubServer.traffic(token());
        EnfiActivity main = driver.find(EnfiActivity.class);
        AppDriver.tap(main.findViewById(R.id.tools_account_layout));
        AppDriver.tap(main.findViewById(R.id.exchange_btn));
        driver.settle();
        ExchangeActivity exchange = driver.find(ExchangeActivity.class);
        SeekBar bar = exchange.findViewById(R.id.exchange_integral_seekbar);
        // Progress 50 of the bar means half of the 300 points, that is 150. At 2M a point that
        // makes 300.0M, the text the preview must show.
        bar.setProgress(50);
        // the preview follows the server's rate (2M a point here), as the exchange itself does
        assertEquals("将兑换300.0M高速流量， 消耗积分150", ((TextView) exchange.findViewById(R.id.exchange_integral_traffic_tv)).getText().toString());
        AppDriver.tap(exchange.findViewById(R.id.confirm_exchange_btn));
        driver.settle();
        assertEquals("积分兑换高速流量成功", lastToast());
        assertEquals(150, StubServer.points(token()));
        // 150 points at 2 MiB each adds 300 MiB, which is 314572800 bytes.
        assertEquals(traffic + 150 * 2 * MB, StubServer.traffic(token()));

        // the points are spent elsewhere before the screen knows: the server refuses
        bar.setProgress(100);
        // The server now holds 150 - 100 = 50 points. The full bar still asks for the balance the
        // screen last saw, which is more than 50, so the refusal leaves 50 untouched.
        StubServer.grantPoints(token(), -100);
        AppDriver.tap(exchange.findViewById(R.id.confirm_exchange_btn));
        driver.settle();
        assertEquals("积分兑换高速流量失败", lastToast());
        assertEquals(50, StubServer.points(token()));
    }

    @Test
    public void withdrawUnderAndOverTheBalance() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        // 1500 points are enough for the first cash limit but not for the second, whose reminder
        // is checked below.
        StubServer.grantPoints(token(), 1500);
        driver.start(new Intent(driver.app(), WithdrawActivity.class));
        WithdrawActivity withdraw = driver.find(WithdrawActivity.class);
        ((TextView) withdraw.findViewById(R.id.name_input_edit)).setText("张三");
        ((TextView) withdraw.findViewById(R.id.account_input_edit)).setText("pay@mail.example");

        AppDriver.tap(withdraw.findViewById(R.id.withdraw_cash_limit_2_times_tv));
        assertEquals("您的积分不足以提现20元", ((TextView) withdraw.findViewById(R.id.withdraw_package_remind_tv)).getText().toString());
        // The confirm button stays disabled while the chosen amount is more than the balance
        // allows.
        assertFalse(withdraw.findViewById(R.id.confirm_withdraw_btn).isEnabled());

        AppDriver.tap(withdraw.findViewById(R.id.withdraw_cash_limit_1_times_tv));
        AppDriver.tap(withdraw.findViewById(R.id.confirm_withdraw_btn));
        driver.settle();
        assertEquals("提现请求成功，请耐心等待现金到账", lastToast());
        // The first limit costs 1000 points, so 1500 - 1000 leaves 500.
        assertEquals(500, StubServer.points(token()));
    }

    @Test
    public void rechargeOrderStaysUnpaid() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        EnfiActivity main = driver.find(EnfiActivity.class);
        AppDriver.tap(main.findViewById(R.id.tools_account_layout));
        AppDriver.tap(main.findViewById(R.id.charge_btn));
        driver.settle();
        WXPayEntryActivity recharge = driver.find(WXPayEntryActivity.class);
        WebView page = recharge.findViewById(R.id.web_recharge_webview);
        String shop = "https://www.shopfront.example/static/recharge/index.html";
        // The SDK's WebView wraps a platform web view. getView returns that inner view, which is
        // what Robolectric shadows and records loads for.
        assertEquals(shop, shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl());
        // Calling the client as the renderer would on load makes the screen answer with a
        // javascript: URL that initialises the page.
        page.getWebViewClient().onPageFinished(page, shop);
        driver.settle(500);
        String init = shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl();
        // The init call must name the buy-page-init channel and carry the current token.
        assertTrue(init, init.startsWith("javascript:receiveAndroidMsg({\"channel\":\"buy-page-init\"") && init.contains(token()));
        // a link to another site is not loaded in the view that holds the bridge
        page.getWebViewClient().shouldOverrideUrlLoading(page, "https://www.dalipan.com/");
        // The last loaded URL is still the init call, so the outside link was not loaded into this
        // view.
        assertEquals(init, shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl());

        // what the page sends when a plan is tapped: plan, pay type, submit, then the shop's order
        Object bridge = shadowOf((android.webkit.WebView) page.getView()).getJavascriptInterface("enfiAndroid");
        java.lang.reflect.Method send = bridge.getClass().getMethod("sendAndroidMessage", String.class);
        String[] taps = {"{\"channel\":\"buy-page-selected-plan\",\"data\":{\"name\":\"month\",\"plan\":"
                + "{\"discountPrice\":9.9,\"theme\":\"default\",\"name\":\"月度套餐\"}}}",
                "{\"channel\":\"buy-page-pay-type\",\"data\":\"alipay\"}", "{\"channel\":\"buy-page-click-submit\",\"data\":{}}"};
        for (String message : taps) {
            send.invoke(bridge, message);
            // Each message is settled before the next one, so the screen handles plan, pay type
            // and submit in the order a page would send them.
            driver.settle(200);
        }
        // No page script runs here, so the order is created with a direct POST to the shop, as the
        // page would make it. Its data object is then passed back through the bridge as the submit
        // result.
        okhttp3.Response created = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://www.shopfront.example/order")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        "{\"token\":\"" + token() + "\",\"plan\":\"month\",\"price\":9.9,\"payType\":\"alipay\"}")).build()).execute();
        JSONObject order = new JSONObject(created.body().string());
        send.invoke(bridge, new JSONObject().put("channel", "buy-page-submit-pay-res").put("data", order.getJSONObject("data")).toString());
        driver.settle(500);

        // the pay link goes to the Alipay app (not here); coming back, the order is asked for and is unpaid
        WebView pay = recharge.findViewById(R.id.web_start_pay_webview);
        String link = order.getJSONObject("data").getString("url");
        // Overriding the pay link starts an outside activity with the link as its data instead of
        // loading it in the view.
        pay.getWebViewClient().shouldOverrideUrlLoading(pay, link);
        assertEquals(link, shadowOf(recharge).getNextStartedActivity().getData().toString());
        // This pauses and resumes the recharge screen, the point at which the feedback dialog is
        // expected.
        driver.leaveAndReturn();
        Dialog feedback = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // It keeps the last pay feedback dialog that is still showing, so dialogs already
            // closed are skipped.
            feedback = dialog instanceof PayFeedbackDialog && dialog.isShowing() ? dialog : feedback;
        }
        assertNotNull(feedback);
        // Nothing was paid, so the points stay at zero.
        assertEquals(0, StubServer.points(token()));
        // the dialog's close button shows and closes it
        AppDriver.tap(feedback.findViewById(R.id.close_iv));
        assertFalse(feedback.isShowing());
    }

    @Test
    public void alipayScreenReportsThePaymentAsNotMade() throws Exception {
        AppDriver driver = new AppDriver();
        // The pay screen is started directly, without the launch that logs in.
        driver.start(new Intent(driver.app(), com.pellavo.mobile.activity.ZhiFuBaoActivity.class));
        android.app.Activity pay = driver.current();
        android.view.ViewGroup content = pay.findViewById(android.R.id.content);
        // The first child of the first content view is tapped, so the test depends on the pay
        // button being the first view in the layout.
        AppDriver.tap(((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0));
        Dialog dialog = null;
        // This polls up to 30 times, 100 ms apart, until an AlertDialog is the latest dialog. If
        // none appears, the cast below fails the test.
        for (int i = 0; i < 30 && !(dialog instanceof android.app.AlertDialog); i++) {
            driver.settle(100);
            dialog = ShadowDialog.getLatestDialog();
        }
        String message = shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
        // The message must start with the failure prefix and the result status shown.
        assertTrue(message, message.startsWith("支付失败:resultStatus={6001}"));
    }

    @Test
    public void packageRechargeScreenOrdersTheChosenPackageFromThePayApp() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        driver.start(new Intent(driver.app(), com.pellavo.mobile.activity.ReChargeActivity.class));
        android.app.Activity recharge = driver.current();
        // the server's package types and their packages are listed; a tapped package is the one to pay
        android.support.v4.view.ViewPager pages = recharge.findViewById(R.id.packages_pager);
        // The stub server gives two package types, one pager page each.
        assertEquals(2, pages.getAdapter().getCount());
        android.support.v7.widget.RecyclerView first = (android.support.v7.widget.RecyclerView) pages.getChildAt(0);
        // The second package of the first type is tapped, and its price then appears on the pay
        // button as 29.9.
        AppDriver.tap(first.getChildAt(1));
        TextView charge = recharge.findViewById(R.id.charge_btn);
        assertEquals("立即支付29.9元", charge.getText().toString());
        // The first pay type starts checked; tapping the other checkbox switches the order to it.
        assertTrue(((android.widget.CheckBox) recharge.findViewById(R.id.wechat_pay_type_cbx)).isChecked());
        AppDriver.tap(recharge.findViewById(R.id.ali_pay_type_cbx));
        AppDriver.tap(charge);
        driver.settle(500);
        Intent pay = shadowOf(recharge).getNextStartedActivity();
        // The pay app is opened through a URI in its own scheme, not a web address.
        assertTrue(pay.getDataString(), pay.getDataString().startsWith("alipays://platformapi/startapp"));
        // Starting the pay app adds no points.
        assertEquals(0, StubServer.points(token()));
    }

    @Test
    public void webRechargeScreenCreatesTheOrderAndHandsItToThePayApp() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent(LINK));
        driver.start(new Intent(driver.app(), com.pellavo.mobile.activity.RechargeWebActivity.class));
        android.app.Activity recharge = driver.current();
        WebView page = recharge.findViewById(R.id.recharge_webview);
        // This screen loads its shop page from a different host than the recharge screen above.
        String shop = "https://www.acmecloud.example/test/static/recharge/index.html";
        assertEquals(shop, shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl());
        // The load is reported so that the screen sends buy-page-init, which the next check reads
        // back.
        page.getWebViewClient().onPageFinished(page, shop);
        driver.settle(500);
        assertTrue(shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl().contains("buy-page-init"));

        Object bridge = shadowOf((android.webkit.WebView) page.getView()).getJavascriptInterface("enfiAndroid");
        java.lang.reflect.Method send = bridge.getClass().getMethod("sendAndroidMessage", String.class);
        // the page says it has loaded and sells: the pay button works only after that
        send.invoke(bridge, "{\"channel\":\"buy-page-is-loaded\",\"data\":true}");
        driver.settle(200);
        send.invoke(bridge, "{\"channel\":\"buy-page-selected-plan\",\"data\":{\"name\":\"year-1t\"}}");
        driver.settle(200);
        send.invoke(bridge, "{\"channel\":\"buy-page-pay-type\",\"data\":\"alipay\"}");
        driver.settle(200);
        // The pay button is a native view on this screen, not part of the page.
        AppDriver.tap(recharge.findViewById(R.id.recharge_btn));
        driver.settle(500);
        WebView pay = recharge.findViewById(R.id.start_pay_webview);
        // The order's pay link is loaded into the second web view first, and overriding it there
        // hands it on.
        String link = shadowOf((android.webkit.WebView) pay.getView()).getLastLoadedUrl();
        assertTrue(link, link.startsWith("alipays://platformapi/startapp"));
        pay.getWebViewClient().shouldOverrideUrlLoading(pay, link);
        // Here the outside activity is started for a result, so it is read from the for-result
        // queue.
        assertEquals(link, shadowOf(recharge).getNextStartedActivityForResult().intent.getDataString());
        assertEquals(0, StubServer.points(token()));
    }
}
