/*
 * Stand-in for the account/login SDK that hosts SendVerification (not in this tree; a sign-in
 * service). Plain replacement with only the members SendVerification calls.
 */
package com.zenravio.sdk.utils;

import java.util.regex.Pattern;

public class RegUtil {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** An 11-digit mainland mobile number; false for null. */
    public static boolean pattern_mobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
