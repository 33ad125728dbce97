/* Stand-in for Play Billing's Purchase: its state, token and whether it is acknowledged. */
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final int state;
    private final String token;
    /**
     * acknowledgePurchase changes this flag here; a library Purchase never changes once it is
     * built.
     */
    boolean acknowledged;

    public Purchase(int state, String token, boolean acknowledged) {
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    /** The purchase state. */
    public int b() {
        return state;
    }

    /** The purchase token. */
    public String c() {
        return token;
    }

    /** Whether the purchase is acknowledged. */
    public boolean e() {
        return acknowledged;
    }
}
