/*
 * Runs l1 on a k1 that bundles a transform, a main-looper handler and a client f that records each
 * transform passed to m. The tests check the one message that reaches the handler, both for a
 * transform that returns a result and for one that throws. They also check the thread-local
 * BasePendingResult.p flag during and after the transform.
 */
package com.google.android.gms.common.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class l1Test {
    /**
     * Each message is copied with Message.obtain because the looper recycles the original once
     * handleMessage returns.
     */
    private final List<Message> posted = new ArrayList<>();
    private final List<k1> finished = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            posted.add(Message.obtain(message));
        }
    };
    /**
     * Records every transform passed to m; run() expects exactly one, the transform it was given.
     */
    private final f client = new f() {
        @Override
        public void m(k1 transform) {
            finished.add(transform);
        }
    };
    private final i result = new i() {
    };

    /** Runs l1 with the transform and gives the one message that it posted. */
    private Message run(k1 transformed) {
        // Idling after run() delivers whatever was posted to the handler.
        new l1(transformed, result).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The thread-local flag must be false again on this thread once run() has returned.
        assertFalse(BasePendingResult.p.get());
        assertEquals(1, finished.size());
        assertSame(transformed, finished.get(0));
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void postsTheNextPendingResult() {
        final g next = new g() {
        };
        final List<Boolean> flagDuringTransform = new ArrayList<>();
        // The transform checks that it receives the same result object handed to l1 and records
        // the flag while it runs; the test expects true.
        Message message = run(new k1(input -> {
            assertSame(result, input);
            flagDuringTransform.add(BasePendingResult.p.get());
            return next;
        }, handler, client));

        // what 0 carries the returned pending result as obj.
        assertEquals(0, message.what);
        assertSame(next, message.obj);
        assertEquals(List.of(true), flagDuringTransform);
    }

    @Test
    public void postsTheExceptionOfAFailedTransform() {
        RuntimeException failure = new IllegalStateException("transform failed");
        Message message = run(new k1(input -> {
            throw failure;
        }, handler, client));

        // what 1 carries the very exception the transform threw.
        assertEquals(1, message.what);
        assertSame(failure, message.obj);
    }
}
