/*
 * Takes a share link, plus an optional share code and verification code, and turns it into a file
 * list before opening SelectActivity. After permissions are granted, onPermissionsGranted builds a
 * single-thread executor, one ParseTask and one ParseCallback, and wires the views. When the
 * launching intent carries SHARE_URL, it also fills the fields and starts parsing at once.
 * startParsing uses the parsing flag so only one ParseTask is queued at a time. parseLink runs on
 * the executor thread: it checks the fields, fetches a host list and then the file list, posting
 * its toasts and dialog changes through runOnUiThread. Server error codes come back through
 * ParseCallback, which can reveal the share-code or verification-code field so that the next
 * attempt sends it.
 */
package com.pellavo.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.ApiResult;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.share.ResourceInfo;
import com.pellavo.mobile.share.ShareListApi;
import com.pellavo.mobile.util.ActivityHolder;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * onCreate only sets the layout and asks for permissions; the real setup waits for the
 * onPermissionsGranted callback, so the widget and business fields below stay null until it runs.
 */
public class InputLinkActivity extends BasePermissionActivity {
    private final static String TAG = InputLinkActivity.class.getSimpleName();

    // UI widgets
    private LinearLayout toolbarLeftLayout = null;
    /**
     * Bound by initViews. shareCodeLayout and verifyCodeLayout become visible only when
     * ParseCallback asks for those codes.
     */
    private EditText linkEdit = null;
    private LinearLayout shareCodeLayout = null;
    private EditText shareCodeEdit = null;
    private LinearLayout verifyCodeLayout = null;
    private EditText verifyCodeEdit = null;
    private Button highSpeedButton = null;
    /**
     * Replaced on each showLoading and set to null by hideLoading, so at most one dialog is
     * tracked at a time.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * Set by requireShareCode and requireVerifyCode and never cleared in this class. Once the
     * server has asked for a code, every later attempt rejects an empty field before any network
     * call.
     */
    private boolean shareCodeRequired = false;
    private boolean verifyCodeRequired = false;
    /**
     * True from startParsing until parseLink returns on a failure path or with an empty list.
     * While it is true, button taps are ignored. It stays true on success because the activity
     * finishes.
     */
    private boolean parsing = false;
    /**
     * The last link and share code read by parseLink, kept so that ParseCallback can attach them
     * to failure reports through getShareUrl and getShareCode.
     */
    private String shareUrl = null;
    private String shareCode = null;

    // business logic
    private UserAccount session = null;
    /**
     * Runs ParseTask, so the blocking network calls in parseLink happen off the UI thread.
     */
    private SerialThreadPool taskExecutor = null;
    /**
     * Both hold the activity only through a WeakReference, so a queued or running task does not
     * keep a destroyed activity reachable.
     */
    private ParseTask parseTask = null;
    private ParseCallback parseCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance in ActivityHolder; onDestroy clears the registration.
        ActivityHolder.setInputLinkActivity(InputLinkActivity.this);
        ZhugeEventReporter.reportAddTask(MyApplication.getInstance());
        setSwipeEnabled(true);
        setContentView(R.layout.activity_input_link_layout);

        // 进行权限检测
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        // init business vars
        taskExecutor = new SerialThreadPool(1);
        // One ParseTask instance is reused for every attempt. It holds no input of its own, and
        // parseLink reads the fields again each time it runs.
        parseTask = new ParseTask(InputLinkActivity.this);
        parseCallback = new ParseCallback(InputLinkActivity.this);

        // initiate UI widgets
        initViews();

        // 监听事件
        initListeners();

        initState();

        // The session is read once here. The text watcher and parseLink both check this cached
        // value rather than asking ApiClient again.
        session = ApiClient.getCurrentUser();

