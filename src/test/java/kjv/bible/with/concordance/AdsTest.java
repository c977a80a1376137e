package kjv.bible.with.concordance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import ads.AdManager2;
import ads.BannerWebView;
import ads2.AppUtils;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.rhtqitkd.SubscriptionActivity;
import kjv.bible.with.concordance.ui.WebViewActivity;

/**
 * The ad slot falls back to the web banner when no ad service has an ad; an interstitial
 * with no ad falls back to the promo page; consent with no consent service leaves AdMob unasked; a
 * subscriber sees no ad; the remove-ads screen answers unpaid with no store, and a purchase the
 * test makes succeed is acknowledged and removes the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void serve() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.start(18080);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
    }

    /** The app keeps its state across this class's tests: each starts unsubscribed, without ad consent. */
    @Before
    public void unsubscribed() {
        BibleApplication.personalizedAds = false;
        AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("gpelaiaFire", false).commit();
    }

    private static FrameLayout exitDialogAdSlot(AppRun run) throws ReflectiveOperationException {
        // The web banner loads at most once in 10 s of wall-clock time, and this class's tests
        // follow each other within that; a fresh process has shown none.
        Field lastShown = BannerWebView.class.getDeclaredField("lastShownTime");
        lastShown.setAccessible(true);
        ((AtomicLong) lastShown.get(BannerWebView.INSTANCE)).set(0L);
        ((ComponentActivity) run.top()).getOnBackPressedDispatcher().onBackPressed();
        run.pass(3);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        return exit.findViewById(R.id.ad_container);
    }

    @Test
    public void exitDialogFallsBackToWebBannerAndStillWorks() throws Exception {
        AppRun run = AppRun.toHome();
        assertTrue(AdManager2.sdkReady.get());
        // Consent given, as the consent flow sets it outside the EU: AdMob is asked first.
        BibleApplication.personalizedAds = true;

        FrameLayout slot = exitDialogAdSlot(run);
        for (int i = 0; i < 30 && slot.getChildCount() == 0; i++) run.pass(1);
        assertTrue(AdManager2.nativeFailCount > 0 && AdManager2.bannerFailCount > 0);
        WebView banner = (WebView) slot.getChildAt(0);
        String page = run.app.getString(R.string.banner_base_url) + "a/" + run.app.getPackageName() + ".banner.html?f=";
        assertTrue(shadowOf(banner).getLastLoadedUrl().startsWith(page));

        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.btn_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(run.top().isFinishing());
        exitDialogAdSlot(run);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(run.top().isFinishing());
    }

    @Test
    public void screensWithoutAnInterstitialOpenThePromoPage() throws InterruptedException {
        // No first-commit code sets this gate of the interstitial branch; the test stands for it.
        BibleApplication.syncPending = true;
        AppRun run = AppRun.toHome();
        String promo = run.app.getString(R.string.service_url) + "r/";

        // The first counted screen gets the first interstitial: neither AdMob nor Pangle has one,
        // and with no browser on the device the promo page opens in the app's web screen.
        run.openFirstChapter();
        WebViewActivity page = run.until(WebViewActivity.class, 10);
        assertTrue(page.getIntent().getStringExtra("whoUrl").startsWith(promo));
        page.finish();
        BelongAnswere reader = run.until(BelongAnswere.class, 2);
        // No ad has shown yet, so the next screen (3 s on, by the wall clock) tries again; with
        // Chrome on the device the page opens in a custom tab.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(run.app.getPackageManager()).installPackage(chrome);
        // What the app's package receiver does (it is registered once per process, by the first test).
        ads.AppUtils.INSTANCE.removeInstalledCache(chrome.packageName);
        Thread.sleep(3100);
        reader.findViewById(R.id.next_button).performClick();
        for (int i = 0; i < 10 && run.outside.isEmpty(); i++) run.pass(1);
        Intent tab = run.outside.get(0);
        assertEquals(chrome.packageName, tab.getPackage());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION) && tab.getDataString().startsWith(promo));
    }

    @Test
    public void chapterGridGoesOnWhenNoConsentServiceAnswers() {
        AppRun run = AppRun.toHome();
        // The grid asks for consent; no consent service answers, and the grid opens the chapter.
        run.openFirstChapter();
        // Without consent, AdMob is not asked for the banner slot.
        assertFalse(BibleApplication.personalizedAds);
    }

    @Test
    public void subscriberSeesNoAd() throws Exception {
        AppRun run = new AppRun();
        AppUtils.INSTANCE.getPreferences(run.app).edit().putBoolean("gpelaiaFire", true).commit();
        run = AppRun.toHome();

        FrameLayout slot = exitDialogAdSlot(run);
        assertEquals(0, slot.getChildCount());
    }

    @Test
    public void removeAdsAnswersUnpaidUntilAPurchaseSucceeds() {
        AppRun run = AppRun.toHome();
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(run.app);
        run.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_ads));
        SubscriptionActivity screen = run.until(SubscriptionActivity.class, 5);
        run.pass(3);

        // No store on this machine: the client never gets ready, the button buys nothing.
        View buy = screen.findViewById(R.id.purchase_button);
        assertFalse(buy.isEnabled() && BibleApplication.windowCounter.isReady());
        buy.performClick();
        run.pass(2);
        assertFalse(prefs.getBoolean("gpelaiaFire", false));

        screen.findViewById(R.id.manage_subscriptions_link).performClick();
        run.pass(1);
        Intent manage = run.outside.get(run.outside.size() - 1);
        assertTrue(manage.getDataString().contains("subscriptions"));

        // The test's own store: one bought, unacknowledged subscription.
        BibleApplication.windowCounter = new OneSubscriptionStore();
        run.pauseResumeTop();
        run.until(SubscriptionActivity.class, 5);
        run.pass(3);
        assertTrue(prefs.getBoolean("gpelaiaFire", false));
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertNotNull(thanks.findViewById(R.id.thanks_button));
    }

    /** A store with one bought subscription, which acknowledges what it is asked to; it answers on the main thread. */
    private static final class OneSubscriptionStore extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        private Purchase purchase() {
            try {
                return new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":false,\"autoRenewing\":true}", "s");
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            main.post(() -> listener.onQueryPurchasesResponse(ok, Collections.singletonList(purchase())));
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            main.post(() -> listener.onAcknowledgePurchaseResponse(ok));
        }
        @Override public boolean isReady() { return true; }
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(ok); }
        @Override public void endConnection() { }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return ok; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return ok; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener l) { return ok; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, com.android.billingclient.api.ExternalOfferInformationDialogListener l) { return ok; }
        @Override public BillingResult showInAppMessages(Activity a, com.android.billingclient.api.InAppMessageParams p, com.android.billingclient.api.InAppMessageResponseListener l) { return ok; }
        @Override public void consumeAsync(com.android.billingclient.api.ConsumeParams p, com.android.billingclient.api.ConsumeResponseListener l) { }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(com.android.billingclient.api.ExternalOfferReportingDetailsListener l) { }
        @Override public void getBillingConfigAsync(com.android.billingclient.api.GetBillingConfigParams p, com.android.billingclient.api.BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(com.android.billingclient.api.ExternalOfferAvailabilityListener l) { }
        @Override public void queryProductDetailsAsync(com.android.billingclient.api.QueryProductDetailsParams p, com.android.billingclient.api.ProductDetailsResponseListener l) { }
        @Override public void queryPurchaseHistoryAsync(com.android.billingclient.api.QueryPurchaseHistoryParams p, com.android.billingclient.api.PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchaseHistoryAsync(String t, com.android.billingclient.api.PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { }
        @Override public void querySkuDetailsAsync(com.android.billingclient.api.SkuDetailsParams p, com.android.billingclient.api.SkuDetailsResponseListener l) { }
    }
}
