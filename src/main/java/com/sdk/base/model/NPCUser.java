/*
 * Immutable uid and token pair that onLoginSuccess delivers; neither value is checked for null.
 */
package com.sdk.base.model;

/**
 * The account the channel's login answered with.
 */
public class NPCUser {
    private final String uid;
    private final String token;

    public NPCUser(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
