/*
 * Runs an in-app purchase screen on the Play Billing library. onCreate builds a BillingClient with
 * this activity as its purchase listener and connects it, and only a successful setup leads to
 * querySkus, which asks for two fixed in-app product IDs. showSkuList draws the returned list as
 * one block per product with a buy button, and a click stores that SkuDetails in selectedSku and
 * opens the billing flow. Results come back through onPurchasesUpdated to handlePurchase and then
 * finishPurchase, which saves a string to the "NoteDex" preferences, sets
 * LauncherActivity.pendingAction and reopens LauncherActivity after two seconds. finishPurchase
 * reads selectedSku, so it relies on a buy button having been pressed in this same instance.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class BillingYear extends AppCompatActivity
        implements PurchasesUpdatedListener {

    private static final String TAG = BillingYear.class.getSimpleName();
    /**
     * Static so the static openUrl can start activities, and reused as the context for every view
     * built in showSkuList; it is only assigned in onCreate, so openUrl needs some BillingYear to
     * have been created first.
     */
    private static Context appContext;
    /**
     * Created in onCreate, before any other method uses it; querySkus, launchPurchaseFlow and the
     * acknowledge call all go through this one client.
     */
    private BillingClient billingClient;

    /**
     * Written by a buy button click and read by finishPurchase for both the thank-you text and the
     * stored string; with several buttons the last one clicked wins.
     */
    SkuDetails selectedSku;

    /**
     * Wraps all view work in runOnUiThread so views are only touched on the main thread, whichever
     * thread delivers the list; blocks are appended to llSubs and nothing already there is
     * removed.
     */
    private void showSkuList(final List<SkuDetails> skusWithSkuDetails) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout llSubs = findViewById(R.id.llSubs);

                TextView tvCompareChoice = findViewById(R.id.tvCompareChoice);
                SpannableString spannableString = new SpannableString("COMPARE CHOICES");
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                tvCompareChoice.setText(spannableString);
                tvCompareChoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the plans page in whatever app handles ACTION_VIEW for that link.
                        openUrl("https://vendor.example/plans-and-pricing");
                    }
                });

                // These LayoutParams objects are shared by every block the loop builds, so
                // changing one later changes all of them; the margins are in pixels.
                LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainParams.setMargins(10, 15, 10, 15);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                buttonParams.setMargins(0, 15, 0, 0);
                buttonParams.gravity = Gravity.CENTER;
                // A full-width view 2 pixels high with a black background serves as the divider
                // between product blocks.
                LinearLayout.LayoutParams hrParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                hrParams.setMargins(0, 10, 0, 5);

                // Counts built blocks so that a divider goes above every block except the first;
                // with two products, only the second block gets one.
                int i = 0;
                for (final SkuDetails details : skusWithSkuDetails) {
                    LinearLayout mainLayout = new LinearLayout(appContext);
                    mainLayout.setLayoutParams(mainParams);
                    mainLayout.setOrientation(LinearLayout.VERTICAL);
                    if (i > 0) {
                        View hr = new View(appContext);
                        hr.setLayoutParams(hrParams);
                        hr.setBackgroundColor(Color.BLACK);
                        mainLayout.addView(hr);
                    }
                    // Cut the title off at the first "("
                    String title = details.e();
                    // When there is no "(" indexOf returns -1 and the whole string stays;
                    // otherwise "Plan A (App)" becomes "Plan A " with its trailing space kept,
                    // since nothing trims it.
                    int index = title.indexOf("(");
                    if (index != -1)
                        title = title.substring(0, index);

                    TextView tvTitle = new TextView(appContext);
                    tvTitle.setLayoutParams(textParams);
                    tvTitle.setText(title);
                    tvTitle.setTextColor(Color.WHITE);
                    tvTitle.setTextSize(16f);
                    tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    mainLayout.addView(tvTitle);

                    TextView tvPrice = new TextView(appContext);
                    tvPrice.setLayoutParams(textParams);
                    // Shows a() and c() of the SkuDetails joined by a single space.
                    tvPrice.setText(details.a() + " " + details.c());
                    tvPrice.setTextColor(Color.WHITE);
                    tvPrice.setTextSize(16f);
                    mainLayout.addView(tvPrice);

                    Button btn = new Button(appContext);
                    btn.setLayoutParams(buttonParams);
                    btn.setPadding(20, 10, 20, 10);
                    btn.setAllCaps(true);
                    btn.setText(getString(R.string.setting_buy));
                    btn.setTextColor(Color.WHITE);
                    btn.setBackgroundColor(AppColors.accentColor);
                    btn.setTypeface(Typeface.DEFAULT_BOLD);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Must be stored before the flow starts, because the purchase result
                            // arrives later in onPurchasesUpdated with no link back to this
                            // button.
                            selectedSku = details;
                            launchPurchaseFlow(details);
                        }
                    });
                    mainLayout.addView(btn);

                    llSubs.addView(mainLayout);

                    i++;
                }
            }
        });
    }

    /**
     * Only starts the flow; the outcome is delivered asynchronously to onPurchasesUpdated, not
     * returned here.
     */
    private void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.b()
                .setSkuDetails(skuDetails)
                .a();
        billingClient.launchBillingFlow(getActivity(), flowParams);
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Required because the intent is started from the application context rather than an
        // activity, and Android demands a new task in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        appContext.startActivity(intent);
    }

    /**
     * Posts the toast to the main thread, since callers include billing listener callbacks.
     */
    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void handlePurchase(final Purchase purchase) {
        Log.i("PurchaseState", "" + purchase.b());
        // Any state other than PURCHASED, such as PENDING, is logged and otherwise ignored, so
        // nothing is stored and the screen stays open.
        if (purchase.b() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // When e() is true finishPurchase runs at once; otherwise an acknowledge request built
        // from c() is sent first.
        if (purchase.e()) {
            finishPurchase();
        } else {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.b()
                    .b(purchase.c())
                    .a();
            billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.i("onAcknowledgePurchaseResponse", "" + billingResult.a());
                    // Runs whatever the acknowledge response code is, because a() is only logged
                    // here.
                    finishPurchase();
                }
            });
        }
    }

    public void finishPurchase() {
        // LauncherActivity.onCreate looks for this value to restart the whole task once it is
        // reopened below.
        LauncherActivity.pendingAction = "buy";
        String prodName = this.selectedSku.e();
        Log.d(TAG, "afterBuying: " + prodName);
        showMessage("Thank you! You bought " + prodName);
        SharedPreferences settings = getSharedPreferences("NoteDex", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored as d() and e() joined by ";", for example "x;y"; LauncherActivity.f() later
        // Base64-encodes it into its Uri and then blanks it.
        editor.putString("purchaseToken", this.selectedSku.d() + ";" + prodName);
        editor.apply();
        Timer timer = new Timer();
        // After 2000 ms, on the Timer's own background thread, this activity finishes and
        // LauncherActivity starts, while the toast shown above is still on screen.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BillingYear.this.finish();
                startActivity(new Intent(BillingYear.this, LauncherActivity.class));
            }
        }, 2000);
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Shows the generic error without querying when billingClient.b() is false; otherwise it
     * requests details for the two fixed "inapp" product IDs.
     */
    public void querySkus() {
        if (this.billingClient.b()) {
            SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.c()
                    .setSkusList(Arrays.asList("universal_lifetime_discount", "universal_oneyear_discount")).setType("inapp");
            billingClient.querySkuDetailsAsync(paramsBuilder.a(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            Log.d("querySkuDetails", "" + billingResult.a());
                            if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                                Log.d("querySkuDetails", "" + list.size());
                                // An OK response with no products returns quietly, leaving llSubs
                                // with no blocks and no message.
                                if (list.size() == 0) {
                                    return;
                                }
                                showSkuList(list);
                            } else {
                                // Any response code other than OK gives the same generic error
                                // toast.
                                showMessage(getString(R.string.normal_error));
                            }
                        }
                    }
            );
        } else {
            showMessage(getString(R.string.normal_error));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String message = "";
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.a();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null || purchases.size() == 0) {
                    message = getString(R.string.buy_non);
                } else {
                    // Only the first purchase in the list is handled; any others are ignored.
                    handlePurchase(purchases.get(0));
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.";
                Log.e(TAG, "onPurchasesUpdated: " + message);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "User canceled the purchase";

                Log.i(TAG, "onPurchasesUpdated: " + message);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "User already owns this item";

                Log.i(TAG, "onPurchasesUpdated: " + message);
                break;
        }
        // An empty message means no toast; an OK result with a purchase also leaves it empty,
        // since handlePurchase and finishPurchase show their own.
        if (!message.equals(""))
            showMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        // Set before the client is built so that showSkuList and openUrl have a context by the
        // time any callback fires.
        appContext = this.getApplicationContext();
        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // This registration is the only route by which purchase results reach onPurchasesUpdated.
        builder.setListener(this);
        builder.b();

        this.billingClient = builder.a();
        // Connection is asynchronous; only an OK setup code triggers querySkus, any other code
        // leaves the screen empty without a message, and a disconnect shows a toast.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("onBillingDisconnected", "Billing Disconnected");
                showMessage("Could not initial Google Billing");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("BillingFinished", "" + billingResult.a());
                if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                    Log.d("onBillingFinished", "Billing ready");
                    querySkus();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
