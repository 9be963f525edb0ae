/*
 * Shows the feedback layout and reports the opening each time the screen is created.
 */
package com.pellavo.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.pellavo.mobile.R;
import com.pellavo.mobile.app.ZhugeEventReporter;

/**
 * Feedback screen: reports that it was opened; its back button and a swipe to the right go back.
 */
public class FeedBackActivity extends BasePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_feedback_layout);
        // The report is made in onCreate, so a screen that is recreated, for example after
        // rotation, reports the opening again.
        ZhugeEventReporter.reportOpenFeedback(this);
        // The toolbar's back button only finishes this screen; nothing is saved first.
        findViewById(R.id.toolbar_left_iv_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPermissionsGranted() {

    }
}
