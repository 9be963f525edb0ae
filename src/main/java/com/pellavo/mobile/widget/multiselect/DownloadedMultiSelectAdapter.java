/*
 * Backs a RecyclerView of finished downloads whose rows can be ticked for bulk actions. setItems
 * wraps each non-null DownloadEntity in a DownloadEntityWrapper, and the wrapper's flag records
 * whether that row is selected. The selectedItems map, keyed by adapter position, mirrors those
 * flags so its size can be compared with the row count. The inner view holder reads and writes
 * these adapter fields directly. The adapter also keeps a list of bound holders so selectAll and
 * deselectAll can repaint rows already on screen, and each change tells a MultiSelectListener
 * whether all rows, and whether any row, are selected.
 */
package com.pellavo.mobile.widget.multiselect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.pellavo.mobile.R;
import com.pellavo.mobile.download.DownloadEntityWrapper;
import com.pellavo.mobile.util.DateUtil;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.file.FileTypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadedMultiSelectAdapter extends RecyclerView.Adapter<DownloadedMultiSelectAdapter.DownloadedViewHolder> {
    private static final String TAG = "DownloadedMultiSelectAdapter";
    private Context context = null;
    /**
     * Holders that have been bound and not yet recycled; selectAll and deselectAll walk this list
     * to update visible rows without a rebind.
     */
    private ArrayList<DownloadedViewHolder> viewHolders = null;
    /**
     * Rows in display order; an index here is the adapter position used everywhere else, including
     * as the key of selectedItems.
     */
    private ArrayList<DownloadEntityWrapper> items = null;
    /**
     * Selected entities keyed by position; only its size is read, by the row click handler, to
     * decide the all-selected and any-selected callbacks.
     */
    private HashMap<Integer, DownloadEntity> selectedItems = null;
    /**
     * Copied into each holder during bindItem, so a listener set later reaches a row only after
     * that row is bound again.
     */
    private MultiSelectListener selectListener = null;

    public DownloadedMultiSelectAdapter(Context ctx) {
        context = ctx;
        viewHolders = new ArrayList<DownloadedViewHolder>();
        items = new ArrayList<DownloadEntityWrapper>();
        selectedItems = new HashMap<>();
    }

    @Override
    public DownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DownloadedViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(DownloadedViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView calls this three-argument form; routing it through bindItemWithPayloads
        // gives the full bind and the partial update one entry point.
        bindItemWithPayloads(holder, position, payloads);
    }

    @Override
    public void onViewAttachedToWindow(DownloadedViewHolder holder) {
        attachViewHolder(holder);
    }

    @Override
    public void onViewDetachedFromWindow(DownloadedViewHolder holder) {
        detachViewHolder(holder);
    }

    @Override
    public void onViewRecycled(DownloadedViewHolder holder) {
        recycleViewHolder(holder);
    }

    public DownloadedViewHolder createItemViewHolder(ViewGroup viewGroup, int type) {
        return new DownloadedViewHolder(context, viewGroup);
    }

    public void bindItemWithPayloads(DownloadedViewHolder holder, int position, List<Object> payloads) {
        // The base implementation calls the two-argument onBindViewHolder, so bindItem always runs
        // first and the branch below only overwrites the size text.
        super.onBindViewHolder(holder, position, payloads);
        if (!payloads.isEmpty()) {
            // A non-empty payload list replaces the decimal size written by bind with the
            // binary-formatted progress, a slash, and the entity's converted total size.
            DownloadEntity entity = items.get(position).getEntity();
            holder.setFileSize(FileSizeFormatter.formatBytesBinary(entity.getCurrentProgress()) + "/" + entity.getConvertFileSize());
        }
    }

    public void bindItem(DownloadedViewHolder holder, int position) {
        DownloadEntity entity = items.get(position).getEntity();
        // Must come before updateSelectState, which does nothing while the position is -1 and
        // otherwise reads the wrapper at this index.
        holder.setPosition(position);
        holder.bind(entity);
        holder.updateSelectState();
        holder.setListener(selectListener);
        // Registers the holder for the bulk select loops; recycleViewHolder takes it out again.
        viewHolders.add(holder);
    }

    public void attachViewHolder(DownloadedViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    public void detachViewHolder(DownloadedViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public void recycleViewHolder(DownloadedViewHolder holder) {
        super.onViewRecycled(holder);
        // Removing recycled holders keeps selectAll and deselectAll from repainting views that no
        // longer show a bound row.
        viewHolders.remove(holder);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public void setSelectChangeListener(MultiSelectListener listener) {
        selectListener = listener;
    }

    /**
     * Holders, rows and selection are reset together, so a new list always starts with nothing
     * selected.
     */
    public void setItems(List<DownloadEntity> dataList) {
        viewHolders.clear();
        items.clear();
        selectedItems.clear();
        if ((dataList != null) && dataList.size() != 0) {
            for (int i = 0; i < dataList.size(); i++) {
                // Null entries are skipped and later positions close up, for example input [a,
                // null, b] gives row a at 0 and row b at 1.
                if (dataList.get(i) != null) {
                    DownloadEntityWrapper wrapper = new DownloadEntityWrapper(dataList.get(i));
                    items.add(wrapper);
                }
            }
        }
        // The full refresh rebinds each visible row, which adds its holder back to the list
        // cleared above.
        notifyDataSetChanged();
    }

    /**
     * Reads the wrapper flags, not selectedItems; an empty list counts as all selected because the
     * loop never runs.
     */
    public boolean isAllSelected() {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSelected()) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            // Flags and map are filled for every row, including rows with no holder on screen; the
            // holder loop below then only repaints the visible ones.
            items.get(i).setSelected(true);
            selectedItems.put(i, items.get(i).getEntity());
        }
        for (int i = 0; i < viewHolders.size(); i++) {
            viewHolders.get(i).select();
        }
        // The callbacks fire only when at least one row exists, so selecting all of an empty list
        // reports nothing.
        if (selectListener != null && getItemCount() > 0) {
            selectListener.onSelectAllChanged(true);
            selectListener.onHasSelectionChanged(true);
        }
    }

    public void deselectAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(false);
            // Keys are positions, so removing 0 through size minus one undoes the entries put by
            // selectAll.
            selectedItems.remove(i);
        }
        for (int i = 0; i < viewHolders.size(); i++) {
            viewHolders.get(i).deselect();
        }
        // Unlike selectAll, this reports false to both callbacks even when the list is empty.
        if (selectListener != null) {
            selectListener.onSelectAllChanged(false);
            selectListener.onHasSelectionChanged(false);
        }
    }

    /**
     * Builds the result from the wrapper flags in list order and returns the URL of each selected
     * entity, or an empty list when none is selected.
     */
    public ArrayList<String> getSelectedItems() {
        ArrayList<String> arrays = new ArrayList<String>();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                DownloadEntityWrapper wrapper = items.get(i);
                if (wrapper != null && wrapper.isSelected()) {
                    DownloadEntity entity = wrapper.getEntity();
                    if (entity != null) {
                        arrays.add(entity.getUrl());
                    }
                }
            }
        }
        return arrays;
    }

    public interface MultiSelectListener {
        void onSelectAllChanged(boolean isAll);

        void onHasSelectionChanged(boolean hasSelection);
    }

    /**
     * An inner (non-static) class, so its methods read and change the adapter's items and
     * selectedItems directly.
     */
    class DownloadedViewHolder extends RecyclerView.ViewHolder {
        private Context context = null;
        private RelativeLayout itemLayout = null;
        private LinearLayout selectLayout = null;
        private ImageView selectIv = null;
        private ImageView fileTypeIv = null;
        private TextView fileNameTv = null;
        private TextView fileSizeTv = null;
        private TextView dateTv = null;
        private DownloadEntity entity = null;
        /**
         * Stays -1 until bindItem calls setPosition; select and deselect index items with it, so
         * they need a bound holder.
         */
        private int position = -1;
        /**
         * Local copy of the wrapper flag, refreshed by updateSelectState, that the click handler
         * uses to choose between select and deselect.
         */
        private boolean selected = false;
        private MultiSelectListener listener = null;

        public DownloadedViewHolder(Context ctx, ViewGroup viewGroup) {
            super(LayoutInflater.from(ctx).inflate(R.layout.item_multi_select_downloaded_layout, viewGroup, false));
            context = ctx;
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.downloaded_item_layout);
            selectLayout = (LinearLayout) itemView.findViewById(R.id.select_layout);
            selectIv = (ImageView) itemView.findViewById(R.id.select_iv);
            fileTypeIv = (ImageView) itemView.findViewById(R.id.file_type_iv);
            fileNameTv = (TextView) itemView.findViewById(R.id.file_name_tv);
            fileSizeTv = (TextView) itemView.findViewById(R.id.file_size_tv);
            dateTv = (TextView) itemView.findViewById(R.id.downloaded_date_tv);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles this row, then reports from the map size: with 3 rows and 2 already
                    // selected, tapping the third gives size 3, so onSelectAllChanged(true) and
                    // onHasSelectionChanged(true).
                    if (selected) {
                        deselect();
                    } else {
                        select();
                    }
                    if (listener != null) {
                        listener.onSelectAllChanged(selectedItems.size() == items.size());
                        listener.onHasSelectionChanged(selectedItems.size() > 0);
                    }
                }
            });
        }

        public void bind(DownloadEntity e) {
            entity = e;
            setFileIcon(entity.getFileName());
            setFileName(entity.getFileName());
            // The first bind shows only the bytes downloaded, in decimal units; a payload bind
            // later overwrites this text.
            setFileSize(FileSizeFormatter.formatBytesDecimal(entity.getCurrentProgress()));
            setDate(DateUtil.formatDate(entity.getCompleteTime()));
        }

        public void setFileIcon(String fileName) {
            // FileTypeUtils returns an integer code; codes 1 to 9 each pick their own icon, and 0
            // or any other value falls back to the unknown icon.
            int fileType = FileTypeUtils.getFileType(fileName);
            switch (fileType) {
                case 0: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_unknown);
                    break;
                }
                case 1: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_file);
                    break;
                }
                case 2: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_word);
                    break;
                }
                case 3: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_image);
                    break;
                }
                case 4: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_pdf);
                    break;
                }
                case 5: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_ppt);
                    break;
                }
                case 6: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_audio);
                    break;
                }
                case 7: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_video);
                    break;
                }
                case 8: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_excel);
                    break;
                }
                case 9: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_zip);
                    break;
                }
                default: {
                    fileTypeIv.setBackgroundResource(R.mipmap.icon_unknown);
                    break;
                }
            }
        }

        public void setPosition(int i) {
            position = i;
        }

        public void setFileName(String filename) {
            fileNameTv.setText(filename);
        }

        public void setFileSize(String fileSize) {
            fileSizeTv.setText(fileSize);
        }

        public void setDate(String date) {
            dateTv.setText(date);
        }

        public void updateSelectState() {
            // A holder with no position keeps whatever icon it already had.
            if (position > -1) {
                selected = items.get(position).isSelected();
                if (selected) {
                    selectIv.setBackgroundResource(R.mipmap.icon_selected);
                } else {
                    selectIv.setBackgroundResource(R.mipmap.icon_unselected);
                }
            }
        }

        public void select() {
            selected = true;
            // The flag, the map entry and the icon are written together so all three agree for
            // this position.
            items.get(position).setSelected(selected);
            selectedItems.put(position, items.get(position).getEntity());
            selectLayout.setVisibility(View.VISIBLE);
            selectIv.setBackgroundResource(R.mipmap.icon_selected);
        }

        public void deselect() {
            selected = false;
            items.get(position).setSelected(selected);
            // The int position is autoboxed to an Integer key, matching the keys put by select and
            // selectAll.
            selectedItems.remove(position);
            // The selection layout is made visible here too, so the tick area stays on screen
            // showing the unselected icon.
            selectLayout.setVisibility(View.VISIBLE);
            selectIv.setBackgroundResource(R.mipmap.icon_unselected);
        }

        public void setListener(MultiSelectListener l) {
            listener = l;
        }
    }
}
