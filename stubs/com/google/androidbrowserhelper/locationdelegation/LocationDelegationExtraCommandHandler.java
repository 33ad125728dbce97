/*
 * Stand-in for the browser helper library's LocationDelegationExtraCommandHandler, which no registry
 * here serves: the handler of the browser's location commands. These machines have no location device,
 * so it handles none.
 */
package com.google.androidbrowserhelper.locationdelegation;

public class LocationDelegationExtraCommandHandler {
}
