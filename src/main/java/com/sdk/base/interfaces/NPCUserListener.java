/*
 * Stored in SdkInterface.userListener; the agent answers login() and logout() through it, with
 * extra passed on untyped.
 */
package com.sdk.base.interfaces;

import com.sdk.base.model.NPCUser;

/**
 * Answers of the channel's account: login and logout.
 */
public interface NPCUserListener {
    void onLoginSuccess(NPCUser user, Object extra);

    void onLoginFailed(String msg, Object extra);

    void onLogout(Object extra);
}
