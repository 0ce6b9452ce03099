/*
 * Stand-in for android.support.v4.content.ContextCompat of the support-compat library, which ships
 * only as an AAR. Only the member SplashActivity calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // There is no null check here, unlike the support library, which throws for a null
        // permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
