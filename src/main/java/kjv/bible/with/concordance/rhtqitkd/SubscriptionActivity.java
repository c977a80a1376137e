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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.h_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import java.util.List;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.push.DeviceRegistrar;

import app.resids.BaseActivity;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import compat.InsetsController;
import compat.ViewCompat;
import compat.WindowCompat;
import compat.WindowInsetsCompat;

import graphics.EdgeInsets;

import content.ResourceHelper;

import billing.AcknowledgeParams;
import billing.BillingListener;
import billing.PurchaseRecord;
import billing.SubsQueryBuilder;

import restart.AppRestarter;

public class SubscriptionActivity extends BaseActivity {
    private String statusMessage = "";
    private TextView subtitleView;
    private TextView priceView;
    private Button purchaseButton;
    private static String subscriptionId;
    private int retryCount = 1;
    private AppCompatActivity activity;
    private RelativeLayout loadingOverlay;
    private String deviceId;
    private SharedPreferences.Editor prefsEditor;
    private boolean billingReady = false;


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
                    AppRestarter.restart(BibleApplication.getAppContext());
                }
            });
        }
        dialog.setContentView(view);
        dialog.setCancelable(false);
        if (activity != null && !activity.isFinishing())
            dialog.show();
    }

    private void endBillingConnection() {
        if (BibleApplication.windowCounter != null) {
            BibleApplication.windowCounter.b();
            BibleApplication.windowCounter = null;
        }
    }

    private void connectBilling() {
        if (BibleApplication.windowCounter == null) return;
        if (billingReady) return;
        if (retryCount > 10) return;
        retryCount++;
        BibleApplication.windowCounter.h(new BillingListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.c() == BillingResponseCode.OK) {
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            if (purchaseButton != null) purchaseButton.setEnabled(true);
                        }
                    });
                    billingReady = true;
                    querySubscriptions();
                } else new Handler(Looper.getMainLooper()).postDelayed(this::onBillingSetupFailed, 1000);
            }

            @Override
            public void onServiceDisconnected() {new Handler(Looper.getMainLooper()).postDelayed(this::onBillingDisconnected, 1000);}

            private void onBillingDisconnected() {retryConnect();}

            private void onBillingSetupFailed() {retryConnect();}

        });
    }

    private void retryConnect() {connectBilling();}

    TextView getPriceView() {
        return priceView;
    }

    private void hideLoadingSafely() {
        if (!isFinishing() && !isDestroyed()) {
            removeLoadingOverlay();
        }
    }

    private void handlePurchaseUpdate(BillingResult result, List<PurchaseRecord> purchases) {
        int resultCode = result.c();

        if (resultCode == BillingResponseCode.OK && purchases != null) {
            for (PurchaseRecord purchase : purchases) {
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

                default:
                    break;
            }

            if (analytics != null) {
                analytics.trackEvent("Subscription", "Result", "Error: " + statusMessage);
            }

            runOnUiThread(this::hideLoadingSafely);

            if (!isUserCanceled) {
                Resources res = getResources();
                String errorMessage = res.getString(StringIds.purchaseError);
                helper.showMessage(getApplicationContext(), errorMessage, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
    }


    private void handleExistingPurchases(BillingResult result, List<PurchaseRecord> purchases) {
        if (result.c() == BillingResponseCode.OK) {
            for (PurchaseRecord purchase : purchases) {
                // purchase state 1 means purchased
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        }
    }

    private void acknowledgeOnSuccess(PurchaseRecord purchase, BillingResult billingResult) {
        if (billingResult.c() == BillingResponseCode.OK) {
            acknowledgePurchase(purchase);
        }
    }

    private void onAcknowledgeResult(PurchaseRecord purchase, BillingResult billingResult) {
        if (billingResult.c() == BillingResponseCode.OK) {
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
            editor.putString("purchaseInfo", helper.encode(fullData));
            editor.putBoolean("gpelaiaFire", true);
            editor.apply();
            DeviceRegistrar.registerDevice(context);
            if (analytics != null) {
                analytics.trackEvent("Subscription", "Result", "Success");
            }
            BibleApplication.debugMode = true;

            if (!isFinishing() && !isDestroyed()) {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                helper.startActivitySafely(this, intent);
                helper.closeActivity(this);
            }
        }
    }

    private void onRemoveAdsClicked(ProductDetails productDetails, View v) {
        if (appUtils.isNetworkAvailable(context)) {
            prefsEditor.putInt("removeAds", 2).apply();
            showLoading(productDetails);
        }
    }

    private void handleSubscriptionQuery(BillingResult result, h_2 queryResult) {
        List<ProductDetails> productDetails = queryResult.a();

        for (ProductDetails product : productDetails) {
            if (!product.c().equals(subscriptionId)) {
                continue;
            }

            if (product.e() == null || product.e().isEmpty()) {
                break;
            }

            if (product.e().get(0) != null) {
                for (ProductDetails.PricingPhase phaseOneOfMonths : product.e().get(0).b().a()) {
                    String subTitle = phaseOneOfMonths.a();
                    if (!subTitle.isEmpty()) {
                        runOnUiThread(new SubtitleRunnable(this, subTitle));
                    }
                }
            }

            purchaseButton.setOnClickListener(v -> onRemoveAdsClicked(product, v));
        }
    }

    private void acknowledgeUnacknowledged(PurchaseRecord purchase) {
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            BibleApplication.windowCounter.a(AcknowledgeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build(), billingResult -> acknowledgeOnSuccess(purchase, billingResult));
        }
    }

    private void acknowledgePurchase(PurchaseRecord purchase) {
        if (purchase == null)
            return;
        AcknowledgeParams acknowledgeParams = AcknowledgeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        BibleApplication.windowCounter.a(acknowledgeParams, billingResult -> onAcknowledgeResult(purchase, billingResult));
    }

    private void querySubscriptions() {
        if (BibleApplication.windowCounter == null) return;

        ImmutableList<QueryProductDetailsParams.Product> queryProduct = ImmutableList.e0(
                QueryProductDetailsParams.Product.b()
                        .b(subscriptionId)
                        .c("subs")
                        .a()
        );

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.a()
                .b(queryProduct)
                .a();

        BibleApplication.windowCounter.f(queryParams, (result, productDetails) ->
                handleSubscriptionQuery(result, productDetails));
    }

    private void showLoading(ProductDetails productDetails) {
        if (BibleApplication.windowCounter == null) return;
        ViewGroup root = findViewById(android.R.id.content);

        removeLoadingOverlay();

        loadingOverlay = new RelativeLayout(context);
        loadingOverlay.setBackgroundColor(ResourceHelper.getColor(context, ColorRes.overlayBackground));

        ProgressBar spinner = new ProgressBar(context, null, android.R.attr
                .progressBarStyleLarge);
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setIndeterminate(true);

        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                120, 120);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            loadingOverlay.addView(spinner, spinnerParams);

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            root.addView(loadingOverlay);


        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.e();
        if (offerDetails != null && !offerDetails.isEmpty()) {
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.b()
                            .c(productDetails)
                            .b(productDetails.e().get(0).a())
                            .a();

            ImmutableList<BillingFlowParams.ProductDetailsParams> params = ImmutableList.e0(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams.b()
                    .b(params)
                    .a();
            BibleApplication.windowCounter.d(activity, billingFlowParams);
        }
    }

    private void removeLoadingOverlay() {
        if (loadingOverlay != null && loadingOverlay.getParent() != null) {
            ViewGroup parent = (ViewGroup) loadingOverlay.getParent();
            parent.removeView(loadingOverlay);
            loadingOverlay = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.subscriptionActivity);

        String key1 = "kbymqdZbx";
        String key2 = "prabshakForbo";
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

        String base = "1 USD";
        String subtitle = helper.formatString(context, StringIds.priceFormat, base);
        priceView.setText(subtitle);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = O0();
        if (actionBar != null) {
            subtitleView = findViewById(ViewIds.toolbarTitle);
            actionBar.s(true);
            actionBar.t(true);
            actionBar.u(false);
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
                EdgeInsets systemBarsInsets =
                        insets.getInsets(WindowInsetsCompat.Type.systemBars());
                EdgeInsets displayCutoutInsets =
                        insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int left = Math.max(systemBarsInsets.left, displayCutoutInsets.left);
                int right = Math.max(systemBarsInsets.right, displayCutoutInsets.right);

                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());

                return insets;
            });
        }
        if (appBarLayout != null) {
            helper.applyGradientToView(appBarLayout, c1, c2);
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                EdgeInsets statusBarInsets =
                        insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(),
                        statusBarInsets.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom());
                return insets;
            });
        }
        Resources res = context.getResources();
        subscriptionId = res.getString(StringIds.subscriptionId);
        boolean resume = prefs.getBoolean("gpelaiaFire", false);
        int canBuyNow = prefs.getInt("canbuy", 1);
        boolean canBuy = canBuyNow != 0;
        deviceId = appUtils.getDeviceId(context);
        prefsEditor = prefs.edit();
        prefsEditor.putInt("removeAds", 1).apply();

        if (resume || !canBuy || subscriptionId.isEmpty()) {
            if (purchaseButton != null) {
                purchaseButton.setEnabled(false);
                purchaseButton.setVisibility(View.GONE);
            }
        } else {
            boolean isInternetAvailable = appUtils.isNetworkAvailable(context);
            if (isInternetAvailable) {
                helper.prepareBilling(context);

                BibleApplication.windowCounter = BillingClient
                        .e(BibleApplication.getAppContext())
                        .b(PendingPurchasesParams.c()
                                .c()
                                .b()
                                .a())
                        .c((result, purchases) -> handlePurchaseUpdate(result, purchases))
                        .a();
                connectBilling();
            }
        }

        TextView resumeLink = findViewById(ViewIds.manageSubscriptionsLink);
        if (resumeLink != null) {
            resumeLink.setTextColor(c1);
            resumeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (appUtils.isNetworkAvailable(context)) {
                        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + subscriptionId + "&package=" + context.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        helper.startActivitySafely(SubscriptionActivity.this, intent);
                    }

                }
            });
        }
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void d() {
                helper.closeActivity(SubscriptionActivity.this);
            }
        };

        b().f(this, callback);
    }

    @Override
    public void onDestroy() {
        removeLoadingOverlay();
        endBillingConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            b().k();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean connected = appUtils.isNetworkAvailable(context);
        if (connected && (BibleApplication.windowCounter != null)) {
            SubsQueryBuilder queryPurchasesParams
                    = SubsQueryBuilder.newBuilder().setProductType("subs").build();
            BibleApplication.windowCounter.g(queryPurchasesParams, (billingResult, list) ->
                    handleExistingPurchases(billingResult, list));
            if (BibleApplication.debugMode) {
                showThanksDialog();
                BibleApplication.debugMode = false;
            }
        }

        SharedPreferences editor = prefs;
        editor.edit().putString("cdinahIuc", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = getWindow();
            View decor = window.getDecorView();
            InsetsController controller = new InsetsController(window, decor);
            try {
                controller.setLightAppearance(false);
            } catch (Exception ignored) {}
        }
    }
}
