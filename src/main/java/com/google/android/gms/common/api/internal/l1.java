/*
 * Runnable that passes its stored result to owner.a.b with BasePendingResult.p set true during the
 * call, then sends the returned value through owner.g as message 0, or a thrown RuntimeException
 * as message 1.
 */
package com.google.android.gms.common.api.internal;

final class l1 implements Runnable {
    private final com.google.android.gms.common.api.i result;
    private final k1 owner;

    l1(k1 owner, com.google.android.gms.common.api.i result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            try {
                BasePendingResult.p.set(Boolean.TRUE);
                com.google.android.gms.common.api.g pendingResult = owner.a.b(result);
                owner.g.sendMessage(owner.g.obtainMessage(0, pendingResult));
            } catch (RuntimeException e) {
                owner.g.sendMessage(owner.g.obtainMessage(1, e));
            }
        } finally {
            // Runs even after an exception: resets p, calls k1.access$000, then m on owner.f's
            // object when it is non-null.
            BasePendingResult.p.set(Boolean.FALSE);
            k1.access$000(owner, result);
            com.google.android.gms.common.api.f client = owner.f.get();
            if(client != null) {
                client.m(owner);
            }
        }
    }
}