        // With no token, the button is disabled and any link from the intent is not parsed. The
        // text watcher applies the same token test, so typing cannot enable the button either.
        if (session == null || TextUtils.isEmpty(session.getToken())) {

            ToastUtil.showToast(InputLinkActivity.this, "请登录", Toast.LENGTH_LONG);
            highSpeedButton.setEnabled(false);
            highSpeedButton.setBackgroundResource(R.drawable.background_custom_disable_button);
        } else {

            Intent intent = getIntent();
            // A caller can pass SHARE_URL and an optional SHARE_CODE extra to prefill the fields
            // and start parsing without a tap.
            if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("SHARE_URL"))) {

                try {
                    shareUrl = intent.getStringExtra("SHARE_URL");
                    shareCode = intent.getStringExtra("SHARE_CODE");
                    if (!TextUtils.isEmpty(shareUrl)) {
                        linkEdit.setText(shareUrl);
                    }
                    if (!TextUtils.isEmpty(shareCode)) {
                        shareCodeEdit.setText(shareCode);
                    }

                    // Reads the link back from the field rather than from shareUrl. Calling
                    // setText above has already fired the text watcher, which enables the button.
                    if (linkEdit.getText() != null && (!TextUtils.isEmpty(linkEdit.getText().toString()))) {
                        startParsing();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        ActivityHolder.clearInputLinkActivity();
        hideLoading();
        super.onDestroy();
    }

    // 初始化UI组件
    private void initViews() {
        toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        linkEdit = (EditText) findViewById(R.id.input_link_edit);
        shareCodeLayout = (LinearLayout) findViewById(R.id.input_share_code_layout);
        shareCodeEdit = (EditText) findViewById(R.id.input_share_code_edit);
        verifyCodeLayout = (LinearLayout) findViewById(R.id.input_verify_code_layout);
        verifyCodeEdit = (EditText) findViewById(R.id.input_verify_code_edit);
        highSpeedButton = (Button) findViewById(R.id.high_speed_download_btn);
    }

    // 注册监听器
    private void initListeners() {

        // 点击Toobar返回按钮，退出Activity
        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 输入链接后监听事件
        linkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The button is enabled only when there is a token and the text is non-empty.
                // afterTextChanged repeats the same test, so both callbacks leave the button in
                // the same state.
                if (session == null || TextUtils.isEmpty(session.getToken())
                        || s == null || TextUtils.isEmpty(s.toString())) {

                    highSpeedButton.setEnabled(false);
                    highSpeedButton.setBackgroundResource(R.drawable.background_custom_disable_button);

                } else {

                    highSpeedButton.setEnabled(true);
                    highSpeedButton.setBackgroundResource(R.drawable.background_custom_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (session == null || TextUtils.isEmpty(session.getToken())
                        || s == null || TextUtils.isEmpty(s.toString())) {

                    highSpeedButton.setEnabled(false);
                    highSpeedButton.setBackgroundResource(R.drawable.background_custom_disable_button);

                } else {

                    highSpeedButton.setEnabled(true);
                    highSpeedButton.setBackgroundResource(R.drawable.background_custom_button);
                }
            }
        });

        // 点击极速下载按钮，开始解析
        highSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while a parse is in flight are dropped by the guard in startParsing.
                startParsing();
            }
        });
    }

    // start parsing
    private void startParsing() {
        // The flag is set here on the UI thread and cleared by parseLink on the executor thread.
        // Without this guard, each tap would queue another ParseTask behind the running one.
        if (!parsing) {
            parsing = true;
            taskExecutor.execute(parseTask);
        }
    }

    // parse file list
    private void parseLink() {
        // Cleared first, so that failure reports for this attempt don't carry values left over
        // from an earlier attempt when a field reads as null.
        shareUrl = null;
        shareCode = null;
        // check share url
        String url = "";
        if (linkEdit.getText() != null) {
            url = linkEdit.getText().toString();
            shareUrl = url;
        }
        // Each validation failure posts a toast, clears parsing so the user can try again, and
        // returns before any network call is made.
        if (TextUtils.isEmpty(url)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(InputLinkActivity.this, "分享链接不能为空!", Toast.LENGTH_LONG);
                }
            });

            parsing = false;
            return;
        }

        //  check share code
        String shareCode = "";
        if (shareCodeEdit.getText() != null) {

            shareCode = shareCodeEdit.getText().toString();
            this.shareCode = shareCode;
        }
        // An empty share code is accepted unless an earlier attempt received the server's request
        // for one. The verification-code check below follows the same rule.
        if (shareCodeRequired && TextUtils.isEmpty(shareCode)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(InputLinkActivity.this, "分享码不能为空!", Toast.LENGTH_LONG);
                }
            });

            parsing = false;
            return;
        }

        // check verification code
        String verificationCode = "";
        if (verifyCodeEdit.getText() != null) {

            verificationCode = verifyCodeEdit.getText().toString();
        }
        if (verifyCodeRequired && TextUtils.isEmpty(verificationCode)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(InputLinkActivity.this, "验证码不能为空!", Toast.LENGTH_LONG);
                }
            });


            parsing = false;
            return;
        }

        // show a loading dialog
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("解析中");
            }
        });


        // The cached session is checked again here. Without a token, no network call is made; the
        // final else branch posts a toast and clears parsing.
        if (session != null && !TextUtils.isEmpty(session.getToken())) {
            ZhugeEventReporter.reportStartExtractingFromShareUrl(MyApplication.getInstance());
            // A synchronous call on the executor thread. A null response means the request failed,
            // and result.getError supplies the text for the toast.
            ApiResult result = ApiClient.fetchLaddersSync(session.getToken());
            if (result.getResponse() == null) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        ToastUtil.showToast(InputLinkActivity.this, "获取Ladder服务器链接失败 , error :" + result.getError(), Toast.LENGTH_LONG);
                    }
                });
                parsing = false;
                return;
            }


            try {
                // Reads the whole body as text and expects a JSON array. For example, ["a","b"]
                // gives a two-entry list; malformed JSON lands in the catch below.
                String responseBodyStr = result.getResponse().body().string();
                Log.e(TAG, "onResponse() responseBodyStr = " + responseBodyStr);
                JSONArray jsonArray = new JSONArray(responseBodyStr);
                ArrayList<String> ladderList = new ArrayList<String>();
                for (int i = 0 ; i < jsonArray.length() ; i++) {
                    ladderList.add(jsonArray.getString(i));
                }
                // An empty array such as [] counts as a failure, because no host would be
                // available for the file-list request.
                if (ladderList.size() <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            ToastUtil.showToast(InputLinkActivity.this, "获取Ladder服务器链接失败" , Toast.LENGTH_LONG);
                        }
                    });
                    parsing = false;
                    return;
                }


                // The host list is stored in ShareListApi before fetchFileList is called below.
                ShareListApi.setHostList(ladderList);
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        ToastUtil.showToast(InputLinkActivity.this, "获取Ladder服务器链接失败 , error :" + e.getMessage(), Toast.LENGTH_LONG);
                    }
                });
                parsing = false;
                return;
            }

            // get file list
            ArrayList<ResourceInfo> fileList = null;
            try {
                // parseCallback is passed in to receive error messages and codes. A thrown
                // exception is handled separately in the catch, which hides the dialog, shows the
                // exception message and clears parsing.
                fileList = ShareListApi.fetchFileList(session.getUserId(),
                        session.getToken(), url,
                        shareCode, verificationCode, "",
                        parseCallback);
            } catch (final Exception ex) {
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        ToastUtil.showToast(InputLinkActivity.this, "获取分享链接文件列表失败！" + ex.getMessage(), Toast.LENGTH_LONG);
                    }
                });
                parsing = false;
                return;
            }

            // hide the loading dialog
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            });


            // load page
            if (fileList == null || fileList.size() == 0) {
                // A null or empty list ends the attempt without a toast here; any explanation
                // comes through parseCallback. Clearing parsing lets the user try again, for
                // example once a code field has appeared.
                parsing = false;
                ZhugeEventReporter.reportExtractFileListEmpty(MyApplication.getInstance());
            } else {
                ZhugeEventReporter.reportExtractFileListSuccess(MyApplication.getInstance());
                // The list is handed over through ShareListApi.setFileList rather than through
                // intent extras. This screen is then finished with parsing still set, so no second
                // attempt can start.
                ShareListApi.setFileList(fileList);
                startActivity(new Intent(InputLinkActivity.this, SelectActivity.class));
                finish();
            }

        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(InputLinkActivity.this, "请登录!", Toast.LENGTH_LONG);
                }
            });
            parsing = false;
            return;
        }


    }

    /**
     * Read by ParseCallback for failure reports. The value is null before the first parse, and it
     * is also null if parseLink found the field's text null.
     */
    private String getShareUrl() {
        return shareUrl;
    }

    private String getShareCode() {
        return shareCode;
    }

    // require share code
    private void requireShareCode() {
        // The flag takes effect on the next parseLink call. The toast and the layout change are
        // posted with runOnUiThread, so this works from whichever thread ParseCallback is called
        // on.
        shareCodeRequired = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(InputLinkActivity.this, "请输入提取码", Toast.LENGTH_LONG);

                shareCodeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // require verification code
    private void requireVerifyCode() {
        verifyCodeRequired = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(InputLinkActivity.this, "请输入验证码", Toast.LENGTH_LONG);
                verifyCodeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // show a message toast on the UI thread
    private void showMessage(final String message) {
        // Posts the toast with runOnUiThread, so ParseCallback can call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(InputLinkActivity.this, message, Toast.LENGTH_LONG);
            }
        });
    }

    // show loading dialog
    private void showLoading(String message) {
        // Does nothing while the activity is finishing, so no dialog is attached to a closing
        // window. Any existing dialog is dismissed first, so only one is ever tracked.
        if (isFinishing()) {
            return;
        }
        hideLoading();

        try {
            loadingDialog = new LoadingDialog(this, message);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // hide loading dialog
    private void hideLoading() {
        // Returns early while finishing. Otherwise the field is set to null even if dismiss
        // throws, so the next showLoading starts fresh.
        if (isFinishing()) {
            return;
        }

        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;
    }

    // currently does nothing
    private void initState() {
    }

    // parse task
    private static class ParseTask implements Runnable {
        /**
         * run does nothing once the activity has been collected; otherwise it calls parseLink on
         * the executor thread.
         */
        private WeakReference<InputLinkActivity> activityRef = null;

        public ParseTask(InputLinkActivity activity) {
            activityRef = new WeakReference<InputLinkActivity>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                activityRef.get().parseLink();
            }
        }
    }

    // parse callback
    private static class ParseCallback implements ShareListApi.ErrorListener {
        /**
         * Turns ShareListApi error callbacks into toasts, code prompts and event reports, each
         * guarded by a fresh activityRef.get() check.
         */
        private WeakReference<InputLinkActivity> activityRef = null;

        public ParseCallback(InputLinkActivity activity) {
            activityRef = new WeakReference<InputLinkActivity>(activity);
        }

        @Override
        public void onErrorMessage(String errorMessage) {
            if (activityRef.get() != null) {
                activityRef.get().showMessage(errorMessage);
                // The message is shown and reported together with the link and share code of the
                // current attempt.
                ZhugeEventReporter.reportExtractFailed(MyApplication.getInstance(), errorMessage, activityRef.get().getShareUrl(), activityRef.get().getShareCode());
            }
        }

        @Override
        public void onErrorCode(int errorCode) {
            // Every code is first reported with the current link and share code. Most codes then
            // only show a toast. 50102 and 50103 set the matching required flag and reveal its
            // field. 50104 and 50201 also report an invalid link. Any other code does nothing
            // more.
            if (activityRef.get() != null) {
                ZhugeEventReporter.reportExtractFailed(MyApplication.getInstance(), "error code = " + errorCode, activityRef.get().getShareUrl(), activityRef.get().getShareCode());
            }
            // activityRef.get() is called again in each case, because the activity may be
            // collected between calls. In that case 50104 still reports, with a null link.
            switch (errorCode) {
                case 50001: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("没有授权！");
                    }
                    break;
                }
                case 50002: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("参数错误！");
                    }
                    break;
                }
                case 50003: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("token过期！");
                    }
                    break;
                }
                case 50004: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("服务器繁忙！");
                    }
                    break;
                }
                case 50005: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("网络错误！");
                    }
                    break;
                }
                case 50006: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("接口不可用！");
                    }
                    break;
                }
                case 50101: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("url错误！");
                    }
                    break;
                }
                // Sets shareCodeRequired and shows the share-code field through requireShareCode.
                // The need-share-code event is reported even if the activity is already gone.
                case 50102: {
                    if (activityRef.get() != null) {
                        activityRef.get().requireShareCode();
                    }
                    ZhugeEventReporter.reportExtractNeedShareCode(MyApplication.getInstance());
                    break;
                }
                // Works the same way as 50102, but for the verification-code field and its own
                // event.
                case 50103: {
                    if (activityRef.get() != null) {
                        activityRef.get().requireVerifyCode();
                    }
                    ZhugeEventReporter.reportExtractNeedVerCode(MyApplication.getInstance());
                    break;
                }
                case 50104: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("分享链接格式不正确或者不可用！");
                        ZhugeEventReporter.reportExtractShareUrlInvalid(MyApplication.getInstance(), activityRef.get().getShareUrl());
                    } else {
                        ZhugeEventReporter.reportExtractShareUrlInvalid(MyApplication.getInstance(), null);
                    }
                    break;
                }
                case 50201: {
                    if (activityRef.get() != null) {
                        activityRef.get().showMessage("解析错误！");
                        ZhugeEventReporter.reportExtractShareUrlInvalid(MyApplication.getInstance(), activityRef.get().getShareUrl());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
