/*
 * Checks that the manifest makes DelegationService resolvable through the trusted web activity
 * service action, and that the created service has registered exactly one extra command handler.
 */
package com.dravotra.notedex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    @Test
    public void browserFindsTheServiceAndItRegistersLocationDelegation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // resolveService matches this action, the default category and the app's own package
        // against the service intent filters in the manifest.
        Intent browserIntent = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(browserIntent, 0);
        assertEquals(DelegationService.class.getName(), found.serviceInfo.name);

        Class<? extends DelegationService> service = Class.forName(found.serviceInfo.name).asSubclass(DelegationService.class);
        DelegationService created = Robolectric.buildService(service, browserIntent).create().get();
        // The list's element type is LocationDelegationExtraCommandHandler, so this counts
        // registrations of that handler; registering it a second time would fail the test.
        assertEquals(1, created.extraCommandHandlers.size());
    }
}
