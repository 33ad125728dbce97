/*
 * Extends the browser helper's delegation service so that it also handles location commands,
 * registering that handler after the base service has been created.
 */
package com.dravotra.notedex;

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
        this.registerExtraCommandHandler(new LocationDelegationExtraCommandHandler());
    }
}
