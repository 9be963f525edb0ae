/*
 * Clears the session cookies held by the Tencent web SDK's cookie manager; persistent cookies stay
 * in place.
 */
package com.pellavo.mobile.util;

import com.tencent.smtt.sdk.CookieManager;

/**
 * The web SDK state a payment screen leaves behind.
 */
public class SdkManager {

    /**
     * Ends the pay pages' session: their session cookies go with the screen that opened them.
     */
    public static void release() {
        CookieManager.getInstance().removeSessionCookie();
    }
}
