/*
 * Hosts the main screen's four pages and connects them to a bound download service and to the
 * account data held by ApiClient. Setup runs in onPermissionsGranted: it starts and binds the
 * service, builds the source, downloading, downloaded and account pages into a ViewPager,
 * registers clipboard, page and ApiClient listeners, and queues an account refresh on a
 * single-worker executor. Task events and list snapshots from the service flow into the two
 * download pages on the UI thread, and user actions on those pages flow back as service calls,
 * several of them behind a confirmation dialog. Account, point, rate and traffic-package figures
 * are summed into a total plus the package that expires soonest, and both pages show the result.
 * Static helper classes hold the activity weakly, so the service connection and the ApiClient
 * listeners do not keep it alive, and onDestroy detaches them again.
 */
package com.pellavo.mobile.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.ExchangeRate;
import com.pellavo.mobile.account.PointInfo;
import com.pellavo.mobile.account.TrafficPackage;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.account2.DownloadedPage;
import com.pellavo.mobile.account2.DownloadingPage;
import com.pellavo.mobile.account2.SourceSearchView;
import com.pellavo.mobile.account2.SourceType;
import com.pellavo.mobile.account2.UserInfoView;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.service.DownloadService;
import com.pellavo.mobile.util.ActivityHolder;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.widget.dialog.BaseDialog;
import com.pellavo.mobile.widget.dialog.BatchOperateDialog;
import com.pellavo.mobile.widget.dialog.DeleteRemindDialog;
import com.pellavo.mobile.widget.dialog.FileOperateDialog;
import com.pellavo.mobile.widget.dialog.LoadingDialog;
import com.pellavo.mobile.widget.dialog.WelfareDialog;
import com.pellavo.mobile.widget.multiselect.ViewPagerAdapter;
import com.pellavo.mobile.wxapi.WXPayEntryActivity;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields stay null until onPermissionsGranted runs, which onCreate calls directly after
 * starting the login screen, so code that runs before that point must not touch the views or
 * pages.
 */
public class EnfiActivity extends BasePermissionActivity {

    private static final String logTag = "EnfiActivity";

    /**
     * Each tab is a layout with an icon and a label. Selecting a tab swaps every icon to its
     * selected or unselected image and recolors every label blue or gray.
     */
    private ViewPager viewPager = null;
    private LinearLayout sourceTab = null;
    private ImageView sourceIcon = null;
    private TextView sourceLabel = null;
    private LinearLayout downloadingTab = null;
    private ImageView downloadingIcon = null;
    private TextView downloadingLabel = null;
    private LinearLayout downloadedTab = null;
    private ImageView downloadedIcon = null;
    private TextView downloadedLabel = null;
    private LinearLayout accountTab = null;
    private ImageView accountIcon = null;
    private TextView accountLabel = null;

    /**
     * Page objects created in initViews. Their root views become the ViewPager pages, and their
     * listeners route user actions back into this activity.
     */
    private SourceSearchView sourceSearchPage = null;
    private DownloadingPage downloadingPage = null;
    private DownloadedPage downloadedPage = null;
    private UserInfoView accountPage = null;
    /**
     * The order is fixed at 0 source search, 1 downloading, 2 downloaded, 3 account. onBackPressed
     * and the select*Tab methods use these indexes directly.
     */
    private ArrayList<View> pages = null;
    private ViewPagerAdapter pagerAdapter = null;

    /**
     * At most one instance of each dialog is kept. Every show method first dismisses the instance
     * already stored in its field before creating a new one.
     */
    private LoadingDialog loadingDialog = null;
    private DeleteRemindDialog confirmDialog = null;
    private BaseDialog progressDialog = null;
    private FileOperateDialog shareDialog = null;
    private BatchOperateDialog moreMenuDialog = null;

    private ClipboardManager clipboardManager = null;

    /**
     * Set in onServiceBound once the binding connects, and null before then and after onDestroy.
     * For that reason the page and dialog callbacks check it before each service call.
     */
    private DownloadService downloadService = null;
    private DownloadServiceConnection serviceConnection = null;

    /**
     * Built with a size of 1 in onPermissionsGranted. refreshTask is submitted to it rather than
     * run directly, both at setup and from the downloading page's points click.
     */
    private SerialThreadPool taskExecutor = null;
    private RefreshRunnable refreshTask = null;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

    /**
     * Kept in fields so the same instances are handed to ApiClient in initListeners and replaced
     * with null in onDestroy.
     */
    private UserStateListener userStateListener = null;
    private TaskProgressListener taskProgressListener = null;
    private UserRefreshListener userRefreshListener = null;

    /**
     * Read and cleared in onResume. When it is true, resuming moves to the downloading tab.
     */
    private boolean needsRefresh = false;


