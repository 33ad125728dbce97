/*
 * Stand-in for Play Billing's BillingClient, which no registry here serves. It reaches no store: the
 * products come from products.tsv beside this file, a purchase answers unpaid (USER_CANCELED, no
 * purchases) unless a test's own call has set the next answer, and every answer is posted to the
 * main thread. Member names are the library's shortened ones that the app calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Allows pending purchases. */
        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    private static boolean nextAnswerSet;
    private static BillingResult nextResult;
    private static List<Purchase> nextPurchases;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Sets what the next launchBillingFlow answers, in place of the unpaid default; for tests only. */
    public static void setNextPurchaseAnswer(BillingResult result, List<Purchase> purchases) {
        nextAnswerSet = true;
        nextResult = result;
        nextPurchases = purchases;
    }

    /** Whether the connection is set up. */
    public boolean b() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always succeeds on the next main-looper turn and never reports a disconnect, unlike the
        // library, which binds to the Play Store service and can fail or disconnect.
        mainThread.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        List<SkuDetails> catalogue = readCatalogue();
        // Answers from products.tsv whether or not setup has finished; before setup the library
        // answers SERVICE_DISCONNECTED.
        for (String sku : params.skus) {
            for (SkuDetails details : catalogue) {
                if (details.d().equals(sku) && details.type.equals(params.type)) {
                    found.add(details);
                }
            }
        }
        mainThread.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen runs and the product is not read. The answer is the one set by
        // setNextPurchaseAnswer, else USER_CANCELED, and the method returns OK even before setup,
        // where the library returns SERVICE_DISCONNECTED.
        final BillingResult result = nextAnswerSet ? nextResult : new BillingResult(BillingResponseCode.USER_CANCELED);
        final List<Purchase> bought = nextAnswerSet ? nextPurchases : null;
        nextAnswerSet = false;
        if (bought != null) {
            purchases.addAll(bought);
        }
        mainThread.post(() -> listener.onPurchasesUpdated(result, bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.c().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        mainThread.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    private static List<SkuDetails> readCatalogue() {
        List<SkuDetails> catalogue = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cells = line.split("\t");
                if (cells.length == 5 && !line.startsWith("#")) {
                    catalogue.add(new SkuDetails(cells[0], cells[1], cells[2], cells[3], cells[4]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return catalogue;
    }
}
