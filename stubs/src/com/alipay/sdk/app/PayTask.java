// Stand-in for the Alipay SDK's PayTask (a billing service; the Alipay app is not rebuilt here).
// payV2 always answers that the payment was cancelled and nothing was paid; only a test's own call
// to answerForTests can make it answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> testAnswer;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer payV2 gives from now on (null: not paid again). */
    public static void answerForTests(Map<String, String> answer) {
        testAnswer = answer;
    }

    /**
     * Both arguments are ignored; the real payV2 pays the order in orderInfo and shows a loading
     * view if asked.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        if (testAnswer != null) {
            return new HashMap<String, String>(testAnswer);
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
