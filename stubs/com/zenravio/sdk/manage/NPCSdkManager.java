/*
 * Stand-in for the account/login SDK that hosts SendVerification (not in this tree; a sign-in
 * service). Plain replacement with only the members SendVerification calls.
 */
package com.zenravio.sdk.manage;

import java.util.HashMap;
import java.util.Map;

public class NPCSdkManager {
    private static final NPCSdkManager instance = new NPCSdkManager();
    /** "args": the launch args (String[]) that platform.Platform stores. */
    public final Map<String, Object> stackMap = new HashMap<>();

    public static NPCSdkManager getInstance() {
        return instance;
    }
}
