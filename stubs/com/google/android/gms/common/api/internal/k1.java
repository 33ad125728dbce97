/*
 * Stand-in for the Play services client library's transformed result, under the shortened name that
 * l1 uses: the transform, the handler that takes its outcome and the client that runs it.
 */
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.i;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class k1 {
    /** A result transform: b(result) gives the next pending result. */
    public interface Transform {
        g b(i result);
    }

    final Transform a;
    final Handler g;
    final WeakReference<com.google.android.gms.common.api.f> f;

    public k1(Transform transform, Handler handler, com.google.android.gms.common.api.f client) {
        a = transform;
        g = handler;
        f = new WeakReference<>(client);
    }

    /** Lets go of a result that the transform has used, closing it where it holds anything. */
    static void access$000(k1 transformed, i result) {
        if (result instanceof Closeable) {
            try {
                ((Closeable) result).close();
            } catch (IOException e) {
                Log.w("TransformedResult", "Unable to release " + result, e);
            }
        }
    }
}
