/*
 * Builds the active-downloads page: a quota header with a balance and an expiry reminder, a
 * swipeable task list, an empty-state prompt, a floating download button, a storage bar and a
 * multi-select overlay. The constructor runs findViews, bindListeners and loadData in order, and
 * each user action is forwarded to one DownloadingPageListener. onTaskUpdate passes every non-null
 * task to the list adapter, whose emptiness reports switch between the list and the prompt on the
 * UI thread. Opening the multi-select overlay disables the batch control and shrinks the button,
 * and closing it reverses both. Vertical swipes on the list also show or hide the button.
 */
package com.pellavo.mobile.account2;

import android.app.Activity;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.pellavo.mobile.R;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.StorageUtil;
import com.pellavo.mobile.widget.SlideRecyclerView;
import com.pellavo.mobile.widget.StorageBar;
import com.pellavo.mobile.widget.multiselect.DownloadingAdapter;
import com.pellavo.mobile.widget.multiselect.DownloadingMultiSelectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is a plain holder of an inflated view tree, so a caller places getRootView() into its
 * own container and calls setListener to receive actions.
 */
public class DownloadingPage {
    private static final String TAG = "DownloadingPage";

    private Activity activity = null;
    private View rootView = null;

    private ImageView integralIcon = null;
    private TextView integralTitleText = null;
    private TextView integralBalanceText = null;
    private TextView integralRemindText = null;
    private LinearLayout batchOperateLayout = null;
    private Button chargeButton = null;

    private ImageView noContentIcon = null;
    private LinearLayout noContentLayout = null;
    private TextView noContentText = null;

    private SlideRecyclerView downloadingRecycler = null;
    private FloatingActionButton downloadFab = null;
    private StorageBar storageBar = null;

    private DownloadingAdapter adapter = null;

    private RelativeLayout multiSelectLayout = null;
    private RecyclerView multiSelectRecycler = null;
    private LinearLayout selectAllLayout = null;
    private LinearLayout deleteLayout = null;
    private LinearLayout cancelSelectLayout = null;
    private ImageView selectAllIcon = null;
    private TextView selectAllText = null;

    private DownloadingMultiSelectAdapter multiSelectAdapter = null;

    private DownloadingPageListener listener = null;
    private List<DownloadEntity> data = null;

    private long balance = 0;
    private long traffic = 0;
    private long expireTime = 0;

    /**
     * Every forwarder in this class checks listener for null first, so until setListener runs, all
     * clicks and item actions are ignored.
     */
    public interface DownloadingPageListener {
        void onIntegralClick();

        void onChargeClick();

        void onBatchClick();

        void onDownloadClick();

        /**
         * Each per-item action carries the download URL that the list adapter reports for that
         * row.
         */
        void onItemStop(String downloadUrl);

        void onItemDelete(String downloadUrl);

        void onItemRestore(String downloadUrl);

        void onItemResume(String downloadUrl);

        /**
         * Receives the items selected in the overlay adapter; closing the overlay afterwards is
         * left to the host.
         */
        void onDelete(ArrayList<String> list);
    }

