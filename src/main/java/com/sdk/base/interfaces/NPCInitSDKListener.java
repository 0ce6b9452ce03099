/*
 * Passed to SdkInterface.Initialize to receive the channel SDK's startup result.
 */
package com.sdk.base.interfaces;

/**
 * code 0: the channel SDK is ready.
 */
public interface NPCInitSDKListener {
    void onInitFinish(int code, String msg);
}
