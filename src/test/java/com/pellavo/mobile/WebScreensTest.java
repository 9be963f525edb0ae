/*
 * Drives the web-based screens and checks what each one sends on. The online parse screen hands a
 * page's extracted file list to the select screen. The resource search tab and two search screens
 * pass a share on to parsing. A test screen fetches the ladder hosts and hands a list on. Replies
 * the app sends to a page are read back as the last javascript: URL its web view loaded, so each
 * check reads that URL right after settling. The parse screen's web view and bridge come from
 * WebViewManager and outlive a single screen, which is why a test may find the page already
 * loaded.
 */
package com.pellavo.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.SelectActivity;
import com.pellavo.mobile.activity.SourceSearchWebActivity;
import com.pellavo.mobile.activity.WebParseFileListActivity;
import com.pellavo.mobile.support.AppDriver;
import com.pellavo.mobile.webview.WebViewManager;
import com.pellavo.mobile.widget.dialog.ConfirmDialog;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static com.pellavo.mobile.support.AppDriver.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web screens. Robolectric's web view runs no page script, so where a page would call the app's
 * bridge the test gives the bridge that page's message, and where the renderer would report a loaded
 * page or a followed link the test calls the app's web client as the renderer does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private static final String PARSE_PAGE = "https://www.webparse.example/static/parse-baidu-link/index.html";

    /**
     * Returns the shadow of the platform view inside the SDK web view, which records the URLs
     * loaded and the bridges added.
     */
    private static ShadowWebView rendered(WebView view) {
        return shadowOf((android.webkit.WebView) view.getView());
    }


    /** The message a javascript: call gives the page's receiveAndroidMessage. */
    private static JSONObject answer(String call) throws Exception {
        // The call must have exactly this prefix and one closing parenthesis, and what lies
        // between them is parsed as JSON.
        return new JSONObject(call.substring("javascript:receiveAndroidMessage(".length(), call.length() - 1));
    }

    private static JSONObject file(long id, String name, long size, String path) throws Exception {
        // Builds a plain file entry in the shape the page hands over; a directory instead has
        // isDir true and a children array.
        return new JSONObject().put("isDir", false).put("id", id).put("filename", name).put("size", size).put("path", path);
    }

    @Test
    public void webParseHandsThePagesFileListToTheSelectScreen() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1demo&sharecode=ab12"));
        WebParseFileListActivity parse = driver.find(WebParseFileListActivity.class);
        // The parse page lives in WebViewManager, not in the activity's layout.
        WebView page = WebViewManager.getWebView();
        // every ladder host has the account's cookies for the page's own requests
        for (String host : com.pellavo.mobile.share.ShareListApi.getHostList()) {
            String cookies = com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(host);
            // The token is matched as a substring, so other cookies may sit beside it.
            assertTrue(host + ": " + cookies, cookies != null && cookies.contains("enfi-token=" + com.pellavo.mobile.account.ApiClient.getCurrentUser().getToken()));
        }
        // the shared web view loads the parse page once per process; later screens reuse it as loaded
        if (PARSE_PAGE.equals(rendered(page).getLastLoadedUrl())) {
            // The load is reported only while the page address is the last URL. If a message is
            // already last, the reused page was given the share without a new load.
            page.getWebViewClient().onPageFinished(page, PARSE_PAGE);
            driver.settle(300);
        }
        String sent = rendered(page).getLastLoadedUrl();
        // once loaded, the page is given the share link of the launch to extract
        assertEquals("javascript:receiveAndroidMessage({\"message\":\"do-extract\",\"data\":{\"shareUrl\":"
                + "\"https:\\/\\/pan.baidu.com\\/s\\/1demo\",\"shareCode\":\"ab12\"}})", sent);

        // the page asks the app to fetch the ladder's list; the app answers with the ladder's reply
        JSONObject request = new JSONObject().put("message", "url-request-1").put("data", new JSONObject()
                .put("url", "https://ladder1.example/v1/list").put("method", "POST").put("headers", new JSONObject()
                        .put("Cookie", "enfi-uid=" + com.pellavo.mobile.account.ApiClient.getCurrentUser().getUserId()
                                + "; enfi-token=" + com.pellavo.mobile.account.ApiClient.getCurrentUser().getToken()))
                .put("data", "shareurl=https://pan.baidu.com/s/1demo&sharecode=ab12"));
        // The request goes in through the bridge as the page would send it. The reply carries the
        // same number, url-response-1, so that the page can match it.
        WebViewManager.getBridge().receiveWebMessage(request.toString());
        driver.settle(500);
        String answer = rendered(page).getLastLoadedUrl();
        // Code 0 marks a request that reached its host and got an answer.
        assertTrue(answer, answer.contains("url-response-1") && answer.contains("\"code\":0"));

        // a request that cannot reach its host is still answered, as failed
        WebViewManager.getBridge().receiveWebMessage(new JSONObject().put("message", "url-request-2").put("data",
                new JSONObject().put("url", "https://gone.example/v1/list").put("method", "GET").put("headers", new JSONObject())).toString());
        driver.settle(500);
        answer = rendered(page).getLastLoadedUrl();
        // A host that cannot be reached is still answered, with code -1, so the page is not left
        // waiting.
        assertTrue(answer, answer.contains("url-response-2") && answer.contains("\"code\":-1"));

        // a page that a link leads to is not the parse page: it is given neither the account nor the share
        page.getWebViewClient().onPageFinished(page, "https://www.acmecloud.example/");
        driver.settle(300);
        // The last URL is still the previous reply, so nothing was sent to the other page.
        assertEquals(answer, rendered(page).getLastLoadedUrl());

        // the page, having read the list, hands the files over
        JSONArray files = new JSONArray().put(file(1, "notes.txt", 6003, "/notes.txt"))
                .put(new JSONObject().put("isDir", true).put("children", new JSONArray().put(file(2, "guide.md", 9008, "/docs/guide.md"))));
        JSONObject done = new JSONObject().put("message", "finish-getting-files").put("data", new JSONObject()
                .put("files", files).put("shareUrl", "https://pan.baidu.com/s/1demo").put("shareCode", "ab12"));
        // put replaces files inside done itself, so the empty list is sent here and the real list
        // is restored before the second handover.
        WebViewManager.getBridge().receiveWebMessage(new JSONObject().put("message", "finish-getting-files")
                .put("data", done.getJSONObject("data").put("files", new JSONArray())).toString());
        driver.settle(300);
        // An empty list ends in a toast, not in the select screen.
        assertEquals("获取文件列表为空，请重新尝试", lastToast());

        done.getJSONObject("data").put("files", files);
        WebViewManager.getBridge().receiveWebMessage(done.toString());
        driver.settle();
        SelectActivity select = driver.find(SelectActivity.class);
        assertNotNull(select);
        assertEquals(2, ((android.support.v7.widget.RecyclerView) select.findViewById(R.id.select_recyclerview)).getAdapter().getItemCount());
        // The parse screen must not be left finishing but not yet destroyed: it is either fully
        // gone or still open.
        assertTrue(parse.isDestroyed() || !parse.isFinishing());

        // a ladder list the server refuses (an expired token) ends the loading with a message
        com.pellavo.mobile.account.UserAccount user = com.pellavo.mobile.account.ApiClient.getCurrentUser();
        // The user id is kept but the token is swapped, so the ladder host request made by the
        // next parse screen is refused.
        com.pellavo.mobile.account.ApiClient.setCurrentUser(new com.pellavo.mobile.account.UserAccount(user.getUserId(), "expired", null, true));
        driver.start(new Intent(driver.app(), WebParseFileListActivity.class));
        assertTrue(lastToast(), lastToast().startsWith("获取Ladder服务器链接失败"));
        // The loading dialog must be closed after the failure.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resourceSearchResultReachesTheParseScreen() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1open"));
        EnfiActivity main = driver.find(EnfiActivity.class);
        AppDriver.tap(main.findViewById(R.id.tools_source_layout));
        WebView portal = main.findViewById(R.id.source_search_enter_webview);
        // Switching to the resource tab loads the portal page in the tab's web view.
        assertEquals("https://www.app-portal.example/static/resource-search/index.html", rendered(portal).getLastLoadedUrl());

        // the portal's search form leads to the search site: the tab opens it in the search screen
        portal.getWebViewClient().shouldOverrideUrlLoading(portal, "http://www.dalipan.com/search?keyword=demo");
        driver.settle();
        SourceSearchWebActivity search = driver.find(SourceSearchWebActivity.class);
        WebView site = search.findViewById(R.id.source_search_webview);
        assertEquals("http://www.dalipan.com/search?keyword=demo", rendered(site).getLastLoadedUrl());
        // a request that carries no headers is let through
        assertEquals(null, site.getWebViewClient().shouldInterceptRequest(site, new com.tencent.smtt.export.external.interfaces.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("http://www.dalipan.com/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        }));

        // a search without a keyword opens the site's empty search
        driver.start(new Intent(driver.app(), SourceSearchWebActivity.class).putExtra("KEY_WORDS", ""));
        WebView empty = driver.current().findViewById(R.id.source_search_webview);
        assertEquals("http://www.dalipan.com/search?keyword=&from=enfi_android", rendered(empty).getLastLoadedUrl());
        // The empty-search screen is closed so that the earlier search screen is on top again.
        driver.current().finish();
        driver.settle(300);

        // a result's detail page: once loaded the screen asks it for the share link and code
        site.getWebViewClient().shouldOverrideUrlLoading(site, "https://dalipan.com/detail/1demo");
        site.getWebViewClient().onPageFinished(site, "https://dalipan.com/detail/1demo?from=enfi_android");
        // After the detail page loads, the screen calls the page's getShareUrl through a
        // javascript: URL.
        assertEquals("javascript: getShareUrl()", rendered(site).getLastLoadedUrl());
        Object bridge = rendered(site).getJavascriptInterface("enfiAndroidParseBaidu");
        // The page answers with the code, a space and the link. The screen splits these into code
        // and address for the confirm dialog.
        bridge.getClass().getMethod("sendAndroidMessage", String.class).invoke(bridge, "ab12 https://pan.baidu.com/s/1demo");
        driver.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog);
        // Confirming opens the parse screen with that share as its extras.
        AppDriver.tap(dialog.findViewById(R.id.confirm_ok_tv));
        driver.settle();
        WebParseFileListActivity parse = driver.find(WebParseFileListActivity.class);
        Intent opened = parse.getIntent();
        assertEquals("https://pan.baidu.com/s/1demo", opened.getStringExtra("SHARE_URL"));
        assertEquals("ab12", opened.getStringExtra("SHARE_CODE"));
    }

    @Test
    public void olderSearchScreenFetchesTheSiteItselfAndHandsTheShareLinkOn() throws Exception {
        AppDriver driver = new AppDriver();
        // The older screen builds its search address from KEY_WORDS and the app's from marker.
        driver.start(new Intent(driver.app(), com.pellavo.mobile.activity.SourceSearchWebActivity2.class).putExtra("KEY_WORDS", "guide"));
        android.app.Activity search = driver.current();
        android.webkit.WebView site = search.findViewById(R.id.source_search_webview);
        ShadowWebView shadow = shadowOf(site);
        assertEquals("http://www.dalipan.com/search?keyword=guide&from=enfi_android", shadow.getLastLoadedUrl());
        // ajaxBridge receives the bodies of the requests that the injected script catches.
        assertNotNull(shadow.getJavascriptInterface("ajaxBridge"));

        // the screen loads the site's pages itself and puts its intercept script into them
        String html = intercept(shadow, site, shadow.getLastLoadedUrl(), "GET");
        // the site's own charset (GBK) reads its text
        assertTrue(html, html.contains("<title>搜索</title>") && html.contains("window.ajaxBridge.customAjax")
                && html.contains("https://dalipan.com/detail/1demo"));

        // a search the page posts: its script hands the body to the bridge and marks the request
        Object ajax = shadow.getJavascriptInterface("ajaxBridge");
        java.lang.reflect.Method customAjax = ajax.getClass().getMethod("customAjax", String.class, String.class);
        // setAccessible lets the reflective call through whatever access the method has.
        customAjax.setAccessible(true);
        // The body is stored under the key k1. The marked address posted next ends with that same
        // key after the intercept tag.
        customAjax.invoke(ajax, "k1", "keyword=guide");
        html = intercept(shadow, site, "http://www.dalipan.com/searchAJAXINTERCEPTk1", "POST");
        assertTrue(html, html.contains("https://dalipan.com/detail/1demo"));

        // a followed link is marked as coming from the app once, after its own query or as the query
        shadow.getWebViewClient().shouldOverrideUrlLoading(site, "https://dalipan.com/detail/1demo");
        // The link had no query, so the from marker becomes its query.
        assertEquals("https://dalipan.com/detail/1demo?from=enfi_android", shadow.getLastLoadedUrl());

        // the detail page's app link hands the share on to the launcher
        shadow.getWebViewClient().shouldOverrideUrlLoading(site,
                "enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1demo&sharecode=ab12");
        // The app link goes through the launcher's routing and ends on the parse screen with the
        // share.
        driver.settle();
        WebParseFileListActivity parse = driver.find(WebParseFileListActivity.class);
        assertEquals("https://pan.baidu.com/s/1demo", parse.getIntent().getStringExtra("SHARE_URL"));
        assertEquals("ab12", parse.getIntent().getStringExtra("SHARE_CODE"));
    }

    /** What the screen's web client gives the web view for a request it loads itself, read in its charset. */
    private static String intercept(ShadowWebView shadow, android.webkit.WebView site, String address, final String method) throws Exception {
        final android.net.Uri url = android.net.Uri.parse(address);
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return url; }
            // The request is marked as a main-frame request, like a page load.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            // The header map is empty, not null.
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        android.webkit.WebResourceResponse response = shadow.getWebViewClient().shouldInterceptRequest(site, request);
        // The \A delimiter makes the whole stream one token, decoded in the encoding the response
        // names. Without that encoding the GBK text would not read correctly.
        return new java.util.Scanner(response.getData(), response.getEncoding()).useDelimiter("\\A").next();
    }

    @Test
    public void testScreenFetchesLaddersAndHandsTheParsedListOn() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(driver.launchIntent("enfi-cloud://create-direct-download?shareurl=https://pan.baidu.com/s/1open"));
        // The test screen needs the logged-in account from the launch for its ladder requests.
        driver.start(new Intent(driver.app(), com.pellavo.mobile.activity.TestActivity.class));
        android.app.Activity test = driver.find(com.pellavo.mobile.activity.TestActivity.class);
        WebView page = test.findViewById(R.id.webview);
        String url = "https://www.parser-host.example/test/static/parse-baidu-link/index.html";
        assertEquals(url, rendered(page).getLastLoadedUrl());
        // The first ladder host is the one the list request below goes to.
        assertEquals("https://ladder1.example", com.pellavo.mobile.share.ShareListApi.getHostList().get(0));
        page.getWebViewClient().onPageFinished(page, url);
        driver.settle(300);
        // On load this screen sends initialize, not a share to extract.
        assertTrue(rendered(page).getLastLoadedUrl().contains("\"message\":\"initialize\""));

        Object bridge = rendered(page).getJavascriptInterface("enfiAndroid");
        // This bridge is called through receiveWebMessage, not sendAndroidMessage.
        java.lang.reflect.Method send = bridge.getClass().getMethod("receiveWebMessage", String.class);
        // the page's list request goes out with its method and form; the ladder answers with the share's list
        com.pellavo.mobile.account.UserAccount user = com.pellavo.mobile.account.ApiClient.getCurrentUser();
        send.invoke(bridge, new JSONObject().put("message", "url-request-1").put("data", new JSONObject()
                .put("url", "https://ladder1.example/v1/list").put("method", "POST").put("data", "shareurl=https://pan.baidu.com/s/1open")
                .put("headers", new JSONObject().put("Cookie", "enfi-uid=" + user.getUserId() + "; enfi-token=" + user.getToken()))).toString());
        driver.settle(500);
        JSONObject answer = answer(rendered(page).getLastLoadedUrl());
        assertEquals("url-response-1", answer.getString("message"));
        // The ladder's reply is a JSON string inside data, so it is parsed again to read its code.
        assertEquals(0, new JSONObject(answer.getJSONObject("data").getString("data")).getInt("code"));
        // one that cannot reach its host is answered as failed
        send.invoke(bridge, new JSONObject().put("message", "url-request-2").put("data", new JSONObject()
                .put("url", "https://gone.example/").put("method", "GET").put("headers", new JSONObject())).toString());
        driver.settle(500);
        answer = answer(rendered(page).getLastLoadedUrl());
        assertEquals("url-response-2", answer.getString("message"));
        // On failure, code -1 sits directly in data, with no inner reply.
        assertEquals(-1, answer.getJSONObject("data").getInt("code"));

        JSONArray files = new JSONArray().put(file(1, "readme.txt", 3003, "/readme.txt"));
        send.invoke(bridge, new JSONObject().put("message", "finish-getting-files").put("data", new JSONObject()
                .put("files", files).put("shareUrl", "https://pan.baidu.com/s/1open").put("shareCode", "")).toString());
        driver.settle();
        SelectActivity select = driver.find(SelectActivity.class);
        // The single file handed over gives one entry in the select list.
        assertEquals(1, ((android.support.v7.widget.RecyclerView) select.findViewById(R.id.select_recyclerview)).getAdapter().getItemCount());
        // ShareListApi keeps the share address of the list that was handed over.
        assertEquals("https://pan.baidu.com/s/1open", com.pellavo.mobile.share.ShareListApi.getShareUrl());
    }
}
