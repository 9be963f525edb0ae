/*
 * Shows finished downloads in a RecyclerView and keeps that list in step with download task
 * events. setItems loads a whole list and builds fileNameIndex, which maps each file name to its
 * list position. onTaskUpdate looks a task up through that map, adds a task with state 1 at the
 * top or drops a listed task with state 7, then rebuilds the map and tells the listener whether
 * the list is now empty. Each row's ViewHolder shows icon, name, size and completion date. Taps go
 * to OnActionListener.onFileOpen and long presses to the adapter's OnLongPressListener.
 */
package com.pellavo.mobile.widget.multiselect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.pellavo.mobile.R;
import com.pellavo.mobile.util.DateUtil;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.file.FileTypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompletedAdapter extends RecyclerView.Adapter<CompletedAdapter.ViewHolder> {
    private static final String TAG = "CompletedAdapter";

    private Context context = null;
    private List<DownloadEntity> items = null;
    /**
     * Maps each item's file name to its index in items. It is rebuilt in full after an insert or
     * removal, because one insert at the top or one removal shifts every later index. A name that
     * appears twice keeps only its last index: names a, b, a give a→2, b→1.
     */
    private Map<String, Integer> fileNameIndex = null;

    private OnActionListener actionListener = null;
    private OnLongPressListener longPressListener = null;

    /**
     * Host callbacks. onEmptyChanged runs after every non-null task update and says whether the
     * list is empty. onFileOpen receives the tapped entity's file path and key.
     */
    public interface OnActionListener{
        public void onEmptyChanged(boolean isEmpty);
        public void onFileOpen(String path, String key);
    }

    public interface OnLongPressListener{
        public void onLongPress();
    }

    public CompletedAdapter(Context context) {
        super();
        this.context = context;
        this.items = new ArrayList();
        this.fileNameIndex = new ConcurrentHashMap<>();
    }

    @Override
    public CompletedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompletedAdapter.ViewHolder(context, parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // The base three-argument method calls the two-argument bind, so every row gets a full
        // bind first, even when a payload is present.
        super.onBindViewHolder(holder, position, payloads);
        // Only a payload bind replaces the size text, showing current progress over the entity's
        // converted file size.
        if (!payloads.isEmpty()) {
            DownloadEntity item = items.get(position);
            holder.setFileSize(FileSizeFormatter.formatBytesBinary(item.getCurrentProgress()) + "/" + item.getConvertFileSize());
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Listeners are handed to the holder on every bind, so recycled rows pick up whatever
        // listener was set last.
        holder.bind(items.get(position));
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
     * Adopts the caller's list object itself rather than a copy. A null list becomes a new empty
     * list, and the position map is rebuilt only for a non-null list. Every row is then redrawn
     * through notifyDataSetChanged.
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
     * Changes the list in only two cases: an unlisted task with state 1 is inserted at index 0,
     * and a listed task with state 7 is removed. Every other combination leaves the list as it is.
     * The lookup uses the file name from task.getEntity(), while the inserted object is
     * task.getDownloadEntity().
     */
    public void onTaskUpdate(DownloadTask task){
        if(task == null){
            return;
        }

        String fileName = task.getEntity().getFileName();
        int index = indexOf(fileName);

        int state = task.getState();

        // An index at or past the end of items counts as not listed, the same as -1.
        if(index == -1 || index >= items.size()) {
            // a newly completed task goes to the top
            if(state == 1){
                notifyItemInserted(0);
                // All rows from 0 to the end are marked changed, since each existing row moves
                // down one place.
                notifyItemRangeChanged(0, items.size() - 0);

                items.add(0, task.getDownloadEntity());

                // Inserting at 0 moves every earlier index up by one, so the map is rebuilt. For
                // example, b→0, c→1 becomes a→0, b→1, c→2.
                fileNameIndex.clear();
                for (int i = 0; i < items.size(); i++) {
                    fileNameIndex.put(items.get(i).getFileName(), i);
                }
            }
        }
        else{
            // a cancelled task leaves the list
            if(state == 7) {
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
        }

        // Runs after every non-null task, whether or not the list changed.
        if(actionListener != null) {
            actionListener.onEmptyChanged(getItemCount() == 0);
        }
    }

    /**
     * Walks the keys one at a time, comparing them with equals. It returns the stored index of the
     * matching key, or -1 when none matches; a null fileName never matches. The method is
     * synchronized on the adapter.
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
     * One finished-download row. bind stores the entity that the click handlers read later, so
     * taps before the first bind do nothing.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private Context context = null;

        private RelativeLayout itemLayout = null;
        private ImageView fileTypeIcon = null;
        private TextView fileNameView = null;
        private TextView fileSizeView = null;
        private TextView dateView = null;
        private RelativeLayout operateLayout = null;
        private ImageView operateIcon = null;

        private DownloadEntity entity = null;

        private OnActionListener actionListener = null;
        private OnLongPressListener longPressListener = null;

        private int position = -1;

        public ViewHolder(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.item_downloaded_layout, parent, false));

            this.context = context;

            itemLayout = (RelativeLayout)itemView.findViewById(R.id.downloaded_item_layout);
            fileTypeIcon = (ImageView)itemView.findViewById(R.id.file_type_iv);
            fileNameView = (TextView)itemView.findViewById(R.id.file_name_tv);
            fileSizeView = (TextView)itemView.findViewById(R.id.file_size_tv);
            dateView = (TextView)itemView.findViewById(R.id.downloaded_date_tv);
            operateLayout = (RelativeLayout)itemView.findViewById(R.id.operate_layout);
            operateIcon = (ImageView)itemView.findViewById(R.id.operate_iv);

            // Tapping the row and tapping the operate area both call onFileOpen with the bound
            // entity's path and key. Nothing happens while no listener or entity is set.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionListener != null && entity != null){
                        actionListener.onFileOpen(entity.getFilePath(), entity.getKey());
                    }
                }
            });
            // Calls the adapter's long-press listener. It returns true so the long press is
            // consumed and no click follows.
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(CompletedAdapter.this.longPressListener != null ){
                        CompletedAdapter.this.longPressListener.onLongPress();
                    }
                    return true;
                }
            });
            operateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(actionListener != null && entity != null){
                        actionListener.onFileOpen(entity.getFilePath(), entity.getKey());
                    }
                }
            });
        }

        /**
         * Fills every view from the entity. The size here is current progress alone; a later
         * payload bind shows progress over total instead.
         */
        public void bind(DownloadEntity entity){
            this.entity = entity;

            setFileIcon(this.entity.getFileName());
            setFileName(this.entity.getFileName());
            setFileSize(FileSizeFormatter.formatBytesBinary(this.entity.getCurrentProgress()));
            setDate(DateUtil.formatDate(this.entity.getCompleteTime()));
        }

        /**
         * Picks the icon from the numeric code that FileTypeUtils returns for the file name. Code
         * 0, and any code outside 1 to 9, both get the unknown icon.
         */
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
        public void setFileSize(String fileSize){
            fileSizeView.setText(fileSize);
        }
        public void setDate(String date){
            dateView.setText(date);
        }
        public void setOnActionListener(OnActionListener actionListener){
            this.actionListener = actionListener;
        }

        public void setOnLongPressListener(OnLongPressListener longPressListener){
            this.longPressListener = longPressListener;
        }
    }
}
