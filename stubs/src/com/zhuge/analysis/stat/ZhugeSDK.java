// Stand-in for the Zhuge analytics SDK (not served by any registry): only the members the app calls.
// It sends nothing; each event, identity and property set is written to the log.
package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ZhugeSDK {
    private static final String TAG = "ZhugeSDK";
    private static final ZhugeSDK INSTANCE = new ZhugeSDK();
    private final JSONObject superProperties = new JSONObject();

    public static ZhugeSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public void flush(Context context) {
        Log.i(TAG, "flush");
    }

    public void track(Context context, String event, JSONObject attrs) {
        Log.i(TAG, "track " + event + " " + attrs + " " + superProperties);
    }

    public void identify(Context context, String userId, JSONObject attrs) {
        Log.i(TAG, "identify " + userId + " " + attrs);
    }

    public void setSuperProperty(JSONObject attrs) {
        try {
            for (java.util.Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                superProperties.put(key, attrs.get(key));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
