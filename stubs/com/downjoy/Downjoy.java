/*
 * Stand-in for the Downjoy channel SDK (login, payment, exit dialog, role report), which is not
 * published on Maven Central. Plain replacement: it shows no UI and answers at once. Login and the
 * exit dialog answer "cancelled" and payment answers "not paid" unless a test's own call sets the
 * answer (answerLogin, answerExit, answerPayment).
 */
package com.downjoy;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Downjoy {
    private static Downjoy instance;

    /** Every call on the SDK since init, as {method, arguments...}. */
    public final List<Object[]> calls = new ArrayList<>();
    private LogoutListener logoutListener;
    private int loginCode = 2002;
    private LoginInfo loginInfo;
    private int exitCode = 2002;
    private int payCode = 2001;

    /** Null until initDownjoy, and again after destroy. */
    public static Downjoy getInstance() {
        return instance;
    }

    public static void initDownjoy(Activity activity, String merchantId, String appId, String serverSeq,
                                   String appKey, InitListener listener) {
        instance = new Downjoy();
        instance.record("initDownjoy", merchantId, appId, serverSeq, appKey);
        listener.onInitComplete();
    }

    public void answerLogin(int code, LoginInfo info) {
        loginCode = code;
        loginInfo = info;
    }

    public void answerExit(int code) {
        exitCode = code;
    }

    public void answerPayment(int code) {
        payCode = code;
    }

    public void showDownjoyIconAfterLogined(boolean show) {
        record("showDownjoyIconAfterLogined", show);
    }

    public void setInitLocation(int location) {
        record("setInitLocation", location);
    }

    public void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    public void openLoginDialog(Activity activity, CallbackListener<LoginInfo> listener) {
        record("openLoginDialog");
        listener.callback(loginCode, loginInfo);
    }

    public void openExitDialog(Activity activity, CallbackListener<String> listener) {
        record("openExitDialog");
        listener.callback(exitCode, null);
    }

    public void openPaymentDialog(Activity activity, float money, String productId, String productName,
                                  String body, String cpOrder, String ext, String serverId, String serverName,
                                  String roleId, String roleName, String cpSign, CallbackListener<String> listener) {
        record("openPaymentDialog", money, productId, productName, body, cpOrder, ext, serverId, serverName,
                roleId, roleName, cpSign);
        listener.callback(payCode, cpOrder);
    }

    public void logout(Activity activity) {
        record("logout");
        if (logoutListener != null) logoutListener.onLogoutSuccess();
    }

    public void submitGameRoleData(String serverId, String serverName, String roleId, String roleName,
                                   long createTime, long levelUpTime, String roleLevel, int type,
                                   ResultListener listener) {
        record("submitGameRoleData", serverId, serverName, roleId, roleName, createTime, levelUpTime,
                roleLevel, type);
        listener.onResult(2000);
    }

    public void pause() {
        record("pause");
    }

    public void resume(Activity activity) {
        record("resume");
    }

    public void destroy() {
        record("destroy");
        instance = null;
    }

    private void record(String method, Object... args) {
        Object[] call = Arrays.copyOf(new Object[]{method}, args.length + 1);
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }
}
