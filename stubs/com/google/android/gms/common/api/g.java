/* Stand-in for the Play services client library's pending result type, under the shortened name that l1 uses. */
package com.google.android.gms.common.api;

public interface g {
}
