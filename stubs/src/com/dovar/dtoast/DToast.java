// Stand-in for the DToast library (not served by any registry): make() gives a toast whose view holds
// a TextView with the app's id tv_content; show() shows it as a real android Toast.
package com.dovar.dtoast;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dovar.dtoast.inner.IToast;

public class DToast implements IToast {
    private final Toast toast;
    private final TextView content;

    private DToast(Context context) {
        toast = new Toast(context.getApplicationContext());
        content = new TextView(context);
        content.setId(context.getResources().getIdentifier("tv_content", "id", context.getPackageName()));
        toast.setView(content);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public static IToast make(Context context) {
        return new DToast(context);
    }

    @Override
    public View getView() {
        return content;
    }

    @Override
    public IToast setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
        return this;
    }

    @Override
    public void show() {
        toast.show();
    }
}
