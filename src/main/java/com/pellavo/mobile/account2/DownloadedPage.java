/*
 * Builds the completed-downloads page: it inflates one layout and wires a list of finished
 * entries, an empty-state prompt, a storage bar and a multi-select overlay, then reports user
 * actions to one DownloadedPageListener. The constructor runs findViews, bindListeners and
 * loadData in that order, because the listeners attach to adapters that findViews creates. Task
 * updates come in through onTaskUpdate, which filters them before the list adapter sees them. The
 * adapter then reports whether it is empty, and the page switches between the list and the prompt
 * on the UI thread. A long press copies the list's items into the multi-select adapter, and
 * hideMultiSelect empties it again.
 */
package com.pellavo.mobile.account2;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.inf.IEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.pellavo.mobile.R;
import com.pellavo.mobile.util.StorageUtil;
import com.pellavo.mobile.widget.StorageBar;
import com.pellavo.mobile.widget.multiselect.CompletedAdapter;
import com.pellavo.mobile.widget.multiselect.DownloadedMultiSelectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is a plain holder of an inflated view tree, not a view or fragment, so a caller must
 * add getRootView() to its own container.
 */
public class DownloadedPage {
    private static final String TAG = "DownloadedPage";

    private Activity activity = null;
    private View rootView = null;

    private ImageView noContentIcon = null;
    private LinearLayout noContentLayout = null;
    private TextView noContentText = null;
    private RecyclerView downloadedRecycler = null;

    private StorageBar storageBar = null;

    private RelativeLayout multiSelectLayout = null;
    private RecyclerView multiSelectRecycler = null;
    private LinearLayout selectAllLayout = null;
    private LinearLayout deleteLayout = null;
    private LinearLayout cancelSelectLayout = null;
    private ImageView selectAllIcon = null;
    private TextView selectAllText = null;

    private CompletedAdapter adapter = null;
    private DownloadedMultiSelectAdapter multiSelectAdapter = null;

    private DownloadedPageListener listener = null;

    /**
     * Holds the list last passed to setData. The constructor calls loadData before any caller can
     * reach setData, so the first hand-off to the adapter is always this field's initial null.
     */
    private List<DownloadEntity> data = null;

    /**
     * Every call site in this class checks listener for null first, so until setListener runs,
     * clicks are ignored.
     */
    public interface DownloadedPageListener {
        void onNoContentClick();

        void onItemOpen(String filePath, String taskKey);

        /**
         * After calling onDelete, the page neither hides the overlay nor changes its list; the
         * host has to do both, for example through hideMultiSelect and setData.
         */
        void onDelete(ArrayList<String> list);
    }

