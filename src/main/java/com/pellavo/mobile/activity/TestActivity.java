/*
 * Runs a WebView page that reads share links, and acts as that page's network proxy. Once
 * permissions are granted, a one-thread pool fetches the user's ladder host list, stores it in
 * ShareListApi, sets WebView cookies for each host and loads the page. When the page has loaded,
 * the activity sends it "on-show" and "initialize" messages through
 * javascript:receiveAndroidMessage(...), and the page replies through JsBridge.receiveWebMessage.
 * The activity replays the page's URL requests on the pool with a shared OkHttpClient and returns
 * each response tagged with the request's index. A "finish-getting-files" message stores the files
 * and share details in ShareListApi and moves on to SelectActivity.
 */
package com.pellavo.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import com.tencent.smtt.sdk.CookieSyncManager;
import android.webkit.JavascriptInterface;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.share.ShareListApi;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.webview.CustomWebClient;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestActivity extends BasePermissionActivity {

	private static final String logTag = TestActivity.class.getSimpleName();

	private LinearLayout toolbarLayout = null;
	private WebView webView = null;
	private Button downloadButton = null;

	private CustomWebClient webViewClient = null;

	private LoadingDialog loadingDialog = null;

	/**
	 * A single worker thread runs host loading, URL requests and finish handling in the order they
	 * were submitted, off the UI thread, because the network calls inside block.
	 */
	private SerialThreadPool fetchTask = null;
	/**
	 * Used only for the first LOAD_LADDER_HOSTS job; bridge messages build a new MessageTask each
	 * time, because setArguments changes the instance.
	 */
	private MessageTask messageTask = null;

	/**
	 * Set by loadLadderHosts; sendInitializeMessageToWeb dereferences it, and that only happens
	 * after the page was loaded with a non-null session.
	 */
	private UserAccount session = null;

	/**
	 * Filled from a response header whose name is exactly "SetCookies" and attached as the Cookie
	 * header on every later proxied request; both the write and the read happen on the fetchTask
	 * thread.
	 */
	private String cookieHeader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeEnabled(true);
		setContentView(R.layout.activity_webparse_layout);
		// Setup waits for onPermissionsGranted, so views, listeners and the first fetch do not
		// exist before permissions are granted.
		checkPermissions();

	}

	@Override
	protected void onPermissionsGranted() {
		// webViewClient must exist before setListeners attaches its listener, and bindViews must
		// run before it so the buttons are not null.
		webViewClient = new CustomWebClient();
		fetchTask = new SerialThreadPool(1);
		messageTask = new MessageTask(this);
		bindViews();
		setListeners();
		// Host loading starts on the pool thread, and loadLadderHosts posts every view change back
		// through runOnUiThread.
		fetchTask.execute(messageTask.setArguments(MessageTask.LOAD_LADDER_HOSTS, ""));

	}

	private void bindViews() {
		toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
		webView = (WebView) findViewById(R.id.webview);
		downloadButton = (Button) findViewById(R.id.high_speed_download_btn);

	}

	private void setListeners() {
		toolbarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendDoExtractMessageToWeb();
			}
		});
		webViewClient.setListener(new CustomWebClient.WebClientListener() {
			@Override
			public void onInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {

			}

			@Override
			public void onKeyEvent(WebView webView, KeyEvent keyEvent) {

			}

			@Override
			public boolean onUrlLoading(WebView webView, String url) {
				return false;
			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
				Log.e(logTag, "onPageStarted()");
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				Log.e(logTag, "onPageFinished()");
				// The download button is enabled only here, so "do-extract" can be sent only after
				// the page has loaded and received "on-show" and then "initialize".
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.showToast(TestActivity.this, "finished", Toast.LENGTH_LONG);

						sendOnShowMessageToWeb();
						sendInitializeMessageToWeb();
						downloadButton.setBackgroundResource(R.drawable.background_custom_button);
						downloadButton.setEnabled(true);
					}
				});


			}

			@Override
			public void onPageCommitVisible(WebView webView, String url) {

			}
		});
	}

	/**
	 * Runs on the fetchTask thread. With no user or an empty token it shows a toast and stops.
	 * Otherwise it shows the dialog and fetches the hosts asynchronously; a body such as ["a","b"]
	 * becomes the list [a, b]. A network failure, a body that is not a JSON array, or an element
	 * that is not a string each close the dialog and show a toast.
	 */
	private void loadLadderHosts() {
		session = ApiClient.getCurrentUser();
		if (session == null || TextUtils.isEmpty(session.getToken())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showToast(TestActivity.this, "请登录", Toast.LENGTH_LONG);
				}
			});
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoadingDialog("获取Ladder 服务器列列表");
			}
		});
		ApiClient.fetchLadders(session.getToken(), new ApiClient.ResponseCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						ToastUtil.showToast(TestActivity.this, "获取Ladder服务器链接失败 , error :" + e.getMessage(), Toast.LENGTH_LONG);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					// The body can be read only once, so it is kept as a string for both logging
					// and parsing.
					String responseBodyStr = response.body().string();
					Log.e(logTag, "onResponse() responseBodyStr = " + responseBodyStr);
					JSONArray ladderHostsArray = new JSONArray(responseBodyStr);
					ArrayList<String> ladderHostsList = new ArrayList<String>();
					for (int i = 0; i < ladderHostsArray.length(); i++) {
						ladderHostsList.add(ladderHostsArray.getString(i));
					}
					ShareListApi.setHostList(ladderHostsList);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							// initWebView touches the WebView, so it must run on the UI thread,
							// and it reads the host list stored just above.
							initWebView(session, "https://www.parser-host.example/test/static/parse-baidu-link/index.html");
						}
					});

				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							ToastUtil.showToast(TestActivity.this, "获取Ladder服务器链接失败 , error :" + e.getMessage(), Toast.LENGTH_LONG);
						}
					});
				}
			}
		});

	}


	/**
	 * Must run on the UI thread after the host list is stored. JavaScript must be enabled both for
	 * the javascript: URLs that carry messages into the page and for the enfiAndroid bridge.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "addJavascriptInterface"})
	private void initWebView(UserAccount session, String url) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setTextZoom(100);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote inspection of the page is turned on only when the app build is debuggable.
			WebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(this));
		}

		Log.e(logTag, "webSettings.getUserAgentString() = " + webSettings.getUserAgentString());
		// The page can detect the app by the marker appended to the default user agent; the value
		// is logged before and after.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " enfi-cloud-android/v1.0.0");
		Log.e(logTag, "webSettings.getUserAgentString() = " + webSettings.getUserAgentString());
		// Exposes JsBridge to page scripts as window.enfiAndroid; scripts can call only its
		// @JavascriptInterface methods.
		webView.addJavascriptInterface(new JsBridge(), "enfiAndroid");
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(webViewClient);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			com.tencent.smtt.sdk.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		ArrayList<String> ladderHostsList = ShareListApi.getHostList();

		Log.e(logTag, "ladderHostsList = " + ladderHostsList);
		// Session cookies are cleared first, then uid and token cookies are set for each host
		// before loadUrl, so requests from the page to those hosts carry them.
		com.tencent.smtt.sdk.CookieManager.getInstance().removeSessionCookie();
		if (ladderHostsList != null) {
			int ladderHostsListSize = ladderHostsList.size();
			for (int i = 0; i < ladderHostsListSize; i++) {
				syncWebViewCookies(TestActivity.this, ladderHostsList.get(i), session);
			}
		}

		if (ladderHostsList != null && !ladderHostsList.isEmpty()) {
			// Logs whether the first host has a cookie, before and after loadUrl.
			Log.e(logTag, "loadContent() " + ladderHostsList.get(0) + " cookie set = " + (com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(ladderHostsList.get(0)) != null));
		}

		webView.loadUrl(url);

		if (ladderHostsList != null && !ladderHostsList.isEmpty()) {
			Log.e(logTag, "loadContent() " + ladderHostsList.get(0) + " cookie set = " + (com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(ladderHostsList.get(0)) != null));
		}


	}

	/**
	 * JSONObject.toString yields {"message":"on-show"}, so the URL becomes
	 * javascript:receiveAndroidMessage({"message":"on-show"}) and the page receives an object
	 * literal. Called on the UI thread.
	 */
	private void sendOnShowMessageToWeb() {
		Log.e(logTag, "sendOnShowMessageToWeb()");
		try {
			JSONObject onShowMessageToWebJSONObject = new JSONObject();
			onShowMessageToWebJSONObject.put("message", "on-show");
			webView.loadUrl("javascript:receiveAndroidMessage(" + onShowMessageToWebJSONObject + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the hosts, app version, platform, token and user id under "data"; with hosts [a] the
	 * data holds "ladderHosts":["a"], and an empty or null list sends []. session must be non-null
	 * here.
	 */
	private void sendInitializeMessageToWeb() {
		Log.e(logTag, "sendInitializeMessageToWeb()");
		try {
			JSONObject initializeMessageToWebJSONObject = new JSONObject();
			initializeMessageToWebJSONObject.put("message", "initialize");
			JSONObject dataJSONObject = new JSONObject();
			JSONArray ladderHostsJSONArray = new JSONArray();
			ArrayList<String> ladderHostsArray = ShareListApi.getHostList();
			if (ladderHostsArray != null && ladderHostsArray.size() > 0) {
				int ladderHostsArraySize = ladderHostsArray.size();
				for (int i = 0; i < ladderHostsArraySize; i++) {
					ladderHostsJSONArray.put(ladderHostsArray.get(i));
				}
			}
			Log.e(logTag, "sendInitializeMessageToWeb() ladderHostsJSONArray = " + ladderHostsJSONArray.toString());
			dataJSONObject.put("ladderHosts", ladderHostsJSONArray);
			dataJSONObject.put("appver", "v1.0.0");
			dataJSONObject.put("platform", "android");
			dataJSONObject.put("enfiToken", session.getToken());
			dataJSONObject.put("enfiUid", session.getUserId());
			initializeMessageToWebJSONObject.put("data", dataJSONObject);
			webView.loadUrl("javascript:receiveAndroidMessage(" + initializeMessageToWebJSONObject + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the download button's click, which is possible only after onPageFinished enabled
	 * it.
	 */
	private void sendDoExtractMessageToWeb() {
		Log.e(logTag, "sendDoExtractMessageToWeb()");
		try {
			JSONObject messageJSONObject = new JSONObject();
			messageJSONObject.put("message", "do-extract");
			webView.loadUrl("javascript:receiveAndroidMessage(" + messageJSONObject + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the fetchTask thread and answers "url-request-N" with "url-response-N". The code is
	 * -1 for a null response, 0 for a 2xx status, and otherwise the status itself, so 404 gives
	 * 404. If a header name repeats, the later value replaces the earlier one in the JSON.
	 */
	private void sendUrlResponseMessageToWeb(String urlIndex, Response response) {
		Log.e(logTag, "sendUrlResponseMessageToWeb()");
		Log.e(logTag, "sendUrlResponseMessageToWeb() response = " + response);
		try {
			JSONObject urlResponseJSONObject = new JSONObject();
			urlResponseJSONObject.put("message", "url-response-" + urlIndex);
			JSONObject responseJSONObject = new JSONObject();
			JSONObject headersJSONObject = new JSONObject();
			Headers headers = response != null ? response.headers() : null;
			if (headers != null && headers.size() > 0) {
				for (int i = 0; i < headers.size(); i++) {
					headersJSONObject.put(headers.name(i), headers.value(i));
					if ("SetCookies".equals(headers.name(i))) {
						cookieHeader = headers.value(i);
					}
				}
			}

			// Reading the body is blocking I/O, so it happens here on the worker thread; only the
			// loadUrl call is posted to the UI thread.
			final String bodyStr = response != null ? response.body().string() : "";
			Log.e(logTag, "sendUrlResponseMessageToWeb() bodyStr = " + bodyStr);
			responseJSONObject.put("code", (response == null ? -1 : !response.isSuccessful() ? response.code() : 0));
			responseJSONObject.put("headers", headersJSONObject);
			responseJSONObject.put("data", bodyStr);
			urlResponseJSONObject.put("data", responseJSONObject);
			Log.e(logTag, "sendUrlResponseMessageToWeb() urlResponseJSONObject = " + urlResponseJSONObject.toString());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:receiveAndroidMessage(" + urlResponseJSONObject + ")");
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects {"message":"url-request-3","data":{"url":…,"method":…,"data":…,"headers":{…}}}. If
	 * the JSON is malformed or lacks message or data, it closes the dialog, shows a toast and
	 * sends no reply. Values read before a later key fails are kept; for example, a missing
	 * "headers" keeps url, method and body but sends no page headers.
	 */
	private void receiveUrlRequestMessageFromWeb(String message) {
		Log.e(logTag, "receiveUrlRequestMessageFromWeb()");
		JSONObject messageJSONObject = new JSONObject();
		try {
			messageJSONObject = new JSONObject(message);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "receiveUrlRequestMessageFromWeb() messageJSONObject = new JSONObject(message); error");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
					ToastUtil.showToast(TestActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
				}
			});
			return;
		}
		String messageStr = "";
		JSONObject dataJSONObject = new JSONObject();
		try {
			messageStr = messageJSONObject.getString("message");
			dataJSONObject = messageJSONObject.getJSONObject("data");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "receiveUrlRequestMessageFromWeb() messageStr = messageJSONObject.getString(\"message\"); error");
			Log.e(logTag, "receiveUrlRequestMessageFromWeb() dataJSONObject = messageJSONObject.getJSONObject(\"data\"); error");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
					ToastUtil.showToast(TestActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
				}
			});
			return;
		}

		// Removes the prefix and keeps the rest as the index, so "url-request-3" gives "3", which
		// is echoed back in the reply.
		String urlIndex = messageStr.replace("url-request-", "");
		HashMap<String, String> headersMap = new HashMap<String, String>();

		String url = "";
		String method = "GET";
		String body = "";
		try {
			url = dataJSONObject.getString("url");
			method = dataJSONObject.getString("method");
			if (dataJSONObject.has("data")) {
				body = dataJSONObject.getString("data");
			}
			JSONObject jsonObject = dataJSONObject.getJSONObject("headers");
			Log.e(logTag, "receiveUrlRequestMessageFromWeb() jsonObject = " + jsonObject.toString());
			if (jsonObject != null && jsonObject.length() > 0) {
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = jsonObject.getString(key);
					Log.e(logTag, "receiveUrlRequestMessageFromWeb() key = " + key);
					Log.e(logTag, "receiveUrlRequestMessageFromWeb() value = " + value);
					headersMap.put(key, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The stored cookie replaces any Cookie header the page supplied.
		if (!TextUtils.isEmpty(cookieHeader)) {
			headersMap.put("Cookie", cookieHeader);
		}
		Response response = null;
		try {
			// OkHttp's permitsRequestBody is false for GET and HEAD, so those get no body; other
			// methods send the text as a form-encoded body, even when it is empty.
			RequestBody requestBody = HttpMethod.permitsRequestBody(method)
					? RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), body) : null;
			Request request = new Request.Builder().url(url).method(method, requestBody).headers(Headers.of(headersMap)).build();
			// A blocking call on the pool thread. Any failure, such as a bad URL or an I/O error,
			// leaves response null, which is reported as code -1, so the page always gets a reply.
			response = httpClient.newCall(request).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendUrlResponseMessageToWeb(urlIndex, response);


	}

	/**
	 * Only shows the loading dialog; the finish or failure message later closes it.
	 */
	private void receiveStartGettingFilesMessageFromWeb() {
		Log.e(logTag, "receiveStartGettingFilesMessageFromWeb()");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoadingDialog("解析中");
			}
		});
	}

	/**
	 * Runs on the fetchTask thread. It needs data.files, data.shareUrl and data.shareCode; if any
	 * is missing it closes the dialog and shows a toast. On success it stores the file list and
	 * share details, clears both verify-code values, then opens SelectActivity and finishes this
	 * activity.
	 */
	private void receiveFinishGettingFilesMessageFromWeb(String message) {
		Log.e(logTag, "receiveFinishGettingFilesMessageFromWeb()");
		JSONObject messageJSONObject = new JSONObject();
		try {
			messageJSONObject = new JSONObject(message);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "receiveFinishGettingFilesMessageFromWeb() messageJSONObject = new JSONObject(message) error");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
					ToastUtil.showToast(TestActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
				}
			});
			return;
		}
		JSONObject dataJSONObject = new JSONObject();
		JSONArray filesJSONArray = new JSONArray();
		String shareUrl = "";
		String shareCode = "";
		try {
			dataJSONObject = messageJSONObject.getJSONObject("data");
			Log.e(logTag, "receiveFinishGettingFilesMessageFromWeb() dataJSONObject = " + dataJSONObject.toString());
			filesJSONArray = dataJSONObject.getJSONArray("files");
			// Logs the data without the file array by deleting that array's text from the
			// serialized object.
			Log.e(logTag, "receiveFinishGettingFilesMessageFromWeb() dataJSONObject exclude filesJSONArray =" + dataJSONObject.toString().replace(filesJSONArray.toString(), ""));

			shareUrl = dataJSONObject.getString("shareUrl");
			shareCode = dataJSONObject.getString("shareCode");

			Log.e(logTag, "receiveFinishGettingFilesMessageFromWeb() filesJSONArray = " + filesJSONArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "receiveFinishGettingFilesMessageFromWeb() dataJSONArray = messageJSONObject.getJSONArray(\"data\") error =  " + e.getMessage());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
					ToastUtil.showToast(TestActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
				}
			});
			return;
		}
		ShareListApi.setFileList(ShareListApi.parseFileArray(filesJSONArray));
		ShareListApi.setShareUrl(shareUrl);
		ShareListApi.setShareCode(shareCode);
		ShareListApi.setVerifyCode("");
		ShareListApi.setVerifyCodeStr("");


		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		Intent intent = new Intent(this, SelectActivity.class);
		startActivity(intent);
		finish();

	}

	private void receiveGetFilesFailedMessageFromWeb() {
		Log.e(logTag, "receiveGetFilesFailedMessageFromWeb()");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * Closes any dialog already open first, so only one is ever shown. The dialog cannot be
	 * cancelled, so only dismissLoadingDialog closes it. Call it on the UI thread.
	 */
	private void showLoadingDialog(final String message) {
		Log.e(logTag, "showLoadingDialog() " + message);
		dismissLoadingDialog();
		loadingDialog = new LoadingDialog(this, message);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();

	}

	/**
	 * Can be called repeatedly or when nothing is shown, because it checks for null and
	 * visibility.
	 */
	private void dismissLoadingDialog() {
		Log.e(logTag, "dismissLoadingDialog()");
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}


	/**
	 * The bridge method itself does no UI or network work: UI changes go through runOnUiThread and
	 * requests go to fetchTask.
	 */
	public class JsBridge {

		@JavascriptInterface
		public void receiveWebMessage(String message) {
			Log.e(logTag, "receiveWebMessage() Message = " + message);
			try {
				JSONObject messageJSONObject = new JSONObject(message);
				Log.e(logTag, "receiveWebMessage() message  = " + messageJSONObject.getString("message"));
				// Dispatches on the "message" value. "adjust-height" is ignored and unknown values
				// do nothing. A missing "message" key throws and is caught, so the page gets no
				// reply.
				if ("adjust-height".equals(messageJSONObject.getString("message"))) {
					return;
				} else
				if ("start-getting-files".equals(messageJSONObject.getString("message"))) {
					receiveStartGettingFilesMessageFromWeb();
					return;
				} else
				if (!TextUtils.isEmpty(messageJSONObject.getString("message")) && messageJSONObject.getString("message").startsWith("url-request-")) {
					// The raw string is passed on and parsed again by the handler on the worker
					// thread.
					fetchTask.execute(new MessageTask(TestActivity.this).setArguments(MessageTask.URL_REQUEST, message));
					return;
				} else
				if ("finish-getting-files".equals(messageJSONObject.getString("message"))) {
					fetchTask.execute(new MessageTask(TestActivity.this).setArguments(MessageTask.FINISH_GETTING_FILES, message));
					return;
				} else
				if ("get-files-failed".equals(messageJSONObject.getString("message"))) {
					receiveGetFilesFailedMessageFromWeb();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A static store keyed only by host name, so it is shared by all instances of this activity,
	 * and it ignores path and port.
	 */
	private static HashMap<String, List<Cookie>> cookieStore = new HashMap<String, List<Cookie>>();

	private static OkHttpClient httpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {

		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
			// Each response replaces the whole cookie list stored for that host.
			cookieStore.put(url.host(), cookies);
			if (cookies != null) {
				for (int i = 0; i < cookies.size(); i++) {
				}
			}
		}

		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			List<Cookie> cookies = cookieStore.get(url.host());
			if (cookies != null) {
				for (int i = 0; i < cookies.size(); i++) {
				}
			}
			// An unknown host gets an empty list, so the request is sent without cookies.
			return cookies != null ? cookies : new ArrayList<Cookie>();
		}
	}).build();

	/**
	 * Holds the activity weakly, so a queued task does not keep a closed activity alive; if the
	 * activity has been collected, the task does nothing. An unknown action does nothing, and
	 * URL_REQUEST and FINISH_GETTING_FILES skip empty payloads.
	 */
	private class MessageTask implements Runnable {
		private WeakReference<TestActivity> activityRef = null;
		private int action = 0;
		private String payload = null;
		public static final int LOAD_LADDER_HOSTS = 1;
		public static final int URL_REQUEST = 2;
		public static final int FINISH_GETTING_FILES = 3;
		public MessageTask(TestActivity activity) {
			activityRef = new WeakReference<TestActivity>(activity);
		}

		@Override
		public void run() {
			if (activityRef.get() == null) {
				return;
			}

			if (action == LOAD_LADDER_HOSTS) {
				activityRef.get().loadLadderHosts();
			}

			if (action == URL_REQUEST) {
				if (!TextUtils.isEmpty(payload)) {
					activityRef.get().receiveUrlRequestMessageFromWeb(payload);
				}
			}

			if (action == FINISH_GETTING_FILES) {
				if (!TextUtils.isEmpty(payload)) {
					activityRef.get().receiveFinishGettingFilesMessageFromWeb(payload);
				}
			}
		}

		/**
		 * Returns the task itself so it can be passed straight to execute.
		 */
		public MessageTask setArguments(int action, String payload) {
			this.action = action;
			this.payload = payload;
			return this;
		}
	}
	/**
	 * Sets two cookies for the given URL, for example "enfi-uid=42" and "enfi-token=…", then syncs
	 * them to storage. session must be non-null, because it is dereferenced here.
	 */
	public static void syncWebViewCookies(Context context,String url, UserAccount session) {
		Log.e(logTag, "syncWebViewCookies()");
		CookieSyncManager.createInstance(context);
		com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, "enfi-uid=" + session.getUserId());
		cookieManager.setCookie(url, "enfi-token=" + session.getToken());
		CookieSyncManager.getInstance().sync();
	}
}
