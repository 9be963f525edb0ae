/*
 * Shows an about screen with the app version, a back control, an upgrade check and a link to the
 * user agreement. Views are looked up and wired only in onPermissionsGranted, so the fields stay
 * null until the permission check started in onCreate succeeds.
 */
package com.pellavo.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.util.AppInfo;
import com.tencent.bugly.beta.Beta;

public class AboutActivity extends BasePermissionActivity {

    private static final String TAG = AboutActivity.class.getSimpleName();

    private LinearLayout toolbarLeftLayout = null;
    private TextView versionText = null;
    private RelativeLayout versionUpdateLayout = null;
    private RelativeLayout userAgreementLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_about_layout);
        // The layout must be set before this, because the granted callback calls findViewById
        // through initViews.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        initViews();
        setListeners();
        // Must run after initViews, since versionText is null until then.
        versionText.setText(AppInfo.getVersionName(this));
    }

    private void initViews() {
        toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        versionText = (TextView) findViewById(R.id.version_tv);
        versionUpdateLayout = (RelativeLayout) findViewById(R.id.version_update_layout);
        userAgreementLayout = (RelativeLayout) findViewById(R.id.user_agreement_layout);
    }

    private void setListeners() {
        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        versionUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the update check to the Bugly Beta module; this screen shows no result of
                // its own.
                Beta.checkUpgrade();
            }
        });

        userAgreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the agreement on top of this screen, so pressing back returns here.
                Intent intent = new Intent(AboutActivity.this, UserAgreementActivity.class);
                startActivity(intent);
            }
        });
    }

}
