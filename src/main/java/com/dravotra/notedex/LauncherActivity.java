/*
 * Extends the browser helper's launcher, overriding f() to add query parameters to the Uri from
 * super.f(). FirstLuanch is "1" until the first call writes "0", and a string saved by
 * BillingYear.finishPurchase is sent once as a Base64 token, then cleared. onCreate restarts the
 * whole app task when BillingYear has set pendingAction to "buy".
 */
package com.dravotra.notedex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Entry activity; adds the first-launch flag and a stored purchase token to the launching URL.
 */
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    /**
     * Written by BillingYear.finishPurchase and static so it outlives that activity within the
     * same process; onCreate resets it before restarting.
     */
    public static String pendingAction = "";

    @Override
    protected Uri f() {
        Uri.Builder urlBuilder = super.f().buildUpon();
        SharedPreferences settings = getSharedPreferences("NoteDex", MODE_PRIVATE);
        // Missing key defaults to "1", so only calls made before the first apply below send 1.
        String firstLaunch = settings.getString("FirstLuanch", "1");
        urlBuilder.appendQueryParameter("FirstLuanch", firstLaunch);
        SharedPreferences.Editor editor = getSharedPreferences("NoteDex", MODE_PRIVATE).edit();
        String token = settings.getString("purchaseToken", "");
        if (!"".equals(token)) {
            try {
                // Base64.DEFAULT ends its output with a line break, which appendQueryParameter
                // then percent-encodes; if getBytes throws, the unencoded string is appended
                // instead.
                token = android.util.Base64.encodeToString(token.getBytes("UTF-8"), android.util.Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlBuilder.appendQueryParameter("token", token);
            // Clearing it here means the token goes out on only one launch.
            editor.putString("purchaseToken", "");
        }
        editor.putString("FirstLuanch", "0");
        // Both preference edits are committed together by this one apply.
        editor.apply();
        return urlBuilder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // After a purchase, restart the app task so the new state is loaded
        if (LauncherActivity.pendingAction == "buy") {
            // Cleared before restarting; the exit below ends the process right after the restart
            // intent is sent, so every static starts fresh in the new task.
            LauncherActivity.pendingAction = "";
            PackageManager packageManager = this.getApplicationContext().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
            ComponentName componentName = intent.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            this.getApplicationContext().startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        }
    }
}
