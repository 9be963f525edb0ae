/*
 * Makes the parameters for an Alipay app payment and turns them into strings. buildOrderParamMap
 * fills the parameters, buildOrderParam URL-encodes them as key=value pairs, and getSign signs the
 * same map. Because the signature covers that map, the map must not change between building the
 * order string and signing it.
 */
package com.pellavo.mobile.util.alipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Builds the order string that PayTask.payV2 takes: the order's parameters, URL-encoded, and their
 * signature made with the merchant's RSA private key (RSA2: SHA256withRSA, else SHA1withRSA).
 */
public class AlipayOrderBuilder {

    public static Map<String, String> buildOrderParamMap(String appId, boolean rsa2) {
        Map<String, String> params = new HashMap<String, String>();
        // The trade number is the month, day and time followed by a random 0 to 9999 without zero
        // padding. For example, 0312154530 with 42 gives 031215453042, so the length varies from
        // 11 to 14 characters.
        String tradeNo = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date())
                + new Random().nextInt(10000);
        params.put("app_id", appId);
        // biz_content is a JSON string built by concatenation. It holds a fixed amount, subject,
        // body and 30-minute timeout together with the trade number.
        params.put("biz_content", "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\","
                + "\"total_amount\":\"0.01\",\"subject\":\"1\",\"body\":\"流量套餐\",\"out_trade_no\":\"" + tradeNo + "\"}");
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", rsa2 ? "RSA2" : "RSA");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        params.put("version", "1.0");
        return params;
    }

    public static String buildOrderParam(Map<String, String> map) {
        // Keys follow the HashMap's iteration order, unlike getSign, which sorts them. Each value
        // is URL-encoded; keys are not.
        List<String> keys = new ArrayList<String>(map.keySet());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(keys.get(i)).append('=').append(encode(map.get(keys.get(i))));
        }
        return sb.toString();
    }

    /** "sign=" and the URL-encoded signature of the sorted parameters; "sign=" alone when the key is unusable. */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        List<String> keys = new ArrayList<String>(map.keySet());
        // The signed content uses sorted keys and raw, unencoded values, such as
        // app_id=...&biz_content=...&charset=utf-8, so it differs from the order string.
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                content.append('&');
            }
            content.append(keys.get(i)).append('=').append(map.get(keys.get(i)));
        }
        try {
            // The key text is Base64 of a PKCS#8 private key. A malformed key throws into the
            // catch below and yields a bare sign=.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            signature.initSign(key);
            signature.update(content.toString().getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 signature on one line before URL-encoding, so no line
            // breaks end up inside the parameter.
            return "sign=" + encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            return "sign=";
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // A null value makes URLEncoder throw, so it comes back as null, and the caller's
            // builder then appends the text null.
            return value;
        }
    }
}
