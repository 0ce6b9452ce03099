/*
 * Stand-in for the account/login SDK that hosts SendVerification (not in this tree; a sign-in
 * service). Plain replacement with only the members SendVerification calls.
 */
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.view.View;

public class LoginActivity extends Activity {
    public static final String TAG = "LoginActivity";

    /** True while a request's progress popup would be up. */
    public boolean busy;
    /** The account handed over by loginSuccessSocket, and the server reply it came with. */
    public Object[] account;
    public String accountData;
    /** The last error dealError was given: {socketID, error, data}. */
    public Object[] lastError;

    public void show_popwindow(View anchor) {
        busy = true;
    }

    public void close_popwindow() {
        busy = false;
    }

    public void runInThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** 200 is no error. */
    public void dealError(int socketID, int error, String data) {
        if (error != 200) lastError = new Object[]{socketID, error, data};
    }

    public void loginSuccessSocket(Object[] account, String data) {
        this.account = account;
        accountData = data;
    }
}
