/*
 * Stand-in for the account/login SDK that hosts SendVerification (not in this tree; a sign-in
 * service). Plain replacement with only the members SendVerification calls.
 */
package com.zenravio.sdk.moudles;

import android.content.Context;

public class CAConstants {
    /** A resource of the app looked up by name and type, e.g. ("sdk_tip_mReg_phone", "string"). */
    public static String getString(Context context, String name, String type) {
        return context.getString(context.getResources().getIdentifier(name, type, context.getPackageName()));
    }
}
