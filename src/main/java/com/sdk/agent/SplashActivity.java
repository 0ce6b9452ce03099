/*
 * Launch is held until storage read/write and phone-state permissions are granted on Android M and
 * later, and then control passes to the Application activity. onCreate calls checkPermissions,
 * which collects the ungranted permissions through checkAndRequestPermissions. If none is missing,
 * skipToGame runs at once; otherwise a request is issued and the flow resumes in
 * onRequestPermissionsResult. That callback goes on only when every result is granted; otherwise a
 * dialog that cannot be cancelled lets the user run the check again or finish the activity.
 */
package com.sdk.agent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zenravio.weapongirl.Application;

import java.util.ArrayList;

public class SplashActivity extends Activity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private static final int PERMISSION_CODE = 220190430;

    public int getBackgroundColor() {
        // ARGB value: full alpha with white RGB, so opaque white.
        return 0xFFFFFFFF;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(checkPermissions()){
            skipToGame();
        }
    }

    /**
     * Finishing right after startActivity removes the splash from the back stack, so Back from the
     * game does not return here.
     */
    public void skipToGame(){
        Intent i = new Intent(this, Application.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CODE: {

                // Every requested permission must be granted, as onCreate asks. An empty array, as
                // after an interrupted request, goes to the dialog.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults)
                    granted &= result == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    Log.d("sdki", "onRequestPermissionsResult: suc");
                    skipToGame();
                } else {
                    Log.d("sdki", "onRequestPermissionsResult: err");
                    new AlertDialog.Builder(this).setTitle("授权").setMessage("是否对应用进行授权?")
                            .setPositiveButton("授权",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Running the check again issues a fresh request for whatever
                                    // is still missing, and its result comes back into this
                                    // method; if everything was granted in the meantime, the game
                                    // starts directly.
                                    if (checkPermissions()) {
                                        skipToGame();
                                    }
                                }
                            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setCancelable(false).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; nothing here reacts to activity results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkPermissions() {
        // Below M the permissions are granted at install time, so the check passes without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //权限
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            return checkAndRequestPermissions(permissions);

        }
        return true;
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise only the
     * missing ones are requested and it returns false, leaving onRequestPermissionsResult to
     * continue the flow. Example: with READ_PHONE_STATE already granted, the request carries just
     * the two storage permissions.
     */
    private boolean checkAndRequestPermissions(ArrayList<String> permissions) {
        int res = 0;
        ArrayList<String> listPermissionNeeds = new ArrayList<>();

        for (String permission : permissions) {

            res = ContextCompat.checkSelfPermission(this, permission);

            if (res != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeds.add(permission);
            }
        }

        if (listPermissionNeeds.size() == 0) {
            return true;
        } else {
            String[] neededPermissions = listPermissionNeeds.toArray(new String[0]);
            // requestPermissions exists only from M, so the call keeps its own version guard even
            // though checkPermissions already checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(neededPermissions, PERMISSION_CODE);
            }
            return false;

        }
    }
}