    /**
     * Registers the activity with ActivityHolder, then starts the login screen with request code
     * 1. It does not wait for that result: it runs the whole setup at once through
     * onPermissionsGranted, and the login result is handled later in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHolder.setEnfiActivity(this);

        ZhugeSDK.getInstance().init(this.getApplicationContext());
        setContentView(R.layout.activity_enfi_layout);
        Intent login = new Intent(this, TempLogInActivity.class);
        startActivityForResult(login, 1);
        // The stay animation is used for both the enter and exit sides, so the login screen opens
        // without a visible slide.
        this.overridePendingTransition(R.anim.anim_activity_stay, R.anim.anim_activity_stay);

        onPermissionsGranted();
    }

    /**
     * Only calls super and never calls setIntent. getIntent in onActivityResult therefore keeps
     * returning the intent that first created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the tab switch, so one setting produces exactly one switch on
        // the next resume.
        if (needsRefresh) {
            needsRefresh = false;
            selectDownloadingTab();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the login screen started in onCreate, is handled. Results for other
        // codes are ignored here.
        switch (requestCode) {
            case 1:
                // The welfare dialog appears only when the result code is 3, data is present and
                // first_temp_login is true. Quantity and expire time default to 0 when their
                // extras are missing.
                if (resultCode == 3 && data != null && data.getBooleanExtra("first_temp_login", false)) {
                    long quantity = data.getLongExtra("first_temp_login_quantity", 0);
                    long expireTime = data.getLongExtra("first_temp_login_expire", 0);
                    WelfareDialog dialog = new WelfareDialog(this, quantity, expireTime);
                    dialog.show();
                }
                // This runs for any result code of the login request. A share link in the
                // launching intent is therefore opened once login returns, whether or not the
                // welfare dialog was shown.
                Intent intent = getIntent();
                // SHARE_CODE may be absent from the intent and is then passed on as null.
                if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("SHARE_URL"))) {
                    openParseActivity(intent.getStringExtra("SHARE_URL") , intent.getStringExtra("SHARE_CODE"));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Index 1 is the downloading page and 2 the downloaded page. When hideMultiSelect returns
        // true, the back press is consumed and goes no further.
        switch (viewPager.getCurrentItem()) {
            case 1:
                if (downloadingPage.hideMultiSelect()) {
                    return;
                }
                break;
            case 2:
                if (downloadedPage.hideMultiSelect()) {
                    return;
                }
                break;
        }
        // Otherwise the home screen is brought forward instead of calling super. The activity is
        // not finished this way and keeps its service binding and listeners.
        try {
            Intent backHome = new Intent(Intent.ACTION_MAIN);
            backHome.addCategory(Intent.CATEGORY_HOME);
            startActivity(backHome);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the clipboard listener and hands null to each ApiClient listener setter before
        // any other teardown.
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        ApiClient.setAccountListener(null);
        ApiClient.setLadderListener(null);
        ApiClient.setReadyListener(null);
        ActivityHolder.clearEnfiActivity();

        // Each of these dismiss helpers returns early when isFinishing is true.
        dismissLoadingDialog();
        dismissProgressDialog();
        dismissDeleteDialog();
        dismissShareDialog();
        dismissMoreMenu();

        // Clears both service callbacks before unbinding. The service was also started with
        // startService, so it can outlive this binding and would otherwise keep the anonymous
        // callbacks, which reference this activity.
        if (downloadService != null) {
            downloadService.setTaskCallback(null);
            downloadService.setStateListener(null);
        }
        // unbindService throws when the connection is not registered, and the catch absorbs that.
        try { unbindService(serviceConnection); } catch (Exception e) { e.printStackTrace(); }

        downloadService = null;
        serviceConnection = null;

        // Flushes the ZhugeSDK instance initialized in onCreate before the activity finishes being
        // destroyed.
        ZhugeSDK.getInstance().flush(this.getApplicationContext());
        super.onDestroy();
    }

    @Override
    protected void onPermissionsGranted() {
        // The clipboard manager has to exist before initListeners registers clipListener on it.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        serviceConnection = new DownloadServiceConnection(this);
        // From Android O on, the service is started with startForegroundService. Either start call
        // keeps the service running apart from the BIND_AUTO_CREATE binding made just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, DownloadService.class));
        } else {
            startService(new Intent(this, DownloadService.class));
        }
        bindService(new Intent(this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        taskExecutor = new SerialThreadPool(1);
        refreshTask = new RefreshRunnable(this);
        // Watches the clipboard for shared text. When one segment of that text starts with the
        // share-link prefix, it opens the parse screen with that link and with any four-character
        // code found in the other segments.
        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                // Only the first clip item is read, and a clip with no items is ignored. getText
                // is null for a non-text item, and the resulting exception from toString is
                // swallowed by the catch below.
                if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip().getItemCount() > 0) {
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    ClipData.Item item = clipData.getItemAt(0);
                    CharSequence message = item.getText();
                    Log.d("TAG", "复制、剪切的内容为：" + message);

                    try {
                        // the shared text separates link and code with non-breaking spaces
                        String[] messages = message.toString().split("\u00a0");
                        String shareUrl = null;
                        String shareCode = null;
                        // Each segment is tested for both the link and the code. If several
                        // segments qualify, the last one wins for each.
                        for (int i = 0; i < messages.length; i++) {
                            Log.e(logTag, "onPrimaryClipChanged() messages[" + i + "] = " + messages[i]);
                            if (!TextUtils.isEmpty(messages[i])) {
                                // The two fixed label prefixes are stripped before testing. A
                                // segment made of a label followed by ab12 therefore becomes ab12
                                // and is taken as the code.
                                String content = messages[i].replace("链接:", "").replace("提取码:", "");
                                if (!TextUtils.isEmpty(messages[i]) && content.startsWith("https://pan.baidu.com/s/")) {
                                    shareUrl = content;
                                }
                                if (!TextUtils.isEmpty(messages[i])) {
                                    Pattern pattern = Pattern.compile("[A-Za-z0-9-~]{4}");
                                    Matcher matcher = pattern.matcher(content);
                                    // matches() tests the whole segment, not a substring. ab12
                                    // qualifies, while ab123 does not.
                                    if (matcher.matches()) {
                                        shareCode = content;
                                    }
                                }
                            }
                        }
                        // Nothing is opened without a link, even if a code was found. A link found
                        // without a code is passed on with a null code.
                        if (!TextUtils.isEmpty(shareUrl)) {
                            openParseActivity(shareUrl, shareCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The helpers wrap this activity in weak references before initListeners registers them
        // with ApiClient.
        userStateListener = new UserStateListener(this);
        taskProgressListener = new TaskProgressListener(this);
        userRefreshListener = new UserRefreshListener(this);

        // initViews must run first. initListeners attaches listeners to the page objects it
        // creates, and the pages list below reads their root views.
        initViews();
        initListeners();
        initState();

        pages = new ArrayList<View>();
        pages.add(sourceSearchPage.getRootView());
        pages.add(downloadingPage.getRootView());
        pages.add(downloadedPage.getRootView());
        pages.add(accountPage.getRootView());

        pagerAdapter = new ViewPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);

        // Called after setAdapter, because moving to item 1 needs the pages in place.
        // runOnUiThread runs the selection at once here, since this is already the main thread.
        selectDownloadingTab();

        // This first refresh replaces the figures that initViews filled in from the values
        // ApiClient holds.
        taskExecutor.execute(refreshTask);//个人账户中需要的用户基本信息
    }

    /**
     * Only the downloading page takes the refreshed list. The downloaded page changes through
     * per-task events and the restore snapshots in onServiceBound.
     */
    private void updateDownloadList(List<DownloadEntity> entities) {
        downloadingPage.setData(entities);
    }

