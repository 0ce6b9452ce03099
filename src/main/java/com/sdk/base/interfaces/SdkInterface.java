/*
 * Base class of a channel agent, through which the game reaches any channel with the same calls.
 * login() and logout() take no listener; their results go to userListener, while Initialize, pay
 * and exit each take their own callback. onCreate, submitGameInfo and onLevelUP are empty, so an
 * agent overrides only the ones its channel needs.
 */
package com.sdk.base.interfaces;

import android.app.Activity;

import com.sdk.PackInitializeConfig;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import platform.Platform;

/**
 * What each channel agent (com.sdk.agent.Agent_impl) implements. platform.Platform creates the
 * agent, sets the three fields and calls these methods on the UI thread.
 */
public abstract class SdkInterface {
    public Activity activity;
    public Platform platform;
    public NPCUserListener userListener;

    /**
     * Returns the launch args of the account SDK: agent, channel and the platform's global vars.
     */
    public abstract String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel);

    public void onCreate() {
    }

    public abstract void Initialize(boolean isLandscape, boolean isDebug, NPCInitSDKListener onInitSDKListener);

    /**
     * Actions that Platform does not map onto one of the other methods.
     */
    public abstract void doAction(String actionName, Object[] params);

    public abstract void login();

    public abstract void logout();

    public abstract void exit(NPCExitListener onExitListener);

    public abstract void pay(NPCPayInfo info, NPCPayResultListener resultListener);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();

    public void submitGameInfo(int cmd, NPCRoleInfo roleInfo) {
    }

    public void onLevelUP(NPCRoleInfo roleInfo) {
    }
}
