package com.pellavo.mobile.widget.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog基类
 */
public class BaseDialog extends Dialog {

    /**
     * Only subclasses can call this constructor; the Context gives Dialog its theme and window.
     */
    protected BaseDialog(Context context) {
        super(context);
    }
}
