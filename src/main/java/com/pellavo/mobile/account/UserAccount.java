/*
 * Holds a user's id, token and email and whether the account is temporary, all fixed at
 * construction. getAccountName returns the user id whatever kind the account is.
 */
package com.pellavo.mobile.account;

public class UserAccount {
    private String userId;
    private String token;
    private String email;
    private boolean temporary;

    public UserAccount(String userId, String token, String email, boolean temporary) {
        this.userId = userId;
        this.token = token;
        this.email = email;
        this.temporary = temporary;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    // a temporary account is named by its (hashed) device id
    public String getAccountName() {
        return userId;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Always the opposite of isTemporary, so every account is exactly one of the two kinds.
     */
    public boolean isFormal() {
        return !temporary;
    }
}
