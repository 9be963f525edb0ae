/*
 * Parses the raw map Alipay returns after authorization. It copies resultStatus, result and memo,
 * then scans result's &-separated fields for result_code. A null map leaves every field null.
 */
package com.pellavo.mobile.util.alipay;

import android.text.TextUtils;

import java.util.Map;

/**
 * The answer of an Alipay authorization: resultStatus, and in result the fields result_code etc.
 * (removeBrackets strips the quotes around their values).
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (!TextUtils.isEmpty(result)) {
            // If result_code appears more than once, the last occurrence wins. Fields are split on
            // & only, so a value that contains & is cut short.
            for (String field : result.split("&")) {
                if (field.startsWith("result_code=")) {
                    resultCode = field.substring("result_code=".length());
                    // length > 1 keeps a lone quote from counting as wrapped, which would make
                    // substring(1, 0) throw. For example, result_code="200" in quotes becomes 200.
                    if (removeBrackets && resultCode.startsWith("\"") && resultCode.endsWith("\"") && resultCode.length() > 1) {
                        resultCode = resultCode.substring(1, resultCode.length() - 1);
                    }
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "authCode={" + resultCode + "}; resultStatus={" + resultStatus + "}; memo={" + memo + "}; result={" + result + "}";
    }
}
