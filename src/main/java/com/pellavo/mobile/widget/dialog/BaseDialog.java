package com.pellavo.mobile.widget.dialog;

import android.app.Dialog;

/**
 * Dialog基类
 */
public class BaseDialog extends Dialog {

    /**
     * Only subclasses can call this constructor, and it passes no Context to Dialog.
     */
    protected BaseDialog() {
        super(null);
    }
}
