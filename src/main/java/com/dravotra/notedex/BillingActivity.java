/*
 * Shows a purchase screen for in-app products and drives the billing flow from connection to
 * completion. onCreate builds a billing client with this activity as its purchase listener and
 * connects; once setup reports OK, queryProducts requests two fixed product ids, and
 * showSkuDetails adds one row with a buy button per returned product. A click stores the product
 * in selectedSku and launches the billing flow, whose result arrives in onPurchasesUpdated. The
 * first purchase goes to handlePurchase, which acknowledges it unless e() is true, and then
 * onPurchaseComplete records it in preferences and returns to LauncherActivity after a delay. The
 * static appContext is set in onCreate and read by the row building and by openUrl, so neither may
 * run before onCreate.
 */
package com.dravotra.notedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.resource.ids.ColorIds;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final String tag = BillingActivity.class.getSimpleName();
    /**
     * Static so that the static openUrl can start activities; it is null until onCreate assigns
     * it.
     */
    private static Context appContext;
    private BillingClient billingClient;
    /**
     * Set by a buy button click and read by onPurchaseComplete, so a completed purchase is
     * expected to follow a click on a buy button in this activity.
     */
    SkuDetails selectedSku;

    /**
     * Posts all view work through runOnUiThread so it runs on the UI thread whatever thread the
     * query callback uses; each product becomes its own vertical LinearLayout appended to llSubs.
     */
    private void showSkuDetails(final List<SkuDetails> skuDetailsList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout availableProduct = BillingActivity.this.findViewById(R.id.llSubs);
                TextView compare = BillingActivity.this.findViewById(R.id.tvCompareChoice);

                SpannableString compareString = new SpannableString("COMPARE CHOICES");
                // The span runs from index 0 to the full length with flags 0, so the whole label
                // is underlined.
                compareString.setSpan(new UnderlineSpan(), 0, compareString.length(), 0);
                compare.setText(compareString);
                compare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl("https://app.example/plans-and-pricing");
                    }
                });

                // These params objects are built once and shared by every row; margins are raw
                // pixel values, not scaled for screen density.
                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parentParams.setMargins(10, 15, 10, 15);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnParams.setMargins(0, 15, 0, 0);
                btnParams.gravity = Gravity.CENTER;
                // Full width and a fixed height of 2 pixels give a thin horizontal rule.
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
                lineParams.setMargins(0, 10, 0, 5);

                // Counts rows so the separator is added only from the second product on: with
                // three products, rows two and three get a line at their top and row one gets
                // none.
                int index = 0;
                for (SkuDetails details : skuDetailsList) {
                    LinearLayout parent = new LinearLayout(appContext);
                    parent.setLayoutParams(parentParams);
                    parent.setOrientation(LinearLayout.VERTICAL);

                    // separator line between products
                    if (index > 0) {
                        View line = new View(appContext);
                        line.setLayoutParams(lineParams);
                        line.setBackgroundColor(Color.BLACK);
                        parent.addView(line);
                    }

                    // drop the parenthesised suffix from the title
                    String title = details.e();
                    // For text "Pro (X)", indexOf returns 4 and substring(0, 4) keeps "Pro " with
                    // its trailing space; text without "(" is shown whole.
                    int brIndex = title.indexOf("(");
                    if (brIndex != -1) {
                        title = title.substring(0, brIndex);
                    }
                    TextView name = new TextView(appContext);
                    name.setLayoutParams(textParams);
                    name.setText(title);
                    name.setTextColor(Color.WHITE);
                    name.setTextSize(16);
                    name.setTypeface(Typeface.DEFAULT_BOLD);
                    parent.addView(name);

                    TextView price = new TextView(appContext);
                    price.setLayoutParams(textParams);
                    // Shows the values of a() and c() joined by one space.
                    price.setText(details.a() + " " + details.c());
                    price.setTextColor(Color.WHITE);
                    price.setTextSize(16);
                    parent.addView(price);

                    Button buy = new Button(appContext);
                    buy.setLayoutParams(btnParams);
                    buy.setPadding(20, 10, 20, 10);
                    buy.setAllCaps(true);
                    buy.setText(getString(R.string.setting_buy));
                    buy.setTextColor(Color.WHITE);
                    buy.setBackgroundColor(ColorIds.black);
                    buy.setTypeface(Typeface.DEFAULT_BOLD);
                    buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loop variable is effectively final, so each listener captures
                            // its own product; storing it before launching lets onPurchaseComplete
                            // read which product was chosen.
                            selectedSku = details;
                            launchPurchaseFlow(details);
                        }
                    });

                    parent.addView(buy);
                    availableProduct.addView(parent);
                    index++;
                }
            }
        });
    }

    /**
     * Builds flow params holding only the clicked product and starts the billing UI from this
     * activity; nothing is returned here, and the outcome comes back later through
     * onPurchasesUpdated.
     */
    private void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams.Builder builder = BillingFlowParams.b();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams purchaseParams = builder.a();
        billingClient.launchBillingFlow(getActivity(), purchaseParams);
    }

    /**
     * Uses the static application context rather than an activity, and the platform requires
     * FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity context.
     */
    public static void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(url));
        appContext.startActivity(i);
    }

    /**
     * Posts through runOnUiThread so billing callbacks on any thread can call it; the toast uses
     * the application context and a long duration.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BillingActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only a state equal to PURCHASED proceeds; any other value is logged and ignored. When e() is
     * true onPurchaseComplete runs at once, otherwise an acknowledgement is sent with the value of
     * c() and onPurchaseComplete runs from its callback.
     */
    public void handlePurchase(final Purchase purchase) {
        Log.i("PurchaseState", "" + purchase.b());
        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.e()) {
                onPurchaseComplete();
            } else {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.b();
                builder.b(purchase.c());
                AcknowledgePurchaseParams acknowledgeParams = builder.a();
                billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // onPurchaseComplete runs whatever response code the acknowledgement
                        // returns; the code is only logged.
                        Log.i("onAcknowledgePurchaseResponse", "" + billingResult.a());
                        onPurchaseComplete();
                    }
                });
            }
        }
    }

    public void onPurchaseComplete() {
        // Leaves "buy" in LauncherActivity's static pendingAction before the launcher is started
        // below.
        LauncherActivity.pendingAction = "buy";
        String sku = selectedSku.e();
        Log.d(tag, "afterBuying: " + sku);
        showToast("Thank you! You bought " + sku);

        SharedPreferences sharedPref = getSharedPreferences("NoteDex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Joins d() and e() of the chosen product with ";" and writes them under purchaseToken,
        // replacing any earlier value, so only the latest purchase is kept; apply writes to disk
        // asynchronously.
        String purchList = selectedSku.d() + ";" + sku;
        editor.putString("purchaseToken", purchList);
        editor.apply();

        // After a 2000 ms delay, on the Timer's own background thread, this activity finishes and
        // LauncherActivity is started.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                BillingActivity.this.finish();
                BillingActivity.this.startActivity(new Intent(BillingActivity.this, LauncherActivity.class));
            }
        }, 2000);
    }

    /**
     * Supplies the Activity that launchPurchaseFlow hands to the billing client.
     */
    public Activity getActivity() {
        return this;
    }

    public void queryProducts() {
        // When b() is false nothing is queried and only the generic normal_error toast is shown.
        if (billingClient.b()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.c();
            // Both product ids go out in one request as in-app products; the callback receives
            // details only for the ids the service returns.
            params.setSkusList(Arrays.asList("universal_lifetime", "universal_oneyear"));
            params.setType("inapp");
            SkuDetailsParams skuParams = params.a();
            billingClient.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    Log.d("querySkuDetails", "" + billingResult.a());
                    if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                        Log.d("querySkuDetails", "" + skuDetailsList.size());
                        // An OK result with an empty list returns without a toast, leaving llSubs
                        // with no product rows.
                        if (skuDetailsList.size() == 0) {
                            return;
                        }
                        showSkuDetails(skuDetailsList);
                    } else {
                        showToast(getString(R.string.normal_error));
                    }
                }
            });
        } else {
            showToast(getString(R.string.normal_error));
        }
    }

    /**
     * Maps the response code to a user message; only OK with at least one purchase reaches
     * handlePurchase, and only the first purchase in the list is handled.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(tag, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.a();
        Log.d(tag, "onPurchasesUpdated: " + responseCode);

        // An empty string means no toast; codes not listed in the switch keep it empty and are
        // only logged above.
        String codeDescription = "";

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // OK with a null or empty list shows the buy_non message instead of completing
                // anything.
                if ( (purchases == null) || (purchases.size() == 0) ) {
                    codeDescription = getString(R.string.buy_non);
                } else {
                    handlePurchase(purchases.get(0));
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                codeDescription = "User canceled the purchase";
                Log.i(tag, "onPurchasesUpdated: " + codeDescription);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                codeDescription = "User already owns this item";
                Log.i(tag, "onPurchasesUpdated: " + codeDescription);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                codeDescription = "Developer error means that Google Play does not recognize " +
                        "the configuration. If you are just getting started, make sure you have " +
                        "configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match " +
                        "and the APK you are using must be signed with release keys.";
                Log.e(tag, "onPurchasesUpdated: " + codeDescription);
                break;

        }

        if (!codeDescription.equals("")) {
            showToast(codeDescription);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        // Assigned before the billing connection starts, because the setup callback leads to
        // queryProducts, showSkuDetails and openUrl, which all read it.
        appContext = getApplicationContext();

        // Enables the up arrow, which onOptionsItemSelected turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.b();
        billingClient = builder.a();
        // Connection setup reports asynchronously: products are queried only after an OK setup
        // result, a non-OK result ends silently after logging, and a disconnect shows a toast.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("onBillingDisconnected", "Billing Disconnected");
                showToast("Could not initial Google Billing");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("BillingFinished", "" + billingResult.a());
                if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                    Log.d("onBillingFinished", "Billing ready");
                    queryProducts();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves as the back button; other items go to the default handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
