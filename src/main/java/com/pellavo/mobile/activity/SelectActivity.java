/*
 * Fills a selectable list from the file list that ShareListApi holds, and binds to DownloadService
 * as soon as the screen is created. A tap on download sends the selected items to
 * ShareListApi.parseFileList on a background thread. That call also receives the current user's id
 * and token and the saved share url, share code and verify values. Each returned item with at
 * least one download url is queued in the service. If any item was queued, ActivityHolder selects
 * the downloading tab and the screen closes; otherwise the button is enabled again.
 */
package com.pellavo.mobile.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.service.DownloadService;
import com.pellavo.mobile.share.ResourceInfo;
import com.pellavo.mobile.share.ShareListApi;
import com.pellavo.mobile.util.ActivityHolder;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.widget.multiselect.FileSelectAdapter;

import java.util.ArrayList;

/**
 * Lists the files of the share in ShareListApi.getFileList(), lets the user select them, gets their
 * download links and hands each to DownloadService, then returns to the downloading tab.
 */
public class SelectActivity extends BasePermissionActivity {

    private FileSelectAdapter adapter = null;
    private TextView selectAllText = null;
    private Button downloadButton = null;
    private DownloadService downloadService = null;

    /**
     * The service is held only while bound. downloadService stays null until the connection
     * callback arrives, and download() refuses to start before then.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((DownloadService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_select_layout);
        selectAllText = (TextView) findViewById(R.id.select_all_tv);
        downloadButton = (Button) findViewById(R.id.select_download_btn);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.select_recyclerview);

        adapter = new FileSelectAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setItems(ShareListApi.getFileList());
        adapter.setSelectChangeListener(new FileSelectAdapter.OnSelectChangeListener() {
            @Override
            public void onAllSelectChanged(boolean state) {
                // The label switches between select-all and cancel-select-all as the adapter
                // reports whether every item is selected.
                selectAllText.setText(state ? "取消全选" : "全选");
            }

            @Override
            public void onHasSelectionChanged(boolean hasSelection) {
                downloadButton.setEnabled(hasSelection);
            }
        });
        // The button starts disabled because nothing is selected yet. After this, only the
        // adapter's selection callback and download() turn it on and off.
        downloadButton.setEnabled(false);

        findViewById(R.id.toolbar_left_iv_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One text works as a toggle: when everything is already selected, a tap clears
                // the selection; otherwise it selects all.
                if (adapter.isAllSelected()) {
                    adapter.deselectAll();
                } else {
                    adapter.selectAll();
                }
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });

        // BIND_AUTO_CREATE creates the service if it is not already running; the binding lasts
        // until onDestroy.
        bindService(new Intent(this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException when the connection is not registered, so
        // that failure is logged instead of interrupting the teardown.
        try { unbindService(serviceConnection); } catch (Exception e) { e.printStackTrace(); }
        super.onDestroy();
    }

    private void download() {
        // Copies the selected values into a new list, so later taps on the list do not change what
        // the background thread works on.
        final ArrayList<ResourceInfo> selected = new ArrayList<ResourceInfo>(adapter.getSelectedItems().values());
        final UserAccount user = ApiClient.getCurrentUser();
        // Does nothing, silently, when there is no selection, no logged-in user, or the service is
        // not yet bound, for example on a tap right after the screen opens.
        if (selected.isEmpty() || user == null || downloadService == null) {
            return;
        }
        // Disabled before the thread starts, so a second tap cannot start a second batch. It is
        // enabled again only when no link was obtained.
        downloadButton.setEnabled(false);
        ZhugeEventReporter.reportBatchDownloadStart(MyApplication.getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String shareUrl = ShareListApi.getShareUrl();
                final String shareCode = ShareListApi.getShareCode();
                // The error listener may be called on this background thread, which is why
                // showMessage posts each toast to the UI thread.
                ArrayList<ResourceInfo> parsed = ShareListApi.parseFileList(user.getUserId(), user.getToken(),
                        shareUrl, shareCode, selected, ShareListApi.getVerifyCode(), ShareListApi.getVerifyCodeStr(),
                        new ShareListApi.ErrorListener() {
                            @Override
                            public void onErrorCode(int code) {
                                showMessage("获取下载地址失败：" + code);
                            }

                            @Override
                            public void onErrorMessage(String message) {
                                showMessage(message);
                            }
                        });
                String dirname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                int started = 0;
                for (ResourceInfo info : parsed) {
                    // Items that came back without a download url are skipped, and started counts
                    // only the items handed to the service; for example, 3 selected with 1 lacking
                    // urls gives 2.
                    if (info.getDownloadUrls() != null && !info.getDownloadUrls().isEmpty()) {
                        downloadService.enqueue(info, dirname, info.getTitle(), shareUrl, shareCode, null);
                        started++;
                    }
                }
                // With nothing queued, the screen stays open and the button is re-enabled through
                // runOnUiThread, because views may only be touched on the UI thread.
                if (started == 0) {
                    ZhugeEventReporter.reportBatchDownloadGetLinkFailed(MyApplication.getContext(), shareUrl, shareCode);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadButton.setEnabled(true);
                        }
                    });
                    return;
                }
                ZhugeEventReporter.reportBatchDownloadGetLinkSuccess(MyApplication.getContext());
                ActivityHolder.selectEnfiDownloadingTab();
                finish();
            }
        }).start();
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(SelectActivity.this, message, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    protected void onPermissionsGranted() {

    }
}
