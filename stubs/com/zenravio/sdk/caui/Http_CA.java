/*
 * Stand-in for the account/login SDK that hosts SendVerification (not in this tree; a sign-in
 * service). Plain replacement with only the members SendVerification calls.
 */
package com.zenravio.sdk.caui;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Http_CA {
    /** Request parameters: the launch args' keys (appid, agent, channel, ...) and model. */
    public static Map<String, Object> params = new HashMap<>();

    /** args: key/value pairs as com.sdk.PackInitializeConfig.toArray lays them out; null gives none. */
    public static void initparams(String[] args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; args != null && i + 1 < args.length; i += 2) map.put(args[i], args[i + 1]);
        map.put("model", Build.MODEL);
        params = map;
    }
}