    public DownloadedPage(Activity activity) {
        this.activity = activity;
        // The layout is inflated with no parent and attachToRoot false, so its root layout params
        // only take effect once a caller adds the view to a container.
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.fragment_downloaded_layout, null, false);
        initViews();
    }

    private void initViews() {
        findViews();
        bindListeners();
        loadData();
    }

    private void findViews() {
        noContentIcon = (ImageView) rootView.findViewById(R.id.no_content_iv);
        noContentLayout = (LinearLayout) rootView.findViewById(R.id.no_content_layout);
        noContentText = (TextView) rootView.findViewById(R.id.no_content_tv);
        downloadedRecycler = (RecyclerView) rootView.findViewById(R.id.downloaded_recyclerview);
        // The adapter has to exist before bindListeners runs, because that method registers
        // callbacks on it.
        adapter = new CompletedAdapter(activity);
        downloadedRecycler.setAdapter(adapter);
        downloadedRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // Each row gets one pixel above and one below, so two neighbouring rows sit two pixels
        // apart.
        downloadedRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = 1;
                outRect.bottom = 1;
            }
        });

        downloadedRecycler = (RecyclerView) rootView.findViewById(R.id.downloaded_recyclerview);
        storageBar = (StorageBar) rootView.findViewById(R.id.storage_bar);

        multiSelectLayout = (RelativeLayout) rootView.findViewById(R.id.downloaded_multi_select_layout);
        multiSelectRecycler = (RecyclerView) rootView.findViewById(R.id.multi_select_recyclerview);
        selectAllLayout = (LinearLayout) rootView.findViewById(R.id.select_all_layout);
        deleteLayout = (LinearLayout) rootView.findViewById(R.id.delete_layout);
        cancelSelectLayout = (LinearLayout) rootView.findViewById(R.id.cancel_select_layout);
        selectAllIcon = (ImageView) rootView.findViewById(R.id.select_all_iv);
        selectAllText = (TextView) rootView.findViewById(R.id.select_all_tv);

        // A second adapter drives the overlay list. It receives items only when showMultiSelect
        // copies them in.
        multiSelectAdapter = new DownloadedMultiSelectAdapter(activity);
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

        // The font tag colours only the middle phrase, but the click target is the whole
        // noContentLayout bound in bindListeners.
        noContentText.setText(Html.fromHtml("暂无已完成任务，去<font color='#2567FF'>添加文件</font>加速下载吧"));
    }

    private void bindListeners() {
        noContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNoContentClick();
                }
            }
        });
        adapter.setOnActionListener(new CompletedAdapter.OnActionListener() {
            @Override
            public void onFileOpen(String filePath, String taskKey) {
                if (listener != null) {
                    listener.onItemOpen(filePath, taskKey);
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
        // A long press on a row opens the overlay over the list.
        adapter.setOnLongPressListener(new CompletedAdapter.OnLongPressListener() {
            @Override
            public void onLongPress() {
                showMultiSelect();
            }
        });

        multiSelectAdapter.setSelectChangeListener(new DownloadedMultiSelectAdapter.MultiSelectListener() {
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
                if(listener != null){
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
     * This runs inside the constructor, before any setData, so the empty check uses whatever count
     * the adapter reports after being given null.
     */
    private void loadData() {
        adapter.setItems(data);
        setEmptyVisible(adapter.getItemCount() == 0);
    }

    /**
     * Used space is total minus available. With 64,000,000,000 total and 20,000,000,000 available,
     * the bar gets 44,000,000,000 used. The page never calls this itself, so the host decides when
     * the bar refreshes.
     */
    public void updateStorage() {
        long total = StorageUtil.getTotalBytes();
        long available = StorageUtil.getAvailableBytes();
        long used = total - available;
        storageBar.setStorage(total, used);
    }

    /**
     * INVISIBLE, rather than GONE, keeps each hidden view's space in the layout, so switching
     * between list and prompt does not shift the views around them.
     */
    private void setEmptyVisible(boolean isEmpty) {
        if (!isEmpty) {
            downloadedRecycler.setVisibility(View.VISIBLE);
            noContentIcon.setVisibility(View.INVISIBLE);
            noContentLayout.setVisibility(View.INVISIBLE);
        } else {
            downloadedRecycler.setVisibility(View.INVISIBLE);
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

    public View getRootView() {
        return rootView;
    }

    public void setListener(DownloadedPageListener listener) {
        this.listener = listener;
    }

    /**
     * synchronized makes calls on the same page run one at a time, so two threads cannot hand
     * tasks to the adapter at once.
     */
    public synchronized void onTaskUpdate(final DownloadTask task) {
        if (task == null) {
            return;
        }

        // Only tasks in state 1 or 7 are handed to the completed list
        if (task.getState() == IEntity.STATE_COMPLETE || task.getState() == IEntity.STATE_CANCEL) {
            adapter.onTaskUpdate(task);
        }
    }

    /**
     * The current list items are copied into the overlay each time it opens, so the overlay shows
     * the list as it stood at the long press.
     */
    private void showMultiSelect() {
        multiSelectLayout.setVisibility(View.VISIBLE);
        multiSelectAdapter.setItems(adapter.getItems());
    }

    /**
     * Returns whether the overlay was visible before the call, so a caller can tell whether
     * anything was closed. The selection is cleared before the items are dropped and the layout
     * becomes GONE.
     */
    public boolean hideMultiSelect() {
        boolean originVisible = (multiSelectLayout.getVisibility() == View.VISIBLE);
        multiSelectAdapter.deselectAll();
        multiSelectAdapter.setItems((List<DownloadEntity>) null);
        multiSelectLayout.setVisibility(View.GONE);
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
}
