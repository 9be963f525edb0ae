/*
 * Backs a RecyclerView list of ResourceInfo files that the user can tick one by one or all at
 * once. Selection is kept in three places that must agree: each item's selected flag, the
 * selectedItems map keyed by list position, and each bound holder's own selected field and icon.
 * Holder clicks, selectAll and deselectAll update all three and then tell the
 * OnSelectChangeListener whether everything is selected and whether anything is. The holders are
 * inner classes and read the adapter's items and selectedItems directly. setItems replaces the
 * data, clears the selection and redraws.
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

import com.pellavo.mobile.R;
import com.pellavo.mobile.share.ResourceInfo;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.file.FileTypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 文件多选Adapter
 */

public class FileSelectAdapter extends RecyclerView.Adapter<FileSelectAdapter.ItemViewHolder> {

    // 上下文对象
    private Context context = null;
    // Item数据
    private ArrayList<ResourceInfo> items = null;
    // 已选中的Item数据（withKey:position）
    private HashMap<Integer, ResourceInfo> selectedItems = null;
    // 当前已绑定的ViewHolder
    private ArrayList<ItemViewHolder> viewHolders = null;
    // 子项选择状态改变监听器
    private OnSelectChangeListener listener = null;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public FileSelectAdapter(Context context) {
        // 初始化数据
        this.context = context;
        // All three collections start empty rather than null, so selectAll, deselectAll and the
        // holders can use them before setItems is called.
        this.items = new ArrayList<>();
        this.viewHolders = new ArrayList<>();
        this.selectedItems = new HashMap<>();
    }