    // Finds the views, creates the pages and fills them with the cached account state
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.enfi_fragment_viewpager);
        sourceTab = (LinearLayout) findViewById(R.id.tools_source_layout);
        sourceIcon = (ImageView) findViewById(R.id.tools_source_iv);
        sourceLabel = (TextView) findViewById(R.id.tools_source_tv);
        downloadingTab = (LinearLayout) findViewById(R.id.tools_downloading_layout);
        downloadingIcon = (ImageView) findViewById(R.id.tools_downloading_iv);
        downloadingLabel = (TextView) findViewById(R.id.tools_downloading_tv);
        downloadedTab = (LinearLayout) findViewById(R.id.tools_downloaded_layout);
        downloadedIcon = (ImageView) findViewById(R.id.tools_downloaded_iv);
        downloadedLabel = (TextView) findViewById(R.id.tools_downloaded_tv);
        accountTab = (LinearLayout) findViewById(R.id.tools_account_layout);
        accountIcon = (ImageView) findViewById(R.id.tools_account_iv);
        accountLabel = (TextView) findViewById(R.id.tools_account_tv);

        sourceSearchPage = new SourceSearchView(this);
        downloadingPage = new DownloadingPage(this);
        downloadedPage = new DownloadedPage(this);
        accountPage = new UserInfoView(this);

        // Fills both pages from the ApiClient getters. refreshUserInfo replaces these values once
        // it finishes.
        UserAccount connectedUser = ApiClient.getCurrentUser();
        PointInfo pointInfo = ApiClient.getPointInfo();
        ArrayList<TrafficPackage> ladders = ApiClient.getTrafficPackages();
        ExchangeRate exchangeRate = ApiClient.getExchangeRate();
        String account;
        boolean isTemp;
        // With no user, the account shows as an empty, temporary one. A temporary user is shown by
        // account name and a formal user by email.
        if (connectedUser != null) {
            isTemp = connectedUser.isTemporary();
            account = isTemp ? connectedUser.getAccountName() : connectedUser.getEmail();
        } else {
            account = "";
            isTemp = true;
        }
        // traffic is the unused quantity (quantity minus used) summed over every non-null package.
        // nearestTraffic is the unused quantity of the package with the earliest expire time, and
        // a tie keeps the first one because the test is strict. Example: packages (quantity 100,
        // used 30, expire 500) and (50, 10, 200) give traffic 110, nearestExpire 200 and
        // nearestTraffic 40. A null or empty list leaves 0, -1 and Long.MAX_VALUE.
        long traffic = 0;
        long nearestTraffic = -1;
        long nearestExpire = Long.MAX_VALUE;
        if (ladders != null) {
            for (int i = 0; i < ladders.size(); i++) {
                TrafficPackage ladder = ladders.get(i);
                if (ladder != null) {
                    traffic += ladder.getQuantity() - ladder.getUsedQuantity();
                    if (ladder.getExpireTime() < nearestExpire) {
                        nearestExpire = ladder.getExpireTime();
                        nearestTraffic = ladder.getQuantity() - ladder.getUsedQuantity();
                    }
                }
            }
        }
        // -1 stands for unknown points or an unknown rate when ApiClient has no data. Example:
        // total 500 and used 120 give 380.
        long integration = pointInfo != null ? pointInfo.getTotalPoint() - pointInfo.getUsedPoint() : -1;
        long convertRate = exchangeRate != null ? exchangeRate.getPointToTraffic() : -1;
        downloadingPage.updateQuota(traffic, nearestTraffic, nearestExpire);
        accountPage.updateUserInfo(isTemp, account, traffic, integration, convertRate);
    }

    private void initListeners() {
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        sourceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSourceTab();
            }
        });
        downloadingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDownloadingTab();
            }
        });
        downloadedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDownloadedTab();
            }
        });
        accountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAccountTab();
            }
        });
        // A search query opens the web search screen with the default source type and the query as
        // SOURCE_URL.
        sourceSearchPage.setListener(new SourceSearchView.OnQueryListener() {
            @Override
            public void onQuery(String url) {
                Intent intent = new Intent(EnfiActivity.this, SourceSearchWebActivity.class);
                intent.putExtra("SOURCE_TYPE", SourceType.DEFAULT);
                intent.putExtra("SOURCE_URL", url);
                startActivity(intent);
            }
        });
        downloadingPage.setListener(new DownloadingPage.DownloadingPageListener() {
            @Override
            public void onIntegralClick() {
                // A tap on the points area queues one more account refresh on the single worker.
                taskExecutor.execute(refreshTask);
            }

            @Override
            public void onChargeClick() {
                startActivity(new Intent(EnfiActivity.this, WXPayEntryActivity.class));
            }

            @Override
            public void onDownloadClick() {
                //是否选择的是服务端解释
                if (getSharedPreferences("parse_type", Context.MODE_PRIVATE).getBoolean("online_parse", true)) {
                    Intent intent = new Intent(EnfiActivity.this, WebParseFileListActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(EnfiActivity.this, InputLinkActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemStop(String taskKey) {
                // While the service is not bound, stop, resume and restore taps are dropped
                // without feedback.
                if (downloadService != null) {
                    downloadService.stopTask(taskKey);
                }
            }

            @Override
            public void onItemResume(String taskKey) {
                if (downloadService != null) {
                    downloadService.resumeTask(taskKey);
                }
            }

            @Override
            public void onItemRestore(String taskKey) {
                if (downloadService != null) {
                    downloadService.restoreTask(taskKey);
                }
            }

            @Override
            public void onItemDelete(String taskKey) {
                // Single and batch deletes both go through a confirmation dialog before they reach
                // the service.
                confirmDeleteTask(taskKey);
            }

            @Override
            public void onDelete(ArrayList<String> taskKeys) {
                confirmDeleteTasks(taskKeys);
            }

            @Override
            public void onBatchClick() {
                showMoreMenu();
            }
        });
        downloadedPage.setListener(new DownloadedPage.DownloadedPageListener() {
            @Override
            public void onItemOpen(String filePath, String taskKey) {
                // Opening a finished file shows the share dialog for that file path and its task
                // key.
                showShareDialog(filePath, taskKey);
            }

            @Override
            public void onNoContentClick() {
                //是否选择的是服务端解释
                if (getSharedPreferences("parse_type", Context.MODE_PRIVATE).getBoolean("online_parse", true)) {
                    Intent intent = new Intent(EnfiActivity.this, WebParseFileListActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(EnfiActivity.this, InputLinkActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onDelete(ArrayList<String> filePaths) {
                confirmDeleteFiles(filePaths);
            }
        });
        accountPage.setListener(new UserInfoView.OnUserActionListener() {
            @Override
            public void onAccountClick() {
                // A tap on the account row leads to the formal login screen only when there is no
                // formal user.
                openLoginIfNeeded();
            }

            @Override
            public void onChargeClick() {
                startActivity(new Intent(EnfiActivity.this, WXPayEntryActivity.class));
            }

            @Override
            public void onExchangeClick() {
                Intent intent = new Intent(EnfiActivity.this, ExchangeActivity.class);
                startActivity(intent);
            }

            @Override
            public void onSettingsClick() {
                openSettings();
            }
        });
        // The same instances are cleared by passing null in onDestroy.
        ApiClient.setAccountListener(userStateListener);
        ApiClient.setLadderListener(taskProgressListener);
        ApiClient.setReadyListener(userRefreshListener);
    }

    /**
     * Recomputes the same totals as initViews from a pushed package list, except that
     * nearestTraffic starts at 0. A null or empty list therefore reports 0 instead of -1. Only the
     * quota on the downloading page and the traffic on the account page are refreshed.
     */
    private void updateTraffic(final ArrayList<TrafficPackage> ladders) {
        long traffic = 0;
        long nearestTraffic = 0;
        long nearestExpire = Long.MAX_VALUE;
        if (ladders != null) {
            for (int i = 0; i < ladders.size(); i++) {
                TrafficPackage ladder = ladders.get(i);
                if (ladder != null) {
                    traffic += ladder.getQuantity() - ladder.getUsedQuantity();
                    if (ladder.getExpireTime() < nearestExpire) {
                        nearestExpire = ladder.getExpireTime();
                        nearestTraffic = ladder.getQuantity() - ladder.getUsedQuantity();
                    }
                }
            }
        }
        final long total = traffic;
        final long remaining = nearestTraffic;
        final long expire = nearestExpire;

        // The sums are made on the calling thread, and only the view updates are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadingPage.updateQuota(total, remaining, expire);
                accountPage.updateTraffic(total);
            }
        });
    }

    /**
     * Posts a full account update to the UI thread, so refreshUserInfo can call it from any
     * thread, including the executor's worker.
     */
    private void updateAccountInfo(final boolean isTemp, final String account, final long traffic, final long nearestTraffic, final long nearestExpire, final long integration, final long convertRate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadingPage.updateQuota(traffic, nearestTraffic, nearestExpire);
                accountPage.updateUserInfo(isTemp, account, traffic, integration, convertRate);
            }
        });
    }

    /**
     * Clears the quota and shows the logged-out state on the UI thread. It is used when there is
     * no current user and when ApiClient reports a logout.
     */
    private void resetViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadingPage.clearQuota();
                accountPage.showLoggedOut();
            }
        });
    }

    /**
     * Rebuilds every account figure from three requests made one after another with the user's
     * token, then pushes them all to the pages through updateAccountInfo. A request that is
     * missing, fails or returns a bad body leaves its defaults in place instead of stopping the
     * others.
     */
    private void refreshUserInfo() {
        // Defaults used when data is absent: -1 marks unknown points, rate and nearest traffic,
        // and Long.MAX_VALUE marks that no package expires.
        String account = null;
        boolean isTemp = true;
        long traffic = 0;
        long integration = -1;
        long convertRate = -1;
        long nearestTraffic = -1;
        long nearestExpire = Long.MAX_VALUE;

        UserAccount connectedUser = ApiClient.getCurrentUser();
        if (connectedUser != null) {
            isTemp = connectedUser.isTemporary();
            if (isTemp) {
                account = connectedUser.getAccountName();
            } else {
                account = connectedUser.getEmail();
            }
            String token = connectedUser.getToken();
            // With an empty token no request is made. The account name, the default figures and
            // the speed limit are still applied below.
            if (!TextUtils.isEmpty(token)) {
                Response userResponse = ApiClient.getUserInfo(token);
                // Points are counted only for a successful response whose code is 0 and whose data
                // is non-empty. The data field is read as a string and parsed a second time.
                // Example: total_point 500 and used_point 120 give 380.
                if (userResponse != null && userResponse.isSuccessful()) {
                    try {
                        String responseData = userResponse.body().string();
                        JSONObject json = new JSONObject(responseData);
                        int code = json.getInt("code");
                        String userInfo = json.getString("data");
                        if (code == 0 && !TextUtils.isEmpty(userInfo)) {
                            JSONObject jsonUserInfo = new JSONObject(userInfo);
                            long totalIntegration = jsonUserInfo.getLong("total_point");
                            long usedIntegration = jsonUserInfo.getLong("used_point");
                            jsonUserInfo.getLong("seed_point");
                            integration = totalIntegration - usedIntegration;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Packages are summed the same way as in initViews, using the quantity,
                // usedQuantity and expire keys. A parse error part-way through keeps the sums made
                // up to that point.
                Response trafficResponse = ApiClient.getTraffic(token);
                if (trafficResponse != null) {
                    try {
                        String responseData = trafficResponse.body().string();
                        JSONObject json = new JSONObject(responseData);
                        int code = json.getInt("code");
                        String userTraffic = json.getString("data");
                        if (code == 0 && !TextUtils.isEmpty(userTraffic)) {
                            JSONObject jsonUserTraffic = new JSONObject(userTraffic);
                            JSONArray ladders = jsonUserTraffic.getJSONArray("packages");
                            if (ladders != null) {
                                for (int i = 0; i < ladders.length(); i++) {
                                    JSONObject ladderInfo = ladders.getJSONObject(i);
                                    if (ladderInfo != null) {
                                        long quantity = ladderInfo.getLong("quantity");
                                        long usedQuantity = ladderInfo.getLong("usedQuantity");
                                        long expireTime = ladderInfo.getLong("expire");
                                        traffic += quantity - usedQuantity;
                                        if (expireTime < nearestExpire) {
                                            nearestExpire = expireTime;
                                            nearestTraffic = quantity - usedQuantity;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The rate is read from a top-level point2traffic field, not from inside a data
                // wrapper.
                Response rateResponse = ApiClient.getRate(connectedUser.getToken());
                if (rateResponse != null && rateResponse.isSuccessful()) {
                    try {
                        String responseData = rateResponse.body().string();
                        JSONObject json = new JSONObject(responseData);
                        convertRate = json.getInt("point2traffic");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // With no remaining traffic the service gets a speed limit of 120, and with some
            // traffic it gets 0. The limit is changed only while the service is bound.
            if (downloadService != null) {
                if (traffic > 0) {
                    downloadService.setSpeedLimit(0);
                } else {
                    downloadService.setSpeedLimit(120);
                }
            }
            updateAccountInfo(isTemp, account, traffic, nearestTraffic, nearestExpire, integration, convertRate);
        } else {
            // Without a current user no request is made and the views are reset.
            resetViews();
        }
    }

    /**
     * Shows page 0 and marks only the source tab as selected. Unlike the other select methods it
     * changes the views directly, because it runs only from a click handler on the main thread.
     * Context.getColor exists from API 23, which is why each color has a version branch and why
     * NewApi is suppressed.
     */
    @SuppressLint("NewApi")
    private void selectSourceTab() {
        viewPager.setCurrentItem(0, false);
        sourceIcon.setBackgroundResource(R.mipmap.icon_source_search_selected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sourceLabel.setTextColor(getColor(R.color.enfi_blue));
        } else {
            sourceLabel.setTextColor(getResources().getColor(R.color.enfi_blue));
        }
        downloadingIcon.setBackgroundResource(R.mipmap.icon_downloading_unselected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadingLabel.setTextColor(getColor(R.color.enfi_gray));
        } else {
            downloadingLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
        }
        downloadedIcon.setBackgroundResource(R.mipmap.icon_downloaded_unselected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadedLabel.setTextColor(getColor(R.color.enfi_gray));
        } else {
            downloadedLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
        }
        accountIcon.setBackgroundResource(R.mipmap.icon_account_unselected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            accountLabel.setTextColor(getColor(R.color.enfi_gray));
        } else {
            accountLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
        }
    }

    /**
     * Shows page 1, asks the downloading page to update its storage figure, and marks only the
     * downloading tab as selected. Posting through runOnUiThread lets this public method be called
     * from any thread, such as onResume and setup.
     */
    @SuppressLint("NewApi")
    public void selectDownloadingTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(1, false);
                downloadingPage.updateStorage();

                sourceIcon.setBackgroundResource(R.mipmap.icon_source_search_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sourceLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    sourceLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
                downloadingIcon.setBackgroundResource(R.mipmap.icon_downloading_selected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    downloadingLabel.setTextColor(getColor(R.color.enfi_blue));
                } else {
                    downloadingLabel.setTextColor(getResources().getColor(R.color.enfi_blue));
                }
                downloadedIcon.setBackgroundResource(R.mipmap.icon_downloaded_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    downloadedLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    downloadedLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
                accountIcon.setBackgroundResource(R.mipmap.icon_account_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    accountLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    accountLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
            }
        });

    }

    /**
     * Shows page 2, asks the downloaded page to update its storage figure, and marks only the
     * downloaded tab as selected, on the UI thread.
     */
    @SuppressLint("NewApi")
    private void selectDownloadedTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(2, false);
                downloadedPage.updateStorage();
                sourceIcon.setBackgroundResource(R.mipmap.icon_source_search_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sourceLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    sourceLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
                downloadingIcon.setBackgroundResource(R.mipmap.icon_downloading_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    downloadingLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    downloadingLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
                downloadedIcon.setBackgroundResource(R.mipmap.icon_downloaded_selected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    downloadedLabel.setTextColor(getColor(R.color.enfi_blue));
                } else {
                    downloadedLabel.setTextColor(getResources().getColor(R.color.enfi_blue));
                }
                accountIcon.setBackgroundResource(R.mipmap.icon_account_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    accountLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    accountLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
            }
        });
    }

    /**
     * Shows page 3 and marks only the account tab as selected. No storage update is needed for
     * this page.
     */
    @SuppressLint("NewApi")
    private void selectAccountTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(3, false);
                sourceIcon.setBackgroundResource(R.mipmap.icon_source_search_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sourceLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    sourceLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
                downloadingIcon.setBackgroundResource(R.mipmap.icon_downloading_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    downloadingLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    downloadingLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
                downloadedIcon.setBackgroundResource(R.mipmap.icon_downloaded_unselected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    downloadedLabel.setTextColor(getColor(R.color.enfi_gray));
                } else {
                    downloadedLabel.setTextColor(getResources().getColor(R.color.enfi_gray));
                }
                accountIcon.setBackgroundResource(R.mipmap.icon_account_selected);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    accountLabel.setTextColor(getColor(R.color.enfi_blue));
                } else {
                    accountLabel.setTextColor(getResources().getColor(R.color.enfi_blue));
                }
            }
        });
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Replaces any open loading dialog, so each service phase shows its own text. Back presses and
     * outside touches cannot cancel it, so it closes only through dismissLoadingDialog.
     */
    private void showLoadingDialog(String info) {
        if (isFinishing()) {
            return ;
        }
        dismissLoadingDialog();
        try {
            loadingDialog = new LoadingDialog(EnfiActivity.this, info);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while finishing. Otherwise it closes the dialog if it is showing and always
     * drops the reference, even when dismiss throws.
     */
    private void dismissLoadingDialog() {
        if (isFinishing()) {
            return ;
        }
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;
    }

    /**
     * The dialog receives taskKey, but the confirm handler ignores its argument and uses the
     * captured taskKey. That key is passed to cancelTask with true.
     */
    private void confirmDeleteTask(final String taskKey) {
        if (isFinishing()) {
            return ;
        }
        dismissDeleteDialog();
        try {
            confirmDialog = new DeleteRemindDialog(EnfiActivity.this, "确定删除该文件？", taskKey,
                    new DeleteRemindDialog.OnDeleteConfirmListener() {
                        @Override
                        public void onConfirm(String key) {
                            if (downloadService != null) {
                                downloadService.cancelTask(taskKey, true);
                            }
                        }
                    });
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty selection shows a toast and opens no dialog. On confirm, all keys are
     * cancelled in one call and multi-select is closed, and both steps happen only while the
     * service is bound.
     */
    private void confirmDeleteTasks(final ArrayList<String> taskKeys) {
        if (isFinishing()) {
            return ;
        }
        if (taskKeys == null || taskKeys.size() == 0) {
            ToastUtil.showToast(EnfiActivity.this, "请选择文件", Toast.LENGTH_LONG);
            return ;
        }
        dismissDeleteDialog();
        try {
            confirmDialog = new DeleteRemindDialog(EnfiActivity.this, "确定删除这些文件？", "",
                    new DeleteRemindDialog.OnDeleteConfirmListener() {
                        @Override
                        public void onConfirm(String taskKey) {
                            if (downloadService != null) {
                                downloadService.cancelTasks(taskKeys, true);
                                downloadingPage.hideMultiSelect();
                            }
                        }
                    });
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used from the share dialog for a finished file. Deletion goes through removeTask rather than
     * cancelTask.
     */
    private void confirmDeleteFile(final String taskKey) {
        if (isFinishing()) {
            return ;
        }
        dismissDeleteDialog();
        try {
            confirmDialog = new DeleteRemindDialog(EnfiActivity.this, "确定删除该文件？", taskKey,
                    new DeleteRemindDialog.OnDeleteConfirmListener() {
                        @Override
                        public void onConfirm(String key) {
                            if (downloadService != null) {
                                downloadService.removeTask(taskKey, true);
                            }
                        }
                    });
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as confirmDeleteTasks, but for the downloaded page: the selected file paths go to
     * removeTasks, and that page's multi-select is closed.
     */
    private void confirmDeleteFiles(final ArrayList<String> filePaths) {
        if (isFinishing()) {
            return ;
        }
        if (filePaths == null || filePaths.size() == 0) {
            ToastUtil.showToast(EnfiActivity.this, "请选择文件", Toast.LENGTH_LONG);
            return ;
        }
        dismissDeleteDialog();
        try {
            confirmDialog = new DeleteRemindDialog(EnfiActivity.this, "确定删除这些文件？", "",
                    new DeleteRemindDialog.OnDeleteConfirmListener() {
                        @Override
                        public void onConfirm(String taskKey) {
                            if (downloadService != null) {
                                downloadService.removeTasks(filePaths, true);
                                downloadedPage.hideMultiSelect();
                            }
                        }
                    });
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and forgets the confirmation dialog. It does nothing while finishing or when no
     * dialog is stored.
     */
    private void dismissDeleteDialog() {
        if (isFinishing()) {
            return ;
        }
        try {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as dismissLoadingDialog, applied to the progress dialog field.
     */
    private void dismissProgressDialog() {
        if (isFinishing()) {
            return ;
        }
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    /**
     * The second argument is the task's key, which the dialog hands back when the file is deleted.
     */
    private void showShareDialog(String filePath, String taskKey) {
        if (isFinishing()) {
            return ;
        }
        dismissShareDialog();
        try {
            // A delete request from this dialog goes to confirmDeleteFile with the key it hands
            // back. That call replaces any open confirmation dialog.
            shareDialog = new FileOperateDialog(EnfiActivity.this, filePath, taskKey, new FileOperateDialog.OnFileDeleteListener() {
                @Override
                public void onDelete(String key) {
                    confirmDeleteFile(key);
                }
            });
            shareDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissShareDialog() {
        if (isFinishing()) {
            return ;
        }
        try {
            if (shareDialog != null) {
                shareDialog.dismiss();
                shareDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start, stop and retry in the batch menu map to resumeAll, stopAll and restoreAll on the
     * service. Each one is skipped while the service is unbound.
     */
    private void showMoreMenu() {
        if (isFinishing()) {
            return;
        }
        dismissMoreMenu();
        try {
            moreMenuDialog = new BatchOperateDialog(this);
            moreMenuDialog.setListener(new BatchOperateDialog.BatchOperateListener() {
                @Override
                public void onStart() {
                    if (downloadService != null) {
                        downloadService.resumeAll();
                    }
                }

                @Override
                public void onStop() {
                    if (downloadService != null) {
                        downloadService.stopAll();
                    }
                }

                @Override
                public void onRetry() {
                    if (downloadService != null) {
                        downloadService.restoreAll();
                    }
                }
            });
            moreMenuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissMoreMenu() {
        if (isFinishing()) {
            return;
        }
        try {
            if (moreMenuDialog != null) {
                moreMenuDialog.dismiss();
                moreMenuDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLoginIfNeeded() {
        UserAccount connectedUser = ApiClient.getCurrentUser();
        // Opens the formal login screen only for a missing or temporary user. For a formal account
        // the tap does nothing.
        if (connectedUser == null || (connectedUser != null && connectedUser.isTemporary())) {
            Intent intent = new Intent(EnfiActivity.this, FormalLogInInterfaceActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_activity_up, R.anim.anim_activity_stay);
        }
    }

    /**
     * Sends a share link and code to the parse screen chosen by the online_parse preference. Both
     * screens get the same SHARE_URL and SHARE_CODE extras, and a null code is passed as null.
     */
    private void openParseActivity(String url, String password) {
        //是否选择的是服务端解释
        if (getSharedPreferences("parse_type", Context.MODE_PRIVATE).getBoolean("online_parse", true)) {
            Intent intent = new Intent(EnfiActivity.this, WebParseFileListActivity.class);
            intent.putExtra("SHARE_URL", url);
            intent.putExtra("SHARE_CODE", password);
            startActivity(intent);
        } else {
            Intent intent = new Intent(EnfiActivity.this, InputLinkActivity.class);
            intent.putExtra("SHARE_URL", url);
            intent.putExtra("SHARE_CODE", password);
            startActivity(intent);
        }
    }

    private void initState() {
    }

    /**
     * Runs when the binding connects. It stores the service, registers the task and state
     * callbacks, then loads the current lists into both pages. The cast assumes the binder is the
     * service's LocalBinder.
     */
    private void onServiceBound(IBinder binder) {
        downloadService = ((DownloadService.LocalBinder) binder).getService();
        if (downloadService != null) {
            // Every task event forwards the same task to both pages on the UI thread, leaving each
            // page to handle it. Only onTasksRefreshed replaces a whole list, and only the
            // downloading one.
            downloadService.setTaskCallback(new DownloadService.TaskCallback() {
                @Override
                public void onTasksRefreshed(final List<DownloadEntity> tasks) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDownloadList(tasks);
                        }
                    });
                }

                @Override
                public void onPreTask(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskPending(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskStarted(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskResumed(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskRunning(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskStopped(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskCancelled(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskFailed(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }

                @Override
                public void onTaskCompleted(final DownloadTask task) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.onTaskUpdate(task);
                            downloadedPage.onTaskUpdate(task);
                        }
                    });
                }
            });
            // Each phase opens the loading dialog with its own text, replacing the previous one,
            // and that includes onLoadEnd. Only onRestoreEnd closes it, after both lists have been
            // reloaded.
            downloadService.setStateListener(new DownloadService.StateListener() {
                @Override
                public void onLoadStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDialog("继续任务");
                        }
                    });
                }

                @Override
                public void onLoadEnd() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDialog("重新开启任务");
                        }
                    });
                }

                @Override
                public void onPauseStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDialog("停止任务");
                        }
                    });
                }

                @Override
                public void onRemoveStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDialog("删除任务");
                        }
                    });
                }

                @Override
                public void onRestoreEnd() {
                    // Both lists are read on the callback's thread and handed to the pages only on
                    // the UI thread.
                    final List<DownloadEntity> downloadingTasks = downloadService.getDownloadingTasks();
                    final List<DownloadEntity> downloadedFiles = downloadService.getCompletedTasks();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadingPage.setData(downloadingTasks);
                            downloadedPage.setData(downloadedFiles);
                            dismissLoadingDialog();
                        }
                    });
                }
            });
            // An initial snapshot fills both pages before any task event arrives.
            final List<DownloadEntity> downloadingTasks = downloadService.getDownloadingTasks();
            final List<DownloadEntity> downloadedFiles = downloadService.getCompletedTasks();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadingPage.setData(downloadingTasks);
                    downloadedPage.setData(downloadedFiles);
                }
            });
        }
    }

    /**
     * Holds the activity weakly, so the system's hold on the connection does not keep a destroyed
     * activity alive. If the activity has been collected, onServiceBound is simply skipped.
     */
    static class DownloadServiceConnection implements ServiceConnection {
        final WeakReference<EnfiActivity> activityRef;

        public DownloadServiceConnection(EnfiActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (activityRef.get() != null) {
                activityRef.get().onServiceBound(service);
            }
        }

        /**
         * Nothing is cleared on disconnect, so downloadService keeps its old reference until
         * onDestroy sets it to null.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Submitted to taskExecutor. It calls refreshUserInfo on the executor's thread and does
     * nothing once the activity has been collected.
     */
    private static class RefreshRunnable implements Runnable {
        private WeakReference<EnfiActivity> activityRef = null;

        public RefreshRunnable(EnfiActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                activityRef.get().refreshUserInfo();
            }
        }
    }

    /**
     * Registered with ApiClient as the account listener. A login triggers a full refresh and a
     * logout resets the quota and account views.
     */
    private static class UserStateListener implements ApiClient.AccountListener {
        private WeakReference<EnfiActivity> activityRef = null;

        public UserStateListener(EnfiActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLogin(UserAccount user) {
            if (activityRef.get() != null) {
                activityRef.get().refreshUserInfo();
            }
        }

        @Override
        public void onLogout() {
            if (activityRef.get() != null) {
                activityRef.get().resetViews();
            }
        }
    }

    /**
     * Registered as ApiClient's ladder listener. It forwards each pushed package list to
     * updateTraffic.
     */
    private static class TaskProgressListener implements ApiClient.LadderListener {
        private WeakReference<EnfiActivity> activityRef = null;

        public TaskProgressListener(EnfiActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLadders(ArrayList<TrafficPackage> packages) {
            if (activityRef.get() != null) {
                activityRef.get().updateTraffic(packages);
            }
        }
    }

    /**
     * Registered as ApiClient's ready listener. onReady runs refreshUserInfo, with its requests,
     * on whichever thread delivers the callback.
     */
    private static class UserRefreshListener implements ApiClient.ReadyListener {
        private WeakReference<EnfiActivity> activityRef = null;

        public UserRefreshListener(EnfiActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReady() {
            if (activityRef.get() != null) {
                activityRef.get().refreshUserInfo();
            }
        }
    }
}
