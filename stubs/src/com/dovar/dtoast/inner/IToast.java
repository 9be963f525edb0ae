// Stand-in for the DToast library (not served by any registry): the toast interface the app calls.
package com.dovar.dtoast.inner;

import android.view.View;

public interface IToast {
    View getView();

    IToast setGravity(int gravity, int xOffset, int yOffset);

    void show();
}
