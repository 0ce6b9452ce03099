/*
 * Passed to SdkInterface.pay together with the purchase, to receive its outcome.
 */
package com.sdk.base.interfaces;

/**
 * code 0: paid; any other code: not paid.
 */
public interface NPCPayResultListener {
    void onPayResult(int code, String msg);
}
