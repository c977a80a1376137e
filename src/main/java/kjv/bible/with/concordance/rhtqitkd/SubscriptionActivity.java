/*
 * Shows a subscription offer screen and takes a purchase through the billing library. onCreate
 * reads the product id from resources. Unless the "gpelaiaFire" preference is set, "canbuy" is 0
 * or the id is empty, it builds a BillingClient in BibleApplication.windowCounter and calls
 * connectBilling. Once connected, querySubscriptions loads the product, SubtitleRunnable shows its
 * price, and the purchase button is bound to showLoading, which covers the screen with a spinner
 * and launches the billing flow. Purchase results reach handlePurchaseUpdate, where purchased,
 * unacknowledged items are acknowledged. onAcknowledgeResult then stores the purchase, sets
 * BibleApplication.debugMode and restarts this screen, and onDestroy ends the connection and
 * clears the shared client.
 */
package kjv.bible.with.concordance.rhtqitkd;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import java.util.List;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.push.PushMessagingService;

import app.resids.BaseActivity;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import com.jakewharton.processphoenix.ProcessPhoenix;

public class SubscriptionActivity extends BaseActivity {
    /**
     * Name of the last failed response code, sent to analytics; starts as "" and keeps its old
     * value for codes the switch in handlePurchaseUpdate does not list.
     */
    private String statusMessage = "";
    private TextView subtitleView;
    private TextView priceView;
    private Button purchaseButton;
    /**
     * Static, so every instance reads the value last set in onCreate; used by the product query,
     * the match in handleSubscriptionQuery and the manage-subscriptions link.
     */
    private static String subscriptionId;
    /**
     * Counts connection attempts: connectBilling runs while this is 1 to 10 and increments it
     * first, so one instance makes at most 10 startConnection calls.
     */
    private int retryCount = 1;
    /**
     * Set to this in onCreate and null before it; the thanks dialog and the spinner overlay check
     * it before showing anything.
     */
    private AppCompatActivity activity;
    private RelativeLayout loadingOverlay;
    private String deviceId;
    /**
     * Editor taken in onCreate and reused to write "removeAds": 1 when the screen opens, 2 when
     * the purchase button is tapped while online.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set true after a successful setup; after that, every connectBilling call returns at once,
     * including calls from the retry paths.
     */
    private boolean billingReady = false;


