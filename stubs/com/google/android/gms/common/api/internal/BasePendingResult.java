/* Stand-in for the Play services client library's BasePendingResult: only the flag that l1 sets. */
package com.google.android.gms.common.api.internal;

public abstract class BasePendingResult {
    /** True on the thread while a result transform runs. */
    public static final ThreadLocal<Boolean> p = ThreadLocal.withInitial(() -> Boolean.FALSE);
}
