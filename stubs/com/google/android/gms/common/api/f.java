/* Stand-in for the Play services client library's API client, under the shortened name that l1 uses. */
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.k1;

public abstract class f {
    /** Forgets a transform that has finished. */
    public abstract void m(k1 transform);
}
