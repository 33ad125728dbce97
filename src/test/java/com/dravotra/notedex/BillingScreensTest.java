/*
 * Runs the same Robolectric tests against each purchase screen, one run per row that screens()
 * returns. Each test builds the screen from an explicit intent and idles the main looper so that
 * the answers BillingClient posts there arrive. It then reads or clicks the labels and BUY buttons
 * under R.id.llSubs. Before a click, a test may call BillingClient.setNextPurchaseAnswer to choose
 * the purchase answer; without that call the purchase is cancelled. The tests then check the
 * toasts, the stored "purchaseToken" preference, LauncherActivity.pendingAction and any activity
 * that was started.
 */
package com.dravotra.notedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Both purchase screens, each started as the web app starts it, with the billing stand-in answering. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BillingScreensTest {

    /**
     * Each row gives the activity's simple name, the ids of the first and second product, the
     * texts expected under llSubs, the URL that the compare link opens and the name of the public
     * query method; "{0}" labels each run with the activity name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(
                new Object[]{"BillingActivity", "universal_lifetime", "universal_oneyear",
                        Arrays.asList("COMPARE CHOICES", "Universal Lifetime ", "$29.99 USD", "Universal One Year ", "$9.99 USD"),
                        "https://app.example/plans-and-pricing", "queryProducts"},
                new Object[]{"BillingYear", "universal_lifetime_discount", "universal_oneyear_discount",
                        Arrays.asList("COMPARE CHOICES", "Universal Lifetime Discount ", "$19.99 USD", "Universal One Year Discount ", "$5.99 USD"),
                        "https://vendor.example/plans-and-pricing", "querySkus"});
    }

    /**
     * Resolved from the row's name in the constructor, so each run drives a different activity
     * class.
     */
    private final Class<? extends Activity> screen;
    /**
     * Product id expected behind BUY button 0; secondId belongs to button 1.
     */
    private final String firstId;
    private final String secondId;
    /** What the screen shows above and beside its BUY buttons: the link, then each product's title and price. */
    private final List<String> shown;
    private final String plansUrl;
    /**
     * Name of a public method with no arguments, called by reflection in
     * queryingBeforeBillingIsReadyShowsTheError.
     */
    private final String queryMethod;

    public BillingScreensTest(String screen, String firstId, String secondId, List<String> shown, String plansUrl,
                              String queryMethod) throws ClassNotFoundException {
        // A name that is not a class in com.dravotra.notedex throws ClassNotFoundException, and a
        // class that is not an Activity makes asSubclass throw ClassCastException.
        this.screen = Class.forName("com.dravotra.notedex." + screen).asSubclass(Activity.class);
        this.firstId = firstId;
        this.secondId = secondId;
        this.shown = shown;
        this.plansUrl = plansUrl;
        this.queryMethod = queryMethod;
    }

    @After
    public void clearPendingAction() {
        // pendingAction is static, so the "buy" that a purchase test leaves behind would otherwise
        // carry into the next test and into other test classes in the same JVM.
        LauncherActivity.pendingAction = "";
    }

    private ActivityController<? extends Activity> build() {
        // Only builds the controller, so each caller chooses how far the lifecycle runs;
        // queryingBeforeBillingIsReadyShowsTheError stops at create().
        return Robolectric.buildActivity(screen, new Intent().setClassName("com.dravotra.notedex", screen.getName()));
    }

    private Activity startReady() {
        Activity activity = build().setup().get();
        // setup() runs create, start and resume; idling then delivers the callbacks BillingClient
        // posted to the main looper, and the product assertions depend on them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The labels, or with buttons true the buttons, under the view, in order. */
    private static List<TextView> views(View view, boolean buttons, List<TextView> found) {
        // Depth-first, so the results come in layout order. Button extends TextView, so the
        // equality sends a Button to the list only when buttons is true and a plain TextView only
        // when it is false. A matching TextView is not descended into.
        if (view instanceof TextView && view instanceof Button == buttons) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views(group.getChildAt(i), buttons, found);
            }
        }
        return found;
    }

    private static List<String> texts(Activity activity, boolean buttons) {
        List<String> texts = new ArrayList<>();
        // Only views under llSubs are counted. If findViewById gives null, the list is empty,
        // because null is neither a TextView nor a ViewGroup.
        for (TextView view : views(activity.findViewById(R.id.llSubs), buttons, new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Clicks the product's BUY button and lets the store's answer arrive. */
    private static void buy(Activity activity, int product) {
        // product is the index among the buttons in layout order: 0 for firstId, 1 for secondId.
        // An index past the last button throws IndexOutOfBoundsException.
        views(activity.findViewById(R.id.llSubs), true, new ArrayList<>()).get(product).performClick();
        // The purchase answer is posted to the main looper, so the toast and any stored token
        // appear only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("NoteDex", Context.MODE_PRIVATE);
    }

    private static void assertReturnsToLauncher(Activity activity) throws InterruptedException {
        Intent next = null;
        // Polls up to 50 times at 100 ms, about 5 s in all, in case the launcher is started after
        // buy has already idled the looper. getNextStartedActivity removes the intent it returns.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("nothing started after the purchase", next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The screen must also have called finish() after starting the launcher.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsItsProductsAndLinksThePlansPage() {
        Activity activity = startReady();

        // Order matters: the compare-link text comes first, then the title and the price of each
        // product. The titles keep their trailing space.
        assertEquals(shown, texts(activity, false));
        assertEquals(Arrays.asList("Buy", "Buy"), texts(activity, true));

        activity.findViewById(R.id.tvCompareChoice).performClick();
        // The link's intent is read from the application's shadow and compared as the full URL
        // string.
        assertEquals(plansUrl, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // clickMenuItem returns true only if the screen handled the home (up) item; the screen
        // must then be finishing.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answersThatBuyNothingShowWhatTheCodeSays() {
        Activity activity = startReady();

        // With no answer set, the purchase flow answers USER_CANCELED with null purchases.
        buy(activity, 0);
        assertEquals("User canceled the purchase", ShadowToast.getTextOfLatestToast());
        // Each setNextPurchaseAnswer applies to one launchBillingFlow only, so it is set again
        // before every click. OK with an empty list means nothing was bought and must show
        // R.string.buy_non.
        BillingClient.setNextPurchaseAnswer(new BillingResult(BillingResponseCode.OK), Collections.emptyList());
        buy(activity, 0);
        assertEquals(activity.getString(R.string.buy_non), ShadowToast.getTextOfLatestToast());
        BillingClient.setNextPurchaseAnswer(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        buy(activity, 1);
        assertEquals("User already owns this item", ShadowToast.getTextOfLatestToast());
        BillingClient.setNextPurchaseAnswer(new BillingResult(BillingResponseCode.DEVELOPER_ERROR), null);
        buy(activity, 1);
        // Only the prefix is checked; the rest of the message is not asserted.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Developer error"));
        // With a null result, the toast count must not grow, so the screen shows nothing for that
        // answer.
        int shownToasts = ShadowToast.shownToastCount();
        BillingClient.setNextPurchaseAnswer(null, null);
        buy(activity, 0);
        assertEquals(shownToasts, ShadowToast.shownToastCount());

        // None of these answers may store a token, set pendingAction or start another activity.
        assertFalse(prefs(activity).contains("purchaseToken"));
        assertEquals("", LauncherActivity.pendingAction);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchaseIsAcknowledgedStoredAndReturnsToTheLauncher() throws InterruptedException {
        Activity activity = startReady();
        // Not yet acknowledged, so the screen has to acknowledge it; acknowledgePurchase marks
        // this very object by its token, and purchase.e() reads that mark.
        Purchase purchase = new Purchase(Purchase.PurchaseState.PURCHASED, "token-1", false);

        BillingClient.setNextPurchaseAnswer(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        buy(activity, 1);

        assertTrue(purchase.e());
        // shown.get(3) is the second product's title with its trailing space: for BillingActivity,
        // "Universal One Year " + "(NoteDex)" gives "Universal One Year (NoteDex)".
        String title = shown.get(3) + "(NoteDex)";
        assertEquals("Thank you! You bought " + title, ShadowToast.getTextOfLatestToast());
        // Stored as product id, ";" and title; for BillingActivity that is
        // "universal_oneyear;Universal One Year (NoteDex)".
        assertEquals(secondId + ";" + title, prefs(activity).getString("purchaseToken", null));
        // The launcher reads this value on its next start; LauncherActivityTest shows that "buy"
        // restarts the task.
        assertEquals("buy", LauncherActivity.pendingAction);
        assertReturnsToLauncher(activity);
    }

    @Test
    public void acknowledgedPurchaseCompletesAtOnce() throws InterruptedException {
        Activity activity = startReady();

        BillingClient.setNextPurchaseAnswer(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(new Purchase(Purchase.PurchaseState.PURCHASED, "token-2", true)));
        buy(activity, 0);

        assertEquals(firstId + ";" + shown.get(1) + "(NoteDex)", prefs(activity).getString("purchaseToken", null));
        assertEquals("buy", LauncherActivity.pendingAction);
        assertReturnsToLauncher(activity);
    }

    @Test
    public void queryingBeforeBillingIsReadyShowsTheError() throws Exception {
        // Only create() runs and the looper is never idled, so no callback that BillingClient
        // posted has run and BillingClient.b() still reports not ready.
        Activity activity = build().create().get();

        // The method must be public and take no arguments; an exception it throws comes back
        // wrapped in InvocationTargetException.
        screen.getMethod(queryMethod).invoke(activity);

        assertEquals(activity.getString(R.string.normal_error), ShadowToast.getTextOfLatestToast());
    }
}
