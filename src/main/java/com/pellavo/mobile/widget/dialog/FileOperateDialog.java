/*
 * Opens a bottom sheet for one local file that shows its type icon and name and offers open, share
 * and delete. The constructor builds a File from the path, then initViews fills the views and
 * bindClicks attaches the handlers, which need those views found first. Open and share build an
 * ACTION_VIEW or ACTION_SEND Intent, switch to a FileProvider content Uri on Android N and later,
 * and turn launch failures into a toast. Delete does not touch the file; it hands the key to the
 * listener. Every action closes the dialog afterwards.
 */
package com.pellavo.mobile.widget.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.R;
import com.pellavo.mobile.util.DensityUtil;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.util.file.FileTypeUtils;

import java.io.File;

/**
 * 文件操作Dialog
 */

public class FileOperateDialog extends Dialog {

    private Context context = null;

    // 文件类型Icon
    private ImageView fileTypeIcon = null;
    // 文件名
    private TextView fileNameView = null;
    // 打开
    private LinearLayout openLayout = null;
    // 分享
    private LinearLayout shareLayout = null;
    // 删除
    private LinearLayout deleteLayout = null;

    // 本地文件
    private File file = null;
    // 本地文件对应key
    private String key = null;

    // 文件删除监听器
    private OnFileDeleteListener listener = null;

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param filePath 文件路径
     * @param key      对应key
     * @param listener 删除监听器
     */
    public FileOperateDialog(Context context, String filePath, String key, OnFileDeleteListener listener) {
        super(context, R.style.CustomDialog);
        this.context = context;
        // The path is not checked here; a missing file still shows its name, and only openFile
        // tests exists().
        this.file = new File(filePath);
        this.key = key;
        this.listener = listener;
        initViews();
        // bindClicks must run after initViews, since it sets listeners on the layouts that
        // initViews looks up.
        bindClicks();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setContentView(R.layout.dialog_file_operate_layout);
        // 获取布局控件
        this.fileTypeIcon = (ImageView) findViewById(R.id.file_type_iv);
        this.fileNameView = (TextView) findViewById(R.id.file_name_tv);
        this.openLayout = (LinearLayout) findViewById(R.id.file_open_layout);
        this.shareLayout = (LinearLayout) findViewById(R.id.file_share_layout);
        this.deleteLayout = (LinearLayout) findViewById(R.id.file_delete_layout);
        // 文件类型Icon
        setFileIcon(this.file);
        // 文件名
        this.fileNameView.setText(this.file.getName());

        // 设置Dialog大小
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            // BOTTOM gravity puts the sheet at the foot of the screen, with its height set by its
            // content.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            // 这里明确设置了宽高，也可调用setLayout(width, height)
            params.width = dm.widthPixels - DensityUtil.dpToPx(this.context, 0) * 2;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * 绑定点击事件
     */
    private void bindClicks() {
        this.openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler closes the dialog after its action returns, whether or not the
                // action succeeded.
                openFile(file);
                dismiss();
            }
        });
        this.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(context, file);
                dismiss();
            }
        });
        this.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The file stays on disk here; removing it is left to the listener, which gets
                    // the key given to the constructor.
                    listener.onDelete(key);
                }
                dismiss();
            }
        });
    }

    /**
     * 设置文件图标
     *
     * @param file 本地文件
     */
    private void setFileIcon(File file) {
        // Only the file name goes to FileTypeUtils, so the icon depends on the name alone; code 0
        // and any code outside 1 to 9 both show icon_unknown.
        int type = FileTypeUtils.getFileType(file.getName());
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
                this.fileTypeIcon.setBackgroundResource(R.mipmap.icon_excel);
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
     * 打开本地文件
     *
     * @param file 本地文件
     */
    private void openFile(File file) {
        // When the file is gone nothing is launched and no toast is shown, though the click
        // handler still dismisses the dialog.
        if (file.exists()) {
            try {
                Intent intent = new Intent();
                // 文件Uri
                Uri fileUri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(context, "com.pellavo.mobile.fileProvider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // 不设置无法读取文件，读取文件权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Intent行为
                intent.setAction(Intent.ACTION_VIEW);
                // 设置数据类型
                String mimeType = FileTypeUtils.getMimeType(file);
                // Data and type are set together because setData or setType alone would clear the
                // other.
                intent.setDataAndType(fileUri, mimeType);
                // 启动
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // ActivityNotFoundException is caught before the general Exception, so a missing
                // viewer gets its own message.
                e.printStackTrace();
                ToastUtil.showToast(context, "没有找到可以打开该文件的应用", Toast.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(context, "文件打开失败", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * 分享本地文件
     *
     * @param context 上下文
     * @param file 文件
     */
    private void shareFile(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri fileUri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(context, "com.pellavo.mobile.fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The wildcard type lets any app that accepts a sent stream of any type handle it.
            intent.setType("*/*");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtil.showToast(context, "没有找到可以提供分享的应用", Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(context, "分享失败", Toast.LENGTH_LONG);
        }
    }

    /**
     * 文件删除监听器接口
     */
    public interface OnFileDeleteListener {
        void onDelete(String key);
    }

}