    /**
     * 创建并返回ViewHolder实例对象
     *
     * @param parent   加载所在的ViewGroup
     * @param viewType ViewHolder的类型
     * @return 创建的ViewHolder对象
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder inflates item_select_layout and attaches its own click handler; its position
        // stays -1 until onBindViewHolder sets it, so clicks before binding are ignored.
        return new ItemViewHolder(context, parent);
    }

    /**
     * 重新绑定ViewHolder及数据（局部刷新）
     *
     * @param holder   重新绑定的ViewHolder
     * @param position 重新绑定的ViewHolder位置
     * @param payloads 重新绑定的方式
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView's default payload version calls the two-argument onBindViewHolder, so
        // partial updates here rebind the whole row.
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * 显示ViewHolder及绑定数据
     *
     * @param holder   显示的ViewHolder
     * @param position 显示的ViewHolder位置
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // 绑定ViewHolder
        holder.setPosition(position);
        // 绑定数据
        ResourceInfo resourceInfo = this.items.get(position);
        // position is set first because refreshSelectState and the click handler both index items
        // with it. The title drives both the name text and the type icon, since setFileType picks
        // the icon from the name.
        holder.setFileName(resourceInfo.getTitle());
        holder.setFileType(resourceInfo.getTitle());
        holder.setFileSize(resourceInfo.getSize());
        // 初始化选择状态
        holder.refreshSelectState();
        // 设置选择状态改变监听器
        holder.setSelectChangeListener(this.listener);
        // 将要显示的对象临时保存到复用列表
        this.viewHolders.add(holder);
    }

    /**
     * 将指定ViewHolder重新设置为可见
     *
     * @param holder 设置可见的ViewHolder
     */
    @Override
    public void onViewAttachedToWindow(ItemViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    /**
     * 将指定ViewHolder重新设置为不可见
     *
     * @param holder 设置不可见的ViewHolder
     */
    @Override
    public void onViewDetachedFromWindow(ItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * 将隐藏的ViewHolder从屏幕上移除，并放入缓存池中
     *
     * @param holder 隐藏的ViewHolder
     */
    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        // Recycled holders leave viewHolders, so selectAll and deselectAll only redraw holders
        // still bound; the rest pick up the item flags on their next bind.
        super.onViewRecycled(holder);
        // 从复用列表移除
        this.viewHolders.remove(holder);
    }

    /**
     * 获取Item数量
     *
     * @return Item数量
     */
    @Override
    public int getItemCount() {
        // items is never null after construction or setItems, so the count is the list size.
        int count = 0;
        if (this.items != null) {
            count = this.items.size();
        }
        return count;
    }

    /**
     * 设置数据
     *
     * @param items Items数据
     */
    public void setItems(ArrayList<ResourceInfo> items) {
        // 数据清空
        this.selectedItems.clear();
        // A null argument leaves the adapter with an empty list, so it shows nothing. A list a
        // caller passed is never emptied here, even when it is passed again.
        this.items = items != null ? items : new ArrayList<ResourceInfo>();
        // 数据初始化
        for (int i = 0; i < this.items.size(); i++) {
            // The selection flag lives on each ResourceInfo through isSelected/setSelected, and every new
            // item starts unselected.
            this.items.get(i).setSelected(false);
        }
        // 刷新数据
        this.notifyDataSetChanged();
    }

    /**
     * 判断是否全部选中
     *
     * @return 全部选中状态
     */
    public boolean isAllSelected() {
        // An empty list returns true, since the loop never runs; otherwise the loop stops at the
        // first unselected item. E.g. flags [true, false, true] return false after the second
        // item.
        boolean state = true;
        for (int i = 0; i < this.items.size(); i++) {
            state = this.items.get(i).isSelected();
            if (!state) {
                break;
            }
        }
        return state;
    }

    /**
     * 全部选中功能
     */
    public void selectAll() {
        // Keys of selectedItems are list positions, so selecting all of 3 items leaves keys 0, 1
        // and 2 mapped to those items.
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).setSelected(true);
            // 加入已选择项
            this.selectedItems.put(i, this.items.get(i));
        }
        // Holders still bound get select(), which rewrites the same flag and map entry and
        // switches the icon; unbound rows read the flag on their next bind.
        for (int j = 0; j < this.viewHolders.size(); j++) {
            this.viewHolders.get(j).select();
        }
        // 改变所有项选择状态
        if (this.listener != null && this.getItemCount() > 0) {
            // With no items nothing is reported, so an empty list never tells the listener it is
            // all selected; deselectAll has no such check and always reports false, false.
            this.listener.onAllSelectChanged(true);
            this.listener.onHasSelectionChanged(true);
        }
    }

    /**
     * 全部取消选中功能
     */
    public void deselectAll() {
        // Removing keys 0 to size-1 clears every entry the current list can have put in the map.
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).setSelected(false);
            // 清除已选择项
            this.selectedItems.remove(i);
        }
        for (int j = 0; j < this.viewHolders.size(); j++) {
            this.viewHolders.get(j).deselect();
        }
        // 改变所有项选择状态
        if (this.listener != null) {
            this.listener.onAllSelectChanged(false);
            this.listener.onHasSelectionChanged(false);
        }
    }

    /**
     * 获取已选择的Items数据
     *
     * @return 选择的Items数据
     */
    public HashMap<Integer, ResourceInfo> getSelectedItems() {
        // The live map is returned, so it keeps changing with later ticks and is cleared by
        // setItems; a caller that needs a snapshot must copy it.
        return this.selectedItems;
    }

    /**
     * 设置子项选择状态改变监听器
     *
     * @param listener 选择状态改变监听器
     */
    public void setSelectChangeListener(OnSelectChangeListener listener) {
        // Holders get this listener at bind time, so a listener set after rows are bound reaches
        // those rows only when they are bound again; selectAll and deselectAll read the field
        // directly.
        this.listener = listener;
    }

    /**
     * 界面布局及数据管理
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        // 整个布局
        private RelativeLayout layout = null;
        // 文件类型图标
        private ImageView fileTypeIcon = null;
        // 文件名称
        private TextView fileNameView = null;
        // 文件大小
        private TextView fileSizeView = null;
        // 选择图标布局
        private LinearLayout selectLayout = null;
        // 选择图标
        private ImageView selectIcon = null;

        // 当前ViewHolder存放的位置
        private int position = -1;
        // 选择状态
        private boolean selected = false;
        // 是否启用Excel图标
        private boolean excelEnabled = false;
        // 选择状态改变监听器
        private OnSelectChangeListener listener = null;

        /**
         * 构造方法
         *
         * @param context 上下文
         * @param parent 布局加载ViewGroup
         */
        public ItemViewHolder(Context context, ViewGroup parent) {
            // 获取布局view
            super(LayoutInflater.from(context).inflate(R.layout.item_select_layout, parent, false));
            // 获取布局控件
            this.layout = (RelativeLayout) itemView.findViewById(R.id.layout);
            this.fileTypeIcon = (ImageView) itemView.findViewById(R.id.file_type_iv);
            this.fileNameView = (TextView) itemView.findViewById(R.id.file_name_tv);
            this.fileSizeView = (TextView) itemView.findViewById(R.id.file_size_tv);
            this.selectLayout = (LinearLayout) itemView.findViewById(R.id.select_layout);
            this.selectIcon = (ImageView) itemView.findViewById(R.id.select_iv);
            // 点击切换选择状态
            this.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position -1 means the holder is not yet bound. A tap toggles the item, then
                    // reports all-selected when the map holds as many entries as there are items,
                    // and has-selection when it holds any; e.g. 2 of 3 ticked reports false and
                    // true.
                    if (position > -1) {
                        if (selected) {
                            deselect();
                        } else {
                            select();
                        }
                        // 是否选中全部
                        if (listener != null) {
                            listener.onAllSelectChanged(selectedItems.size() == items.size());
                            listener.onHasSelectionChanged(selectedItems.size() > 0);
                        }
                    }
                }
            });

        }

        /**
         * 设置位置
         *
         * @param position 位置
         */
        public void setPosition(int position) {
            // Set on every bind, because a recycled holder may now show a different row.
            this.position = position;
        }

        /**
         * 设置文件类型
         *
         * @param resName 资源名称
         */
        public void setFileType(String resName) {
            // Type codes come from the name alone. Code 8 shows icon_excel only when excelEnabled
            // is true, and nothing in this class sets it, so the disabled icon shows. Code 0 and
            // any code outside 1 to 9 show icon_unknown.
            int type = FileTypeUtils.getFileType(resName);
            switch (type) {
                case 0:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_unknown);
                    break;
                case 1:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_file);
                    break;
                case 2:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_word);
                    break;
                case 3:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_image);
                    break;
                case 4:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_pdf);
                    break;
                case 5:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_ppt);
                    break;
                case 6:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_audio);
                    break;
                case 7:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_video);
                    break;
                case 8:
                    this.fileTypeIcon.setBackgroundResource(excelEnabled ? R.mipmap.icon_excel : R.mipmap.icon_excel_disable);
                    break;
                case 9:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_zip);
                    break;
                default:
                    this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_unknown);
                    break;
            }
        }

        /**
         * 设置文件名称
         *
         * @param resName 资源名称
         */
        public void setFileName(String resName) {
            this.fileNameView.setText(resName);
        }

        /**
         * 设置文件大小
         *
         * @param size 文件大小
         */
        public void setFileSize(long size) {
            // The raw byte count is formatted on each bind, so the text follows the item's current
            // size.
            this.fileSizeView.setText(FileSizeFormatter.formatBytesBinary(size));
        }

        /**
         * 刷新选择状态（初始化）
         */
        public void refreshSelectState() {
            if (this.position > -1) {
                // The holder's selected field is copied from the item's flag, so a reused holder
                // does not keep the state of the row it showed before.
                this.selected = items.get(this.position).isSelected();
                if (this.selected) {
                    this.selectIcon.setBackgroundResource(R.mipmap.icon_selected);
                } else {
                    this.selectIcon.setBackgroundResource(R.mipmap.icon_unselected);
                }
            }
        }

        /**
         * 选中当前项功能（始终显示选择图标）
         */
        public void select() {
            // 置为选中状态
            this.selected = true;
            // 修改数据
            items.get(this.position).setSelected(this.selected);
            // 记录已选择的项
            selectedItems.put(this.position, items.get(this.position));
            // 显示选择图标
            this.selectLayout.setVisibility(View.VISIBLE);
            // Both select() and deselect() change the item's flag, the map and the icon together
            // but do not call the listener; the click handler and selectAll report afterwards.
            this.selectIcon.setBackgroundResource(R.mipmap.icon_selected);
        }

        /**
         * 取消选中当前项功能（始终显示选择图标）
         */
        public void deselect() {
            // 置为未选中状态
            this.selected = false;
            // 修改数据
            items.get(this.position).setSelected(this.selected);
            // 移除已选择的项
            selectedItems.remove(this.position);
            // 选择图标保持可见，切换为未选中图标
            this.selectLayout.setVisibility(View.VISIBLE);
            // The select icon layout stays visible in both states; only the image changes between
            // selected and unselected.
            this.selectIcon.setBackgroundResource(R.mipmap.icon_unselected);
        }

        /**
         * 设置选中状态改变监听器
         *
         * @param listener 选中状态改变监听器
         */
        public void setSelectChangeListener(OnSelectChangeListener listener) {
            // Each holder keeps its own copy of the adapter's listener, refreshed on every bind.
            this.listener = listener;
        }

    }

    /**
     * 子项选择状态改变监听器
     */
    public interface OnSelectChangeListener {

        /**
         * 全部选中状态改变回调
         *
         * @param state 全部选中状态
         */
        void onAllSelectChanged(boolean state);

        /**
         * 是否有已选中的项
         *
         * @param state 是否有已选中的项
         */
        void onHasSelectionChanged(boolean state);

    }

}
