package com.google.android.gms.common.api.internal;

final class l1 implements Runnable {
    private final com.google.android.gms.common.api.i b;
    private final k1 c;

    l1(k1 owner, com.google.android.gms.common.api.i request) {
        c = owner;
        b = request;
    }

    @Override
    public final void run() {
        try {
            try {
                BasePendingResult.p.set(Boolean.TRUE);
                com.google.android.gms.common.api.g result = c.a.b(b);
                c.g.sendMessage(c.g.obtainMessage(0, result));
            } catch (RuntimeException e) {
                c.g.sendMessage(c.g.obtainMessage(1, e));
            }
        } finally {
            BasePendingResult.p.set(Boolean.FALSE);
            k1.access$000(c, b);
            com.google.android.gms.common.api.f f = (com.google.android.gms.common.api.f) c.f.get();
            if(f != null) {
                f.m(c);
            }
        }
    }
}
