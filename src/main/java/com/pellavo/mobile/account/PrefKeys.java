/*
 * An empty-string constant, plus the SharedPreferences file and key names that ApiClient uses to
 * save and load the user.
 */
package com.pellavo.mobile.account;

public class PrefKeys {
    public static final String EMPTY = "";
    public static String PREF_FILE = "token_store";
    public static String KEY_USER_ID = "formal_userid";
    public static String KEY_TOKEN = "formal_token";
    public static String KEY_EMAIL = "formal_email";
}
