/*
 * Shows the user agreement layout with swipe-back enabled and, once permissions are granted, wires
 * the toolbar's left button to close the screen.
 */
package com.pellavo.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pellavo.mobile.R;

public class UserAgreementActivity extends BasePermissionActivity {

    private LinearLayout toolbarLeftLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_user_agreement_layout);
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        initToolbar();
        initListeners();
    }

    private void initToolbar() {
        this.toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
    }

    private void initListeners() {
        // Bound only after permissions are granted, since initToolbar fills the field in
        // onPermissionsGranted.
        this.toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
