/*
 * Connects the game's SdkInterface calls to the Downjoy SDK and reports each outcome through the
 * inherited listeners. Initialize has to finish first, because its completion callback sets up
 * Downjoy before the game is told init is done. Every method except the lifecycle hooks then calls
 * Downjoy.getInstance() without a null check. Login stores the Downjoy user id in uid, and payment
 * reads its order fields from a JSON string. getCpSign, md5 and bytesToHex form a chain that turns
 * a pipe-joined string into a hex MD5 signature.
 */
package com.sdk.agent;

import android.text.TextUtils;
import android.util.Log;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.InitListener;
import com.downjoy.LoginInfo;
import com.downjoy.LogoutListener;
import com.downjoy.ResultListener;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps SdkInterface calls onto the Downjoy SDK: init, login, pay, exit, role reporting and
 * lifecycle forwarding.
 */
public class Agent_impl extends SdkInterface {
    /**
     * Starts as "" and is set only by a successful login callback, to the Downjoy umid.
     */
    String uid = "";
    /**
     * Set by onLevelUP to the current time in milliseconds. submitGameInfo takes its own
     * timestamps and does not read this field.
     */
    long levelUpTime;
    /**
     * Lookup table for bytesToHex: index 0–15 gives the lowercase hex digit, so index 10 gives
     * 'a'.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * A Downjoy logout error is reported to userListener as a login failure with null arguments.
     */
    private LogoutListener mLogoutListener =  new LogoutListener() {
        @Override
        public void onLogoutSuccess() {
            userListener.onLogout(null);
        }
        @Override
        public void onLogoutError(String msg) {
            userListener.onLoginFailed(null,null);
        }
    };

