/*
 * Starts the app's launcher from the package launch intent and inspects the ACTION_VIEW intent it
 * hands on. The tests check the FirstLuanch flag, a stored purchase token that is sent only once,
 * and the restart that a pending "buy" triggers. Every launch within a test shares Robolectric's
 * application and its "NoteDex" preferences, so a later launch sees what an earlier one wrote.
 * pendingAction is static and is reset after every test.
 */
package com.dravotra.notedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearPendingAction() {
        LauncherActivity.pendingAction = "";
    }

    /** Starts the launcher as the home screen does and gives the URL that it handed to the browser. */
    private Uri launch() {
        // The launch intent names the activity that the manifest marks as the launcher; setup()
        // runs it through create and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        // The intent for the browser is read from the application's queue of started activities.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getData();
    }

    @Test
    public void firstLaunchIsFlaggedOnce() {
        Uri first = launch();
        // In a fresh test the first launch carries FirstLuanch=1 and no other parameter; the
        // second launch in the same test carries 0.
        assertEquals("https://app.example/?FirstLuanch=1", first.toString());
        assertEquals("0", launch().getQueryParameter("FirstLuanch"));
    }

    @Test
    public void storedPurchaseTokenGoesOutOnceEncoded() {
        // commit() writes synchronously, so the launch that follows sees the value.
        app.getSharedPreferences("NoteDex", Context.MODE_PRIVATE).edit()
                .putString("purchaseToken", "universal_lifetime;Universal Lifetime ").commit();

        String token = launch().getQueryParameter("token");
        // The token is sent as Base64 of the UTF-8 bytes; decoding it gives back the stored
        // "product id;title" string unchanged.
        assertEquals("universal_lifetime;Universal Lifetime ",
                new String(Base64.decode(token, Base64.DEFAULT), StandardCharsets.UTF_8));
        // After it is sent, the stored value is set to the empty string rather than removed, and
        // the next launch adds no token parameter.
        assertEquals("", app.getSharedPreferences("NoteDex", Context.MODE_PRIVATE).getString("purchaseToken", null));
        assertNull(launch().getQueryParameter("token"));
    }

    @Test
    public void pendingBuyRestartsTheTaskAndEndsTheProcess() {
        LauncherActivity.pendingAction = "buy";
        // Turns System.exit into a SecurityException so that the test JVM keeps running.
        // checkPermission accepts every other check, which also lets the finally block remove this
        // manager again.
        SecurityManager exitCatcher = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitCatcher);
        try {
            Throwable thrown = assertThrows(Throwable.class, this::launch);
            // The exception from activity code may come back wrapped, so the cause chain is walked
            // down to the SecurityException.
            while (!(thrown instanceof SecurityException)) {
                thrown = thrown.getCause();
            }
            // "exit 0" shows that System.exit was called with status 0.
            assertEquals("exit 0", thrown.getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        // pendingAction must already be cleared by the time the process is ended.
        assertEquals("", LauncherActivity.pendingAction);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK | CLEAR_TASK; any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