    public DownloadingPage(Activity activity) {
        this.activity = activity;
        // The layout is inflated with no parent and attachToRoot false, so its root layout params
        // only take effect once a caller adds the view to a container.
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.fragment_download_layout, null, false);
        initViews();
    }

    private void initViews() {
        findViews();
        bindListeners();
        loadData();
    }

    private void findViews() {
        integralIcon = (ImageView) rootView.findViewById(R.id.integral_iv);
        integralTitleText = (TextView) rootView.findViewById(R.id.integral_title_tv);
        integralBalanceText = (TextView) rootView.findViewById(R.id.integral_balance_tv);
        integralRemindText = (TextView) rootView.findViewById(R.id.integral_remind_tv);
        batchOperateLayout = (LinearLayout) rootView.findViewById(R.id.batch_operate_layout);
        chargeButton = (Button) rootView.findViewById(R.id.integral_charge_btn);

        noContentIcon = (ImageView) rootView.findViewById(R.id.no_content_iv);
        noContentLayout = (LinearLayout) rootView.findViewById(R.id.no_content_layout);
        noContentText = (TextView) rootView.findViewById(R.id.no_content_tv);

        downloadingRecycler = (SlideRecyclerView) rootView.findViewById(R.id.downloading_recyclerview);
        // The adapter has to exist before bindListeners runs, because that method registers its
        // action and long-press callbacks.
        adapter = new DownloadingAdapter(activity);
        downloadingRecycler.setAdapter(adapter);
        downloadingRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // Each row gets one pixel above and one below, so two neighbouring rows sit two pixels
        // apart.
        downloadingRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = 1;
                outRect.bottom = 1;
            }
        });
        downloadFab = (FloatingActionButton) rootView.findViewById(R.id.download_btn);
        storageBar = (StorageBar) rootView.findViewById(R.id.storage_bar);

        // The font tag colours only the middle phrase, but the click target is the whole
        // noContentLayout.
        noContentText.setText(Html.fromHtml("暂无任务，去<font color='#2567FF'>添加文件</font>加速下载吧"));

        // The overlay is looked up by the same view ids that the completed-downloads page uses for
        // its own overlay.
        multiSelectLayout = (RelativeLayout) rootView.findViewById(R.id.downloaded_multi_select_layout);
        multiSelectRecycler = (RecyclerView) rootView.findViewById(R.id.multi_select_recyclerview);
        selectAllLayout = (LinearLayout) rootView.findViewById(R.id.select_all_layout);
        deleteLayout = (LinearLayout) rootView.findViewById(R.id.delete_layout);
        cancelSelectLayout = (LinearLayout) rootView.findViewById(R.id.cancel_select_layout);
        selectAllIcon = (ImageView) rootView.findViewById(R.id.select_all_iv);
        selectAllText = (TextView) rootView.findViewById(R.id.select_all_tv);

        multiSelectAdapter = new DownloadingMultiSelectAdapter(activity);
        multiSelectRecycler.setAdapter(multiSelectAdapter);
        multiSelectRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        multiSelectRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = 1;
                outRect.bottom = 1;
            }
        });
    }

    private void bindListeners() {
        integralIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onIntegralClick();
                }
            }
        });
        // showMultiSelect disables this layout while the overlay is open, and hideMultiSelect
        // enables it again.
        batchOperateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBatchClick();
                }
            }
        });
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChargeClick();
                }
            }
        });

        // The empty-state layout and the floating button both call onDownloadClick, so either one
        // starts adding a task.
        noContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDownloadClick();
                }
            }
        });
        downloadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDownloadClick();
                }
            }
        });
        // Swiping down brings the download button back, swiping up hides it
        downloadingRecycler.setOnTouchListener(new View.OnTouchListener() {
            // These hold the positions of the current gesture across touch events. Only the
            // vertical pair decides the button action.
            private float downX = 0;
            private float downY = 0;
            private float moveX = 0;
            private float moveY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = ev.getX();
                        downY = ev.getY();
                        // a tap with no move travels nowhere, whatever the last gesture did
                        moveX = downX;
                        moveY = downY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveX = ev.getX();
                        moveY = ev.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The net vertical travel must exceed 25 pixels. A finger going from y=400
                        // to y=450 gives +50 and expands the button, y=350 gives -50 and shrinks
                        // it, and y=380 gives -20 and leaves it alone. Because ACTION_DOWN resets
                        // the move values, a tap gives 0.
                        if ((moveY - downY) > 0 && (Math.abs(moveY - downY) > 25)) {
                            expandFab();
                        } else if ((moveY - downY) < 0 && (Math.abs(moveY - downY) > 25)) {
                            shrinkFab();
                        }
                        break;
                }
                // Returning false leaves the same events to the list for scrolling and item
                // swipes.
                return false;
            }
        });
        adapter.setOnActionListener(new DownloadingAdapter.OnActionListener() {
            @Override
            public void onStop(String downloadUrl) {
                if (listener != null) {
                    listener.onItemStop(downloadUrl);
                }
            }

            @Override
            public void onResume(String downloadUrl) {
                if (listener != null) {
                    listener.onItemResume(downloadUrl);
                }
            }

            @Override
            public void onRestore(String downloadUrl) {
                if (listener != null) {
                    listener.onItemRestore(downloadUrl);
                }
            }

            @Override
            public void onDelete(String downloadUrl) {
                if (listener != null) {
                    listener.onItemDelete(downloadUrl);
                }
            }

            @Override
            public void onEmptyChanged(final boolean isEmpty) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEmptyVisible(isEmpty);
                    }
                });
            }
        });
        // A long press on a row opens the overlay and shrinks the button.
        adapter.setOnLongPressListener(new DownloadingAdapter.OnLongPressListener() {
            @Override
            public void onLongPress() {
                showMultiSelect();
            }
        });

        multiSelectAdapter.setSelectChangeListener(new DownloadingMultiSelectAdapter.MultiSelectListener() {
            @Override
            public void onSelectAllChanged(boolean isAllSelected) {
                updateSelectAll(isAllSelected);
            }

            @Override
            public void onHasSelectionChanged(boolean isAllChecked) {

            }
        });
        // The toggle follows the adapter's current selection, not the label. When everything is
        // selected, a tap deselects all; otherwise it selects all. Then updateSelectAll is called
        // directly with the new state.
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!multiSelectAdapter.isAllSelected()) {
                    multiSelectAdapter.selectAll();
                    updateSelectAll(true);
                } else {
                    multiSelectAdapter.deselectAll();
                    updateSelectAll(false);
                }
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete(multiSelectAdapter.getSelectedItems());
                }
            }
        });
        cancelSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelect();
            }
        });
    }

    /**
     * This runs inside the constructor, before any setData, so the adapter first receives the
     * field's initial null and the empty check uses the count it then reports.
     */
    private void loadData() {
        adapter.setItems(data);
        setEmptyVisible(adapter.getItemCount() == 0);
    }

    /**
     * Used space is total minus available. With 64,000,000,000 total and 20,000,000,000 available,
     * the bar gets 44,000,000,000 used.
     */
    public void updateStorage() {
        long total = StorageUtil.getTotalBytes();
        long available = StorageUtil.getAvailableBytes();
        long used = total - available;
        storageBar.setStorage(total, used);
    }

    /**
     * Stores the three values, shows balance as a binary-unit byte size, and picks one of three
     * reminder texts from expireTime and traffic.
     */
    public void updateQuota(long balance, long traffic, long expireTime) {
        this.balance = balance;
        this.traffic = traffic;
        this.expireTime = expireTime;

        // The null checks mean a call made before findViews, or against a layout without these
        // views, changes only the stored values.
        if (integralBalanceText != null) {
            integralBalanceText.setText(FileSizeFormatter.formatBytesBinary(balance));
        }
        if (integralRemindText != null) {
            // An expireTime of Long.MAX_VALUE blanks the reminder. Any lower value is measured
            // against the current wall-clock time in milliseconds.
            if (expireTime < Long.MAX_VALUE) {
                long duration = expireTime - System.currentTimeMillis();
                // Remind only when the traffic expires within one week
                if (duration <= 604800000L && traffic > 0) {
                    integralRemindText.setText(FileSizeFormatter.formatBytesBinary(traffic) + "流量将在" + FileSizeFormatter.formatDuration(duration) + "后过期");
                } else {
                    integralRemindText.setText("暂无即将过期流量");
                }
            } else {
                integralRemindText.setText("");
            }
        }
    }

    /**
     * Puts the -- placeholder in both texts and leaves the stored quota fields as they were.
     */
    public void clearQuota() {
        if (integralBalanceText != null) {
            integralBalanceText.setText("--");
        }
        if (integralRemindText != null) {
            integralRemindText.setText("--");
        }
    }

    /**
     * show() makes the button visible first, and the 300 ms scale animation then brings it back to
     * full size.
     */
    private void expandFab() {
        downloadFab.show();
        downloadFab.animate().scaleX(1).scaleY(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
    }

    /**
     * The scale-down animation and hide() start together, so both act on the button during the
     * same 300 ms.
     */
    private void shrinkFab() {
        downloadFab.animate().scaleX(0).scaleY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        downloadFab.hide();
    }

    /**
     * INVISIBLE, rather than GONE, keeps each hidden view's space in the layout, so switching
     * between list and prompt does not shift the views around them.
     */
    private void setEmptyVisible(boolean isEmpty) {
        if (!isEmpty) {
            downloadingRecycler.setVisibility(View.VISIBLE);
            noContentIcon.setVisibility(View.INVISIBLE);
            noContentLayout.setVisibility(View.INVISIBLE);
        } else {
            downloadingRecycler.setVisibility(View.INVISIBLE);
            noContentIcon.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true means every item is now selected, so the control shows its deselect-all icon and label;
     * false restores the select-all icon and label.
     */
    private void updateSelectAll(boolean select) {
        if (select) {
            selectAllIcon.setBackgroundResource(R.mipmap.icon_downloaded_unselect_all);
            selectAllText.setText("全不选");
        } else {
            selectAllIcon.setBackgroundResource(R.mipmap.icon_downloaded_select_all);
            selectAllText.setText("全选");
        }
    }

    /**
     * synchronized makes calls on the same page run one at a time. Unlike the completed page, no
     * task state is filtered here, so every non-null task reaches the adapter.
     */
    public synchronized void onTaskUpdate(DownloadTask task) {
        if (task == null) {
            return;
        }
        adapter.onTaskUpdate(task);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Disables the batch control, copies the current items into the overlay, and shrinks the
     * button so it does not cover the overlay's controls.
     */
    private void showMultiSelect() {
        batchOperateLayout.setEnabled(false);
        multiSelectLayout.setVisibility(View.VISIBLE);
        multiSelectAdapter.setItems(adapter.getItems());
        shrinkFab();
    }

    /**
     * Returns whether the overlay was visible before the call, so a caller can tell whether
     * anything was closed. The batch control and the button are restored either way.
     */
    public boolean hideMultiSelect() {
        batchOperateLayout.setEnabled(true);
        boolean originVisible = (multiSelectLayout.getVisibility() == View.VISIBLE);
        multiSelectAdapter.deselectAll();
        // The cast picks the List overload of setItems for null. The selection is cleared first so
        // old checks do not carry over.
        multiSelectAdapter.setItems((List<DownloadEntity>) null);
        multiSelectLayout.setVisibility(View.GONE);
        expandFab();
        return originVisible;
    }

    /**
     * Stores the list, and when the adapter exists, passes it on and recomputes the empty state.
     * The adapter is created during construction, so this path runs on every call made after it.
     */
    public void setData(List<DownloadEntity> data) {
        this.data = data;
        if (adapter != null) {
            adapter.setItems(this.data);
            setEmptyVisible(adapter.getItemCount() == 0);
        }
    }

    /**
     * Besides storing the listener, this registers a new adapter action listener that forwards the
     * four item actions through DownloadingPage.this.listener and posts the empty-state switch to
     * the UI thread, as the one registered in bindListeners does.
     */
    public void setListener(DownloadingPageListener listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.setOnActionListener(new DownloadingAdapter.OnActionListener() {
                @Override
                public void onStop(String downloadUrl) {
                    // Reading the outer field at call time means each action reaches whichever
                    // listener was set most recently.
                    if (DownloadingPage.this.listener != null) {
                        DownloadingPage.this.listener.onItemStop(downloadUrl);
                    }
                }

                @Override
                public void onResume(String downloadUrl) {
                    if (DownloadingPage.this.listener != null) {
                        DownloadingPage.this.listener.onItemResume(downloadUrl);
                    }
                }

                @Override
                public void onRestore(String downloadUrl) {
                    if (DownloadingPage.this.listener != null) {
                        DownloadingPage.this.listener.onItemRestore(downloadUrl);
                    }
                }

                @Override
                public void onDelete(String downloadUrl) {
                    if (DownloadingPage.this.listener != null) {
                        DownloadingPage.this.listener.onItemDelete(downloadUrl);
                    }
                }

                @Override
                public void onEmptyChanged(final boolean isEmpty) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEmptyVisible(isEmpty);
                        }
                    });
                }
            });
        }
    }
}