    /**
     * Builds a dialog from the thanksDialog layout whose button dismisses it and restarts the
     * whole process through ProcessPhoenix; it is shown only while activity is set and not
     * finishing.
     */
    private void showThanksDialog() {
        Dialog dialog = new Dialog(context, MenuIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView view = (ScrollView) inflater.inflate(LayoutIds.thanksDialog, null);
        Button btnThanks = view.findViewById(ViewIds.thanksButton);
        if (btnThanks != null) {
            btnThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) dialog.dismiss();
                    ProcessPhoenix.triggerRebirth(BibleApplication.getAppContext());
                }
            });
        }
        dialog.setContentView(view);
        // Back presses and outside taps cannot close the dialog, so the process restart on its
        // button is the way out.
        dialog.setCancelable(false);
        if (activity != null && !activity.isFinishing())
            dialog.show();
    }

    /**
     * Ends the connection and nulls the shared client, so later connectBilling,
     * querySubscriptions, showLoading and onResume calls see null and skip their billing work.
     */
    private void endBillingConnection() {
        if (BibleApplication.windowCounter != null) {
            BibleApplication.windowCounter.endConnection();
            BibleApplication.windowCounter = null;
        }
    }

    /**
     * The guards run in order: no client, already connected, or attempts used up. A successful
     * setup enables the button on the UI thread, marks billing ready and queries the product. A
     * failed setup or a disconnect calls retryConnect after 1000 ms on the main looper, so retries
     * stay within the retryCount limit.
     */
    private void connectBilling() {
        if (BibleApplication.windowCounter == null) return;
        if (billingReady) return;
        if (retryCount > 10) return;
        retryCount++;
        BibleApplication.windowCounter.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    // The setup callback is not assumed to be on the UI thread, so the button
                    // change is posted and is skipped if the activity is closing.
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            if (purchaseButton != null) purchaseButton.setEnabled(true);
                        }
                    });
                    billingReady = true;
                    querySubscriptions();
                } else new Handler(Looper.getMainLooper()).postDelayed(this::onBillingSetupFailed, 1000);
            }

            // A dropped service connection schedules the same delayed retry as a failed setup.
            @Override
            public void onBillingServiceDisconnected() {new Handler(Looper.getMainLooper()).postDelayed(this::onBillingDisconnected, 1000);}

            private void onBillingDisconnected() {retryConnect();}

            private void onBillingSetupFailed() {retryConnect();}

        });
    }

    /**
     * Loops back into connectBilling, whose guards end the retry chain.
     */
    private void retryConnect() {connectBilling();}

    /**
     * Package-private so SubtitleRunnable can update the price text.
     */
    TextView getPriceView() {
        return priceView;
    }

    /**
     * Removes the overlay only while the activity is alive; callers post it to the UI thread.
     */
    private void hideLoadingSafely() {
        if (!isFinishing() && !isDestroyed()) {
            removeLoadingOverlay();
        }
    }

    /**
     * Listener set on the BillingClient in onCreate. An OK code with a non-null list acknowledges
     * each purchase, and the overlay is left in place. Any other result, including OK with a null
     * list, is tracked as an error and removes the overlay. For example, USER_CANCELED sends
     * "Error: USER_CANCELED" and shows no toast, while NETWORK_ERROR sends "Error: NETWORK_ERROR"
     * and also shows the purchaseError toast.
     */
    private void handlePurchaseUpdate(BillingResult result, List<Purchase> purchases) {
        int resultCode = result.getResponseCode();

        if (resultCode == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgeUnacknowledged(purchase);
            }
        } else {
            boolean isUserCanceled = false;

            switch (resultCode) {
                case BillingResponseCode.USER_CANCELED:
                    isUserCanceled = true;
                    statusMessage = "USER_CANCELED";
                    break;

                case BillingResponseCode.SERVICE_UNAVAILABLE:
                    statusMessage = "SERVICE_UNAVAILABLE";
                    break;

                case BillingResponseCode.BILLING_UNAVAILABLE:
                    statusMessage = "BILLING_UNAVAILABLE";
                    break;

                case BillingResponseCode.ITEM_UNAVAILABLE:
                    statusMessage = "ITEM_UNAVAILABLE";
                    break;

                case BillingResponseCode.DEVELOPER_ERROR:
                    statusMessage = "DEVELOPER_ERROR";
                    break;

                case BillingResponseCode.ERROR:
                    statusMessage = "ERROR";
                    break;

                case BillingResponseCode.ITEM_ALREADY_OWNED:
                    statusMessage = "ITEM_ALREADY_OWNED";
                    break;

                case BillingResponseCode.ITEM_NOT_OWNED:
                    statusMessage = "ITEM_NOT_OWNED";
                    break;

                case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    statusMessage = "FEATURE_NOT_SUPPORTED";
                    break;

                case BillingResponseCode.SERVICE_TIMEOUT:
                    statusMessage = "SERVICE_TIMEOUT";
                    break;

                case BillingResponseCode.NETWORK_ERROR:
                    statusMessage = "NETWORK_ERROR";
                    break;

                case BillingResponseCode.SERVICE_DISCONNECTED:
                    statusMessage = "SERVICE_DISCONNECTED";
                    break;

                // Unlisted codes, OK among them, leave statusMessage unchanged, so the event may
                // carry the previous code or an empty name.
                default:
                    break;
            }

            if (analytics != null) {
                analytics.trackEvent("Subscription", "Result", "Error: " + statusMessage);
            }

            // The listener may run off the main thread, so removing the view is posted.
            runOnUiThread(this::hideLoadingSafely);

            // Every failure except a user cancel shows the long, centred error toast.
            if (!isUserCanceled) {
                Resources res = getResources();
                String errorMessage = res.getString(StringIds.purchaseError);
                helper.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
    }


    /**
     * Result of onResume's owned-subscription query; each purchased, unacknowledged item is
     * acknowledged, and a successful acknowledgement leads to onAcknowledgeResult. Non-OK results
     * are ignored.
     */
    private void handleExistingPurchases(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                // purchase state 1 means purchased
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        }
    }

    /**
     * Runs after the acknowledgement sent by acknowledgeUnacknowledged. On OK it sends another
     * acknowledgement through acknowledgePurchase, and that result is what reaches
     * onAcknowledgeResult. A non-OK result stops here without a message.
     */
    private void acknowledgeOnSuccess(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            acknowledgePurchase(purchase);
        }
    }

    /**
     * On OK, joins eight fields with '|' in this order: deviceId, first product id ("" if none),
     * token, purchase time in ms, signature, original JSON, state and 1/0 for auto-renewing. For
     * example "d|p|t|123|s|{...}|1|1". The joined string is stored as "purchaseInfo" after
     * helper.toCharCodeString, and the "gpelaiaFire" flag is set. A failed acknowledgement changes
     * nothing.
     */
    private void onAcknowledgeResult(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            List<String> productIds = purchase.getProducts();
            String productId = productIds.isEmpty() ? "" : productIds.get(0);
            String purchaseToken = purchase.getPurchaseToken();
            String purchaseTime = String.valueOf(purchase.getPurchaseTime());
            String signature = purchase.getSignature();
            String desc = purchase.getOriginalJson();
            String state = String.valueOf(purchase.getPurchaseState());
            int autoRenewing = purchase.isAutoRenewing() ? 1 : 0;
            String fullData = deviceId + "|" + productId + "|" + purchaseToken + "|" + purchaseTime + "|" + signature + "|" + desc
                    + "|"  + state + "|" + autoRenewing;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", helper.toCharCodeString(fullData));
            // Once this flag is true, onCreate hides the purchase button and builds no billing
            // client.
            editor.putBoolean("gpelaiaFire", true);
            editor.apply();
            PushMessagingService.registerDevice(context);
            if (analytics != null) {
                analytics.trackEvent("Subscription", "Result", "Success");
            }
            // Read by onResume, which shows the thanks dialog and clears the flag, but only while
            // online and while BibleApplication.windowCounter is still non-null.
            BibleApplication.debugMode = true;

            // Starts a fresh instance of this screen and finishes this one; the new instance runs
            // onCreate with the stored flag.
            if (!isFinishing() && !isDestroyed()) {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                helper.startActivityThrottled(this, intent);
                helper.finishSafely(this);
            }
        }
    }

    /**
     * Only acts when the cached online check passes: it records removeAds as 2 and starts the
     * overlay and billing flow. Taps while offline do nothing.
     */
    private void onRemoveAdsClicked(ProductDetails productDetails, View v) {
        if (appHelper.isOnlineCached(context)) {
            prefsEditor.putInt("removeAds", 2).apply();
            showLoading(productDetails);
        }
    }

    /**
     * Looks in the query result for the product matching subscriptionId. From its first offer,
     * each pricing phase with a non-empty formatted price is posted to the price view in order, so
     * with two such phases the second one stays on screen. Then the button is bound to the
     * product. A matching product with no offers ends the loop before binding, so the button gets
     * no listener.
     */
    private void handleSubscriptionQuery(BillingResult result, List<ProductDetails> productDetails) {
        for (ProductDetails product : productDetails) {
            if (!product.getProductId().equals(subscriptionId)) {
                continue;
            }

            if (product.getSubscriptionOfferDetails() == null || product.getSubscriptionOfferDetails().isEmpty()) {
                break;
            }

            if (product.getSubscriptionOfferDetails().get(0) != null) {
                for (ProductDetails.PricingPhase phaseOneOfMonths : product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList()) {
                    String subTitle = phaseOneOfMonths.getFormattedPrice();
                    if (!subTitle.isEmpty()) {
                        runOnUiThread(new SubtitleRunnable(this, subTitle));
                    }
                }
            }

            // The click passes this exact ProductDetails to showLoading, which needs it to build
            // the flow parameters.
            purchaseButton.setOnClickListener(v -> onRemoveAdsClicked(product, v));
        }
    }

    /**
     * Acknowledges only purchased (state 1), unacknowledged items. The result goes to
     * acknowledgeOnSuccess instead of straight to onAcknowledgeResult.
     */
    private void acknowledgeUnacknowledged(Purchase purchase) {
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            BibleApplication.windowCounter.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build(), billingResult -> acknowledgeOnSuccess(purchase, billingResult));
        }
    }

    /**
     * Ignores null; sends one acknowledgement for the purchase token and passes the result to
     * onAcknowledgeResult.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase == null)
            return;
        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        BibleApplication.windowCounter.acknowledgePurchase(acknowledgeParams, billingResult -> onAcknowledgeResult(purchase, billingResult));
    }

    /**
     * Asks for the details of the single "subs" product named by subscriptionId; it is called only
     * after a successful setup, and the answer goes to handleSubscriptionQuery.
     */
    private void querySubscriptions() {
        if (BibleApplication.windowCounter == null) return;

        ImmutableList<QueryProductDetailsParams.Product> queryProduct = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(subscriptionId)
                        .setProductType("subs")
                        .build()
        );

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProduct)
                .build();

        BibleApplication.windowCounter.queryProductDetailsAsync(queryParams, (result, productDetails) ->
                handleSubscriptionQuery(result, productDetails));
    }

    /**
     * Puts a full-screen overlay with a centred spinner over the activity content, then launches
     * the billing flow with the offer token of the first offer. If the product has no offers, the
     * overlay stays up and no flow starts.
     */
    private void showLoading(ProductDetails productDetails) {
        if (BibleApplication.windowCounter == null) return;
        ViewGroup root = findViewById(android.R.id.content);

        // Dropping any earlier overlay first keeps repeated taps from stacking overlays.
        removeLoadingOverlay();

        loadingOverlay = new RelativeLayout(context);
        loadingOverlay.setBackgroundColor(ContextCompat.getColor(context, ColorRes.overlayBackground));

        ProgressBar spinner = new ProgressBar(context, null, android.R.attr
                .progressBarStyleLarge);
        // These parameters are replaced by spinnerParams when the spinner is added to the overlay.
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setIndeterminate(true);

        // Fixed 120 x 120 pixel spinner, centred in the overlay.
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                120, 120);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            loadingOverlay.addView(spinner, spinnerParams);

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            root.addView(loadingOverlay);


        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
        if (offerDetails != null && !offerDetails.isEmpty()) {
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build();

            ImmutableList<BillingFlowParams.ProductDetailsParams> params = ImmutableList.of(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(params)
                    .build();
            // The outcome of the flow arrives through the purchase listener set in onCreate, not
            // through this call.
            BibleApplication.windowCounter.launchBillingFlow(activity, billingFlowParams);
        }
    }

    /**
     * Does nothing when there is no overlay or it is not attached; the field is cleared only after
     * a real removal.
     */
    private void removeLoadingOverlay() {
        if (loadingOverlay != null && loadingOverlay.getParent() != null) {
            ViewGroup parent = (ViewGroup) loadingOverlay.getParent();
            parent.removeView(loadingOverlay);
            loadingOverlay = null;
        }
    }

    /**
     * Sets up the layout, colours, toolbar, insets, the billing client and the back handling; the
     * billing client is built only when buying is allowed and the device is online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the activity is already finishing after super.onCreate.
        if (isFinishing())
            return;
        // Draws behind the system bars; the two inset listeners below pad the root's sides and the
        // app bar's top to make room.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.subscriptionActivity);

        String key1 = "kbymqdZbx";
        String key2 = "prabshakForbo";
        // c1 tints the title, the purchase button and the manage link and starts the app bar
        // gradient; c2 ends the gradient.
        int c1 = helper.getThemeColor(this, key1);
        int c2 = helper.getThemeColor(this, key2);

        purchaseButton = findViewById(ViewIds.purchaseButton);
        TextView titleView = findViewById(ViewIds.titleText);
        if (titleView != null) {
            titleView.setTextColor(c1);
        }

        if (purchaseButton != null) {
            purchaseButton.setBackgroundTintList(ColorStateList.valueOf(c1));
        }

        priceView = findViewById(ViewIds.priceText);

        // The price view shows priceFormat filled with "1 USD" until a SubtitleRunnable puts the
        // queried price in its place.
        String base = "1 USD";
        CharSequence subtitle = helper.getHtmlText(context, StringIds.priceFormat, base);
        priceView.setText(subtitle);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            subtitleView = findViewById(ViewIds.toolbarTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        if (subtitleView != null) {
            Resources res = context.getResources();
            String text = res.getString(StringIds.screenTitle);
            subtitleView.setText(text);
        }

        activity = this;
        if (analytics != null) {
            analytics.trackScreen(this, "Subscription");
        }
        CoordinatorLayout rootLayout = findViewById(ViewIds.coordinatorLayout);
        AppBarLayout appBarLayout = findViewById(ViewIds.appBarLayout);
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                Insets systemBarsInsets =
                        insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets displayCutoutInsets =
                        insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                // Uses the larger of the system-bar and cutout inset on each side, so content
                // clears both; the top and bottom padding stay as they are.
                int left = Math.max(systemBarsInsets.left, displayCutoutInsets.left);
                int right = Math.max(systemBarsInsets.right, displayCutoutInsets.right);

                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());

                return insets;
            });
        }
        if (appBarLayout != null) {
            helper.setGradientBackground(appBarLayout, c1, c2);
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets statusBarInsets =
                        insets.getInsets(WindowInsetsCompat.Type.statusBars());
                // The top padding equals the status bar height, so the toolbar sits below it.
                v.setPadding(v.getPaddingLeft(),
                        statusBarInsets.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom());
                return insets;
            });
        }
        Resources res = context.getResources();
        subscriptionId = res.getString(StringIds.subscriptionId);
        // "gpelaiaFire" is set after an acknowledged purchase; "canbuy" defaults to 1, and 0 turns
        // purchasing off.
        boolean resume = prefs.getBoolean("gpelaiaFire", false);
        int canBuyNow = prefs.getInt("canbuy", 1);
        boolean canBuy = canBuyNow != 0;
        deviceId = appHelper.getUserId(context);
        prefsEditor = prefs.edit();
        // Resets removeAds to 1 each time the screen opens, before any tap can set it to 2.
        prefsEditor.putInt("removeAds", 1).apply();

        // No purchase button and no billing client when a purchase is already recorded, buying is
        // off, or the resource id is empty.
        if (resume || !canBuy || subscriptionId.isEmpty()) {
            if (purchaseButton != null) {
                purchaseButton.setEnabled(false);
                purchaseButton.setVisibility(View.GONE);
            }
        } else {
            // When offline at creation, no client is built and connectBilling never runs for this
            // instance.
            boolean isInternetAvailable = appHelper.isOnlineCached(context);
            if (isInternetAvailable) {
                appHelper.connectBilling(context);

                // The client sits in a static field shared across instances; every purchase update
                // goes to handlePurchaseUpdate. Pending purchases are enabled for one-time
                // products and prepaid plans.
                BibleApplication.windowCounter = BillingClient
                        .newBuilder(BibleApplication.getAppContext())
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .enablePrepaidPlans()
                                .build())
                        .setListener((result, purchases) -> handlePurchaseUpdate(result, purchases))
                        .build();
                // Must come after the assignment, since connectBilling returns when the shared
                // client is null.
                connectBilling();
            }
        }

        // When online, the link opens the store's subscription management page for this product id
        // and app package.
        TextView resumeLink = findViewById(ViewIds.manageSubscriptionsLink);
        if (resumeLink != null) {
            resumeLink.setTextColor(c1);
            resumeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (appHelper.isOnlineCached(context)) {
                        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + subscriptionId + "&package=" + context.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        helper.startActivityThrottled(SubscriptionActivity.this, intent);
                    }

                }
            });
        }
        // Back presses finish the screen through helper.finishSafely, and the toolbar home arrow
        // is routed here too.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                helper.finishSafely(SubscriptionActivity.this);
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Removes the overlay and closes and clears the shared client before the base teardown, so
     * billing callbacks that arrive later find no client.
     */
    @Override
    public void onDestroy() {
        removeLoadingOverlay();
        endBillingConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through the back dispatcher, so it follows the same path as a back
        // press.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When online and a client exists, it queries owned subscriptions so leftover unacknowledged
     * ones get acknowledged. In that case it also shows the thanks dialog once if debugMode is set
     * and then clears the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean connected = appHelper.isOnlineCached(context);
        if (connected && (BibleApplication.windowCounter != null)) {
            QueryPurchasesParams queryPurchasesParams
                    = QueryPurchasesParams.newBuilder().setProductType("subs").build();
            BibleApplication.windowCounter.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) ->
                    handleExistingPurchases(billingResult, list));
            if (BibleApplication.debugMode) {
                showThanksDialog();
                BibleApplication.debugMode = false;
            }
        }

        SharedPreferences editor = prefs;
        // Clears "cdinahIuc" on every resume, whether or not the device is online.
        editor.edit().putString("cdinahIuc", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each time the window gains focus, turns off the light status-bar appearance so the bar icons
     * are drawn light; any exception from the controller is swallowed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = getWindow();
            View decor = window.getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {}
        }
    }
}
