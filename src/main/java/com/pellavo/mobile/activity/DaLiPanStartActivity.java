package com.pellavo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pellavo.mobile.util.ActivityHolder;

public class DaLiPanStartActivity extends BasePermissionActivity {

    private static final String TAG = DaLiPanStartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeShareLink();
    }

    private void routeShareLink() {
        if (getIntent() != null) {
            Intent origIntent = getIntent();
            if (origIntent.getData() != null) {
                String scheme = origIntent.getScheme();
                Uri uri = origIntent.getData();
                String host = uri.getHost();
                String data = uri.toString();
                if (!TextUtils.isEmpty(data)) {
                    if ("enfi-cloud".equals(scheme) && "create-direct-download".equals(host)) {
                        try {
                            data = data.replace("enfi-cloud://create-direct-download?", "");
                            String shareUrlStr = "";
                            String shareCodeStr = "";
                            if (data.contains("&")) {
                                String shareUrl = data.substring(0, data.indexOf("&"));
                                // The split is at the first &, so any later & ends up in the code
                                // part.
                                String shareCode = data.substring(data.indexOf("&") + 1,
                                        data.length());
                                shareUrlStr = shareUrl.replace("shareurl=", "");
                                shareCodeStr = shareCode.replace("sharecode=", "");
                            } else {
                                shareUrlStr = data.replace("shareurl=", "");
                            }

                            openShareTarget(shareUrlStr, shareCodeStr);
                            // The return skips the finish() at the end, because openShareTarget
                            // finishes the activity itself.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                boolean isShareBaidu = origIntent.
                        getBooleanExtra("ENFI_ANDROID_BAIDU_SHARE", false);
                String shareUrl = origIntent.getStringExtra("SHARE_URL");
                String shareCode = origIntent.getStringExtra("SHARE_CODE");
                // The code may be null here; only the URL has to be non-empty for the share to go
                // ahead.
                if (isShareBaidu && !TextUtils.isEmpty(shareUrl)) {
                    openShareTarget(shareUrl, shareCode);
                    return;
                }
            }
        }
        finish();
    }

    private void openShareTarget(String shareUrl, String shareCode) {
        // When ActivityHolder.hasEnfiActivity() is true, the share goes straight to a parse screen
        // chosen by the online_parse preference, which defaults to true; otherwise EnfiActivity is
        // started with the same two extras. Both paths then finish this activity.
        if (ActivityHolder.hasEnfiActivity()) {
            // 默认在线解析
            SharedPreferences pref = getSharedPreferences("parse_type", Context.MODE_PRIVATE);
            boolean onlineParse = pref.getBoolean("online_parse", true);
            if (onlineParse) {
                Intent intent = new Intent(this, WebParseFileListActivity.class);
                intent.putExtra("SHARE_URL", shareUrl);
                intent.putExtra("SHARE_CODE", shareCode);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, InputLinkActivity.class);
                intent.putExtra("SHARE_URL", shareUrl);
                intent.putExtra("SHARE_CODE", shareCode);
                startActivity(intent);
            }
            finish();
        } else {
            Intent intent = new Intent(this, EnfiActivity.class);
            intent.putExtra("SHARE_URL", shareUrl);
            intent.putExtra("SHARE_CODE", shareCode);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPermissionsGranted() {

    }
}
