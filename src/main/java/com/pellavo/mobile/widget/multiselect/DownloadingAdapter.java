/*
 * Shows downloads still in progress in a RecyclerView and keeps the list in step with download
 * task events. setItems loads a whole list and builds fileNameIndex from file name to index.
 * onTaskUpdate adds a newly seen active task at the top and removes a listed one that reaches
 * state 1, -1 or 7. Otherwise it replaces the entity and posts it as a payload, so the
 * three-argument bind updates progress, speed and state. Each row's ViewHolder caches the last
 * state it showed. A tap on the row or the state view uses that cached state to ask the host to
 * restore, resume or stop the download, and the delete area asks for deletion.
 */
package com.pellavo.mobile.widget.multiselect;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.inf.IEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.pellavo.mobile.R;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.file.FileTypeUtils;
import com.pellavo.mobile.widget.DownloadStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadingAdapter extends RecyclerView.Adapter<DownloadingAdapter.ViewHolder> {
    private static final String TAG = "DownloadingAdapter";

    private Context context = null;
    private List<DownloadEntity> items = null;
    /**
     * File name to index in items, rebuilt after every insert or removal. A name that appears
     * twice keeps only its last index.
     */
    private Map<String, Integer> fileNameIndex = null;

    private OnActionListener actionListener = null;
    private OnLongPressListener longPressListener = null;

    /**
     * Host callbacks, each given the entity key. onRestore, onStop and onResume come from
     * dispatchPrimaryAction, onDelete from the delete area, and onEmptyChanged from every non-null
     * task update.
     */
    public interface OnActionListener{
        public void onEmptyChanged(boolean isEmpty);
        public void onRestore(String key);
        public void onStop(String key);
        public void onResume(String key);
        public void onDelete(String key);
    }

    public interface OnLongPressListener{
        public void onLongPress();
    }

    public DownloadingAdapter(Context context) {
        super();
        this.context = context;
        this.items = new ArrayList();
        this.fileNameIndex = new ConcurrentHashMap<>();
    }

    @Override
    public DownloadingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadingAdapter.ViewHolder(context, parent);
    }

    @Override
    public void onBindViewHolder(DownloadingAdapter.ViewHolder holder, int position, List<Object> payloads) {
        // The base method runs the full two-argument bind first. With a payload, the row is
        // therefore filled by refresh and then again below from the current list item.
        super.onBindViewHolder(holder, position, payloads);
        if (!payloads.isEmpty()) {
            DownloadEntity item = items.get(position);
            holder.setEntity(item);
            holder.setProgressText(FileSizeFormatter.formatBytesDecimal(item.getCurrentProgress()) + "/" + FileSizeFormatter.formatBytesDecimal(item.getFileSize()));
            holder.setSpeedText(item.getSpeed(), item.getState());
            // The fraction is progress over file size, computed as doubles; for example, 5,000,000
            // of 20,000,000 bytes gives 0.25. A file size of 0 yields NaN for 0/0 or Infinity
            // otherwise, and that value goes to the view unchanged.
            holder.setProgress((double)item.getCurrentProgress()/(double)item.getFileSize());
            // Skips setState when the holder already caches the item's state.
            if(holder.getState() != item.getState()){
                holder.setState(item.getState());
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The entity must be stored before refresh, because refresh reads every field from it.
        // Listeners are reattached on each bind so recycled rows get the current ones.
        holder.setEntity(items.get(position));
        holder.refresh();
        holder.setOnActionListener(actionListener);
        holder.setOnLongPressListener(longPressListener);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Adopts the caller's list object rather than a copy. A null list becomes a new empty list,
     * and the map is rebuilt only for a non-null list before every row is redrawn.
     */
    public void setItems(List<DownloadEntity> data){
        items = data;
        if(items == null){
            items = new ArrayList<DownloadEntity>();
        }
        else{
            fileNameIndex.clear();
            for (int i = 0; i < items.size(); i++) {
                fileNameIndex.put(items.get(i).getFileName(), i);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Keeps only active tasks in the list. An unlisted task joins at the top unless its state is
     * 1, -1 or 7, and a listed task in one of those states leaves. A listed task in any other
     * state has its entity replaced and a payload change posted. Every non-null call ends by
     * reporting emptiness to the listener.
     */
    public void onTaskUpdate(DownloadTask task){
        if(task == null){
            return;
        }

        String fileName = task.getEntity().getFileName();
        int index = indexOf(fileName);

        int state = task.getState();

        // completed (1), unknown (-1) and cancelled (7) tasks are not listed here
        if(index == -1 || index >= items.size()) {
            if(state != 1 && state != -1 && state != 7) {
                // The entity is added and the map rebuilt before the view is notified, so the list
                // already holds the new row when the insert is announced.
                items.add(0, task.getDownloadEntity());

                fileNameIndex.clear();
                for (int i = 0; i < items.size(); i++) {
                    fileNameIndex.put(items.get(i).getFileName(), i);
                }

                notifyItemInserted(0);
                // Every row is marked changed, since each existing row moved down one place. For
                // example, b→0, c→1 becomes a→0, b→1, c→2 in the rebuilt map.
                notifyItemRangeChanged(0, items.size());
            }
        }
        else{
            if(state == 1 || state == -1 || state == 7) {
                notifyItemRemoved(index);
                // Rows from the removed index to the end move up one place, so they are marked
                // changed and the map is rebuilt after the removal.
                notifyItemRangeChanged(index, items.size() - index);
                items.remove(index);

                fileNameIndex.clear();
                for (int i = 0; i < items.size(); i++) {
                    fileNameIndex.put(items.get(i).getFileName(), i);
                }
            }
            else{
                // The entity from the task replaces the listed one. Passing it as the payload
                // makes the payload list non-empty, so the three-argument bind takes its update
                // branch.
                items.set(index, task.getDownloadEntity());
                notifyItemChanged(index, items.get(index));
            }
        }

        if(actionListener != null) {
            actionListener.onEmptyChanged(getItemCount() == 0);
        }
    }

    /**
     * Walks the keys comparing them with equals. It returns the stored index of the matching key
     * or -1 when there is none; a null fileName never matches. The method is synchronized on the
     * adapter.
     */
    private synchronized int indexOf(String fileName){
        for(String key : fileNameIndex.keySet()){
            if(key.equals(fileName)){
                return fileNameIndex.get(key);
            }
        }
        return -1;
    }

    /**
     * Returns the adapter's own list object. Edits made through it neither update fileNameIndex
     * nor notify the view.
     */
    public List<DownloadEntity> getItems(){
        return items;
    }

    public void setOnActionListener(OnActionListener actionListener){
        this.actionListener = actionListener;
    }

    public void setOnLongPressListener(OnLongPressListener longPressListener){
        this.longPressListener = longPressListener;
    }

    /**
     * One in-progress row. entity supplies the key for every callback, and state caches the value
     * last passed to setState, which is what taps act on.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private Context context = null;

        private LinearLayout itemLayout = null;
        private ImageView fileTypeIcon = null;
        private TextView fileNameView = null;
        private TextView progressView = null;
        private TextView speedView = null;
        private DownloadStateView stateView = null;
        private LinearLayout deleteLayout = null;

        private DownloadEntity entity = null;

        /**
         * Starts at -1, so a tap on a row that has not yet had setState requests a restore,
         * provided an entity and listener are set.
         */
        private int state = -1;

        private OnActionListener actionListener = null;
        private OnLongPressListener longPressListener = null;

        public ViewHolder(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.item_downloading_layout, parent, false));

            this.context = context;

            itemLayout = (LinearLayout)itemView.findViewById(R.id.downloading_item_layout);
            fileTypeIcon = (ImageView)itemView.findViewById(R.id.file_type_iv);
            fileNameView = (TextView)itemView.findViewById(R.id.file_name_tv);
            progressView = (TextView)itemView.findViewById(R.id.file_progress_tv);
            speedView = (TextView)itemView.findViewById(R.id.file_speed_tv);
            stateView = (DownloadStateView)itemView.findViewById(R.id.download_state_view);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.delete_layout);

            // Each holder gives its state view the three icons once; setState later chooses among
            // the view's codes 1, 2 and 3.
            stateView.setRunningStateIcon(R.mipmap.icon_stop);
            stateView.setPausedStateIcon(R.mipmap.icon_start);
            stateView.setErrorStateIcon(R.mipmap.icon_retry);
            // Context.getColor exists from API 23; older releases read the color through Resources
            // instead.
            if(Build.VERSION.SDK_INT >= 23) {
                stateView.setTotalProgressColor(context.getColor(R.color.enfi_light_gray));
                stateView.setDownloadedProgressColor(context.getColor(R.color.enfi_blue));
            }
            else{
                stateView.setTotalProgressColor(context.getResources().getColor(R.color.enfi_light_gray));
                stateView.setDownloadedProgressColor(context.getResources().getColor(R.color.enfi_blue));
            }

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchPrimaryAction();
                }
            });
            // Calls the adapter's long-press listener. It returns true so the long press is
            // consumed and no click follows.
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(longPressListener != null ){
                        DownloadingAdapter.this.longPressListener.onLongPress();
                    }
                    return true;
                }
            });
            // A tap on the state view does the same as a tap on the row.
            stateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchPrimaryAction();
                }
            });
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete needs both a listener and a set entity, and passes the entity key.
                    if(actionListener != null && entity != null){
                        actionListener.onDelete(entity.getKey());
                    }
                }
            });
        }

        public void setEntity(DownloadEntity entity) {
            this.entity = entity;
        }

        /**
         * Redraws every part of the row from the stored entity and does nothing while none is set.
         * Its setState call also updates the cached state that taps use.
         */
        public void refresh(){
            if(entity != null){
                setFileIcon(entity.getFileName());
                setFileName(entity.getFileName());
                // Both numbers use the decimal formatter, while the speed text uses the binary
                // one.
                setProgressText(FileSizeFormatter.formatBytesDecimal(entity.getCurrentProgress()) + "/" + FileSizeFormatter.formatBytesDecimal(entity.getFileSize()));
                setSpeedText(entity.getSpeed(), entity.getState());
                setState(entity.getState());
                setProgress((double)entity.getCurrentProgress()/(double)entity.getFileSize());
            }
        }

        public void setFileIcon(String fileName){
            switch(FileTypeUtils.getFileType(fileName)){
                case 6:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_audio);
                    break;
                case 8:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_excel);
                    break;
                case 1:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_file);
                    break;
                case 3:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_image);
                    break;
                case 4:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_pdf);
                    break;
                case 5:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_ppt);
                    break;
                case 7:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_video);
                    break;
                case 2:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_word);
                    break;
                case 9:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_zip);
                    break;
                case 0:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_unknown);
                    break;
                default:
                    fileTypeIcon.setBackgroundResource(R.mipmap.icon_unknown);
                    break;
            }
        }
        public void setFileName(String fileName){
            fileNameView.setText(fileName);
        }
        public void setProgressText(String progressText){
            progressView.setText(progressText);
        }
        /**
         * Each non-running state shows fixed text, with the failure text in red through
         * Html.fromHtml. A code with no case shows the same text as STATE_OTHER.
         */
        public void setSpeedText(long speed, int state){
            switch (state){
                case IEntity.STATE_OTHER:
                    speedView.setText("未知状态");
                    break;
                case IEntity.STATE_FAIL:
                    speedView.setText(Html.fromHtml("<font color='#FF0000'>下载失败</font>"));
                    break;
                case IEntity.STATE_COMPLETE:
                    speedView.setText("已完成");
                    break;
                case IEntity.STATE_STOP:
                    speedView.setText("暂停中");
                    break;
                case IEntity.STATE_WAIT:
                    speedView.setText("等待中");
                    break;
                case IEntity.STATE_PRE:
                    speedView.setText("预处理中");
                    break;
                case IEntity.STATE_POST_PRE:
                    speedView.setText("预处理完成");
                    break;
                case IEntity.STATE_CANCEL:
                    speedView.setText("取消中");
                    break;
                case IEntity.STATE_RUNNING:
                    // speed above a randomized base level is shown separately, highlighted
                    final double lap = 0.2;
                    // A new Random is made on each call, so the split between the two parts
                    // changes on every redraw, even at a steady speed.
                    double percent = (new Random()).nextDouble();
                    // limitLevel = (0.2 × p + 0.9) × 120 × 1024, with p in [0, 1), so it lies
                    // between 110,592 and just under 135,168. With p = 0.5 it is 122,880. A speed
                    // of 200,000 then shows the formatted 122,880, then a bold blue part for
                    // 77,120.
                    long limitLevel = (long)((lap * percent + (1-lap/2)) * 120 * 1024);
                    if(speed > limitLevel){
                        String allText = FileSizeFormatter.formatBytesBinary(limitLevel) + "/s";
                        String addText = FileSizeFormatter.formatBytesBinary(speed - limitLevel) + "/s";
                        speedView.setText(Html.fromHtml(allText + "+<strong><font color='#2567FF'>" + addText + "</font></strong>"));
                    }
                    else{
                        // At or below the level, the whole speed is shown, followed by a
                        // highlighted 0B/s part.
                        speedView.setText(Html.fromHtml(FileSizeFormatter.formatBytesBinary(speed) + "/s+<strong><font color='#2567FF'>0B/s </font></strong>"));
                    }
                    break;
                default:
                    speedView.setText("未知状态");
                    break;
            }
        }
        /**
         * Caches the state for dispatchPrimaryAction and maps it onto the view's three codes.
         * Complete, waiting, both pre-processing states and running give 1; stopped gives 2;
         * other, failed, cancelled and any unlisted code give 3.
         */
        public void setState(int state){
            this.state = state;
            switch (state){
                case IEntity.STATE_OTHER:
                    stateView.setState(3);
                    break;
                case IEntity.STATE_FAIL:
                    stateView.setState(3);
                    break;
                case IEntity.STATE_COMPLETE:
                    stateView.setState(1);
                    break;
                case IEntity.STATE_STOP:
                    stateView.setState(2);
                    break;
                case IEntity.STATE_WAIT:
                    stateView.setState(1);
                    break;
                case IEntity.STATE_PRE:
                    stateView.setState(1);
                    break;
                case IEntity.STATE_POST_PRE:
                    stateView.setState(1);
                    break;
                case IEntity.STATE_CANCEL:
                    stateView.setState(3);
                    break;
                case IEntity.STATE_RUNNING:
                    stateView.setState(1);
                    break;
                default:
                    stateView.setState(3);
                    break;
            }
        }
        public void setProgress(double progress){
            // The fraction is passed on without clamping, as computed by the caller.
            stateView.setProgress(progress);
        }
        public int getState(){
            return this.state;
        }
        public void setOnActionListener(OnActionListener actionListener){

            this.actionListener = actionListener;
        }

        public void setOnLongPressListener(OnLongPressListener longPressListener){
            this.longPressListener = longPressListener;
        }

        /**
         * Acts on the state from the last setState. -1 and 0 request a restore, 2 a resume, and 3
         * through 6 a stop. State 1, state 7 and other codes do nothing.
         */
        private void dispatchPrimaryAction() {
            // Taps that arrive before a listener and an entity are both set are ignored.
            if(actionListener == null || entity == null) {
                return;
            }

            switch (state){
                case IEntity.STATE_OTHER:
                    actionListener.onRestore(entity.getKey());
                    break;
                case IEntity.STATE_FAIL:
                    actionListener.onRestore(entity.getKey());
                    break;
                case IEntity.STATE_STOP:
                    actionListener.onResume(entity.getKey());
                    break;
                case IEntity.STATE_WAIT:
                    actionListener.onStop(entity.getKey());
                    break;
                case IEntity.STATE_PRE:
                    actionListener.onStop(entity.getKey());
                    break;
                case IEntity.STATE_POST_PRE:
                    actionListener.onStop(entity.getKey());
                    break;
                case IEntity.STATE_RUNNING:
                    actionListener.onStop(entity.getKey());
                    break;
            }
        }
    }
}
