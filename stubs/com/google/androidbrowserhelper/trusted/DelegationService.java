/*
 * Stand-in for the browser helper library's trusted.DelegationService, which no registry here serves.
 * It keeps the handlers registered for the browser's extra commands; no browser binds here.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler;

import java.util.ArrayList;
import java.util.List;

public class DelegationService extends Service {
    public final List<LocationDelegationExtraCommandHandler> extraCommandHandlers = new ArrayList<>();

    public void registerExtraCommandHandler(LocationDelegationExtraCommandHandler handler) {
        extraCommandHandlers.add(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, unlike the library's service, which returns the binder that browsers
        // call.
        return null;
    }
}
