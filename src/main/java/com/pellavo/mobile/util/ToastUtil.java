/*
 * Shows a message in a single reused, centred custom toast created once from the application
 * context, and falls back to a standard Android Toast if anything fails.
 */
package com.pellavo.mobile.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.dovar.dtoast.DToast;
import com.dovar.dtoast.inner.IToast;
import com.pellavo.mobile.R;

public class ToastUtil {
	private static IToast toast;

	public static void showToast(Context context, String message, int duration) {
		try {
			if (toast == null) {
				toast = DToast.make(context.getApplicationContext());
			}
			// Text is set only if the toast's view has a tv_content TextView; otherwise the toast
			// appears with whatever text it already holds.
			TextView tv = (TextView) toast.getView().findViewById(R.id.tv_content);
			if (tv != null) {
				tv.setText(message);
			}
			toast.setGravity(Gravity.CENTER, 0, 30).show();
		} catch (Exception e) {
			// The duration argument is used only here.
			Toast.makeText(context, message, duration).show();
			e.printStackTrace();
		}
	}
}