    @Override
    public String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel) {
        config.setAgent(agent);
        config.setChannel(channel);
        String[] globalvar = platform.getGlobalvar();
        Log.d("SdkInvoker", "addGlobalVars:" + Arrays.toString(globalvar));
        config.addArgsFromArray(globalvar);
        return config.toArray();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void Initialize(boolean isLandscape, boolean isDebug, final NPCInitSDKListener onInitSDKListener) {
        // isLandscape and isDebug are not passed to Downjoy. No failure path reaches
        // onInitSDKListener here, so it only ever receives onInitFinish(0, null).
        Downjoy.initDownjoy(activity,"YOUR_MERCHANT_ID",
                "YOUR_APP_ID",
                "1",
                "YOUR_APP_KEY",
                new InitListener() {
                    @Override
                    public void onInitComplete() {
                            Downjoy.getInstance().showDownjoyIconAfterLogined(true);
                            Downjoy.getInstance().setInitLocation(1);
                            // The logout listener is registered before the game is told init
                            // finished, so a logout after login always reaches mLogoutListener.
                            Downjoy.getInstance().setLogoutListener(mLogoutListener);
                            // Runs last, after the icon and location settings, so Downjoy is fully
                            // configured when the game continues.
                            onInitSDKListener.onInitFinish(0,null);
                    }
                });
    }


    @Override
    public void doAction(String actionName, Object[] params) {

    }

    @Override
    public void login() {
        Downjoy.getInstance().openLoginDialog(activity, new CallbackListener<LoginInfo>() {
            @Override
            public void callback(int code, LoginInfo result) {
                // Success needs both code 2000 and a non-null result. Code 2000 with a null result
                // falls through to the final else and counts as a failure.
                if (code == 2000 && result != null) {
                    uid = result.getUmid();
                    String token = result.getToken();
                    Log.i("SdkInvoker","====================" + uid);
                    // The token goes only into the NPCUser passed to userListener. Only uid is
                    // kept on this object.
                    userListener.onLoginSuccess(new NPCUser(uid, token), null);
                } else if (code == 2001 && result != null) {
                    // The 2001 and 2002 branches do exactly what the final else does:
                    // onLoginFailed("", null).
                    userListener.onLoginFailed("",null);
                } else if (code == 2002 && result != null) {
                    userListener.onLoginFailed("",null);
                } else {
                    userListener.onLoginFailed("",null);
                }
            }
        });
    }

    @Override
    public void exit(final NPCExitListener onExitListener) {
        Log.i("SdkInvoker","openExitDialog");
        // onExitListener is not called in this method. Confirming (code 2000) finishes the
        // activity, and any other code only logs.
        Downjoy.getInstance().openExitDialog(activity, new CallbackListener<String>() {
            @Override
            public void callback(int code, String result) {
                if (2000 == code) {
                    activity.finish();
                    Log.i("SdkInvoker","退出");
                } else{
                    Log.i("SdkInvoker","取消");
                }
            }
        });
    }

    @Override
    public void pay(NPCPayInfo info, final NPCPayResultListener resultListener) {
        try {
            // info.getOrder() must be a JSON object with cpOrder, roleId, money, ext and cpSign.
            // If any key is missing or the text is not JSON, get throws JSONException and the
            // catch reports failure.
            JSONObject jsonObject = new JSONObject(info.getOrder());
            String cpOrder = String.valueOf(jsonObject.get("cpOrder"));
            // Server id, server name and role name come from info, while role id and the other
            // order fields come from the JSON.
            String serverId = info.getServerid();
            String serverName = info.getServername();
            String roleId = String.valueOf(jsonObject.get("roleId"));
            String roleName = info.getJiaoseName();
            // String.valueOf accepts numeric or string JSON values. For example, money 6 becomes
            // "6", which Float.valueOf turns into 6.0 for the dialog.
            String money = String.valueOf(jsonObject.get("money"));
            String extrainfo = String.valueOf(jsonObject.get("ext"));
            // The signature is taken from the order JSON as supplied. getCpSign is not called
            // here.
            String cpSign =String.valueOf(jsonObject.get("cpSign"));
            Downjoy.getInstance().openPaymentDialog(activity,
                    Float.valueOf(money),
                    "1",
                    "钻石",
                    "购买钻石",
                    cpOrder,
                    extrainfo,
                    serverId,
                    serverName,
                    roleId,
                    roleName,
                    cpSign,
                    new CallbackListener<String>() {
                        @Override
                        public void callback(int code, String result) {
                            // 2000 maps to result 0. Every other code, including 2002 (logged as a
                            // cancel), maps to 1.
                            if (code == 2000) {
                                resultListener.onPayResult(0,null);
                            } else if (code == 2001) {
                                resultListener.onPayResult(1,null);
                            } else if (code == 2002) {
                                Log.i("SdkInvoker","取消支付===");
                                resultListener.onPayResult(1,null);
                            } else {
                                resultListener.onPayResult(1,null);
                            }
                        }
                    });
        } catch (JSONException e) {
            // A malformed order reports result 1 without opening the payment dialog.
            resultListener.onPayResult(1,null);
        }

    }
    @Override
    public void onDestroy() {
        // Lifecycle calls are skipped while Downjoy.getInstance() returns null.
        if (Downjoy.getInstance() != null) {
            Downjoy.getInstance().destroy();
        }
    }

    @Override
    public void onPause() {
        if (Downjoy.getInstance() != null) {
            // Unlike resume, pause takes no activity argument.
            Downjoy.getInstance().pause();
        }
    }

    @Override
    public void onResume() {
        if (Downjoy.getInstance() != null) {
            Downjoy.getInstance().resume(activity);
        }
    }
    @Override
    public void logout() {
        // The outcome is not returned here. It arrives through mLogoutListener, which Initialize
        // registered.
        Downjoy.getInstance().logout(activity);
    }

    @Override
    public void submitGameInfo(int cmd, NPCRoleInfo roleInfo) {
        // The superclass handles the report first, then the same role data is forwarded to
        // Downjoy.
        super.submitGameInfo(cmd, roleInfo);

        String serverId = roleInfo.getServerId();
        String serverName = roleInfo.getServerName();
        String roleId = roleInfo.getRoleId();
        String roleName = roleInfo.getRoleName();
        // Both creation and level-up times are the moment of this call.
        long roleCreateTime = System.currentTimeMillis();
        long roleLevelUpTime = System.currentTimeMillis();
        // Concatenating with "" turns the level into a String, because Downjoy takes the level as
        // text.
        String roleLevel = roleInfo.getRoleLevel()+"";

        Log.i("SdkInvoker",String.valueOf(roleInfo));
        // Logs the fields joined by "_" in the order they are passed to submitGameRoleData.
        Log.i("SdkInvoker",serverId + "_" +
                serverName + "_" +
                roleId + "_" +
                roleName + "_" +
                roleCreateTime + "_" +
                roleLevelUpTime + "_" +
                roleLevel);

        Downjoy.getInstance().submitGameRoleData(serverId,
                serverName,
                roleId,
                roleName,
                roleCreateTime,
                roleLevelUpTime,
                roleLevel,
                1,
                new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        // The result is only logged. The reported data does not depend on it.
                        Log.i("SdkInvoker","角色数据上报"+result.toString());
                    }
                });
    }

    @Override
    public void onLevelUP(NPCRoleInfo roleInfo) {
        super.onLevelUP(roleInfo);
        // Only this field changes here, after the superclass has handled the level-up.
        levelUpTime = System.currentTimeMillis();
    }

    /**
     * Signs "money|cpOrder|ext|serverId|roleId|key" with full 32-char MD5 hex, e.g.
     * "6|A1|x|s1|r1|" followed by the key. The key is appended after logging, so the log omits it.
     */
    private String getCpSign(String money,String cpOrder,String ext,String serverId,String roleId) {
        StringBuilder builder = new StringBuilder();
        // No value is escaped, so a "|" inside any field changes the signed string.
        builder.append(money).append("|").append(cpOrder).append("|").append(ext).append("|").append(serverId).append("|")
                .append(roleId);
        Log.i("SdkInvoker",builder.toString());
        builder.append("|").append("YOUR_PAYMENT_KEY");
        return md5(builder.toString(),true);
    }

    /**
     * Empty or null input returns "" without hashing, as does an unavailable MD5. false keeps hex
     * chars 8–23, a 16-char form. getBytes uses the platform default charset.
     */
    private String md5(String string,boolean isStandardMd5) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        String md5Str = "";
        try {
            // getInstance throws NoSuchAlgorithmException when MD5 is unavailable, which leaves
            // md5Str as "".
            md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes());
            // MD5 always yields 16 bytes, so the standard result is 32 hex characters, which
            // substring(8, 24) trims to 16.
            md5Str = bytesToHex(md5.digest());
            if (!isStandardMd5)
                md5Str = md5Str.substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5Str;
    }

    // 二进制转十六进制字符串
    private String bytesToHex(byte[] bytes) {
        // Two lowercase hex chars per byte, high nibble first: 0xFF gives "ff", 0x0A gives "0a".
        // Masking with 0xFF stops sign extension from producing a negative index.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // For the byte -1 (0xFF), v is 255, giving hexArray[15] and hexArray[15], so "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
