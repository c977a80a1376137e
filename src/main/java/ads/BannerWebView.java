/*
 * Shows a banner as a web page. showBanner allows one attempt per 10 s, clears the old banner
 * WebView and builds a new one with scripts, storage and popups enabled. It then records the
 * container in AdManager and posts attachAndLoad, which adds the view and loads the banner URL.
 * External links go to ads2.AppUtils.openUrl, and loadFailed, shared by every created WebView,
 * hides a page whose load reported an error.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.atomic.AtomicLong;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.StringIds;


public enum BannerWebView {
	INSTANCE;

	/**
	 * Shared with AdManager, so the container recorded here is the one its pause, resume and
	 * teardown use.
	 */
	private final AdManager adManager = AdManager.getInstance();

	/**
	 * Start time of the last showBanner call that got past the throttle, checked against a 10 000
	 * ms window; 0 lets the first call through.
	 */
	private final AtomicLong lastShownTime = new AtomicLong(0L);

	/**
	 * Runs on the UI thread from the posted runnable. If the activity has gone or no container is
	 * recorded, the unattached WebView is destroyed instead. Example: with pagePath
	 * ".banner.html?f=v" it loads the bannerBaseUrl string + "a/" + package name +
	 * ".banner.html?f=v&i=" + the encoded social links.
	 */
	private void attachAndLoad(Activity activity, WebView webView, Context context, String pagePath) {
		if (activity.isFinishing() || activity.isDestroyed() || adManager.getBannerLayout() == null) {
			webView.destroy();
			return;
		}
		adManager.getBannerLayout().addView(webView);
		if (webView.getParent() != null) {
				MobileAds.registerWebView(webView);
				String urlBase = context.getResources().getString(StringIds.bannerBaseUrl) + "a/" + context.getPackageName() + pagePath + "&i=" + AppUtils.INSTANCE.getSocialLinksEncoded(context);
				webView.loadUrl(urlBase);
			
		}
	}
	/**
	 * Instance fields of the enum, so one loadFailed is shared by every banner WebView.
	 * clearOnShow makes showBanner also clear the previously recorded container.
	 */
	public boolean loadFailed, clearOnShow;
	private WebView createWebView(Context context, String pagePath) {
		if (context == null) return null;
		// Until BibleApplication.webViewWarmed is set, no WebView is built and callers skip loading.
		if (!BibleApplication.webViewWarmed) return null;
		// Built on the application context, so the view holds no reference to the activity.
		WebView webView = new WebView(context.getApplicationContext());
		webView.setVisibility(View.VISIBLE);
		if (!BibleApplication.legacyMode) webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		WebSettings settings = webView.getSettings();
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadWithOverviewMode(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		if (BibleApplication.legacyMode) settings.setRenderPriority(WebSettings.RenderPriority.LOW);
		else settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Popup windows are handled only when isChromeInstalled passes. The popup's WebView sends
		// any non-empty URL it is asked to load to openUrl.
		if (AppUtils.INSTANCE.isChromeInstalled(context)) {
			// this creates window.open feature of web html
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					WebView  newView = new WebView(view.getContext());
					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					transport.setWebView(newView);
					resultMsg.sendToTarget();
					newView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView innerView, WebResourceRequest request) {
								return shouldOverrideUrlLoading(innerView, request.getUrl().toString());
							}

							@Override
							public boolean shouldOverrideUrlLoading(WebView innerView, String url) {
							if (url != null && !url.isEmpty()) ads2.AppUtils.INSTANCE.openUrl(context, url);
							return false;
						}
							});
					// Returning true tells the WebView that the window was created and delivered
					// through resultMsg.
					return true;
				}
			});
		}
		webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					// Only http, https and market links leave the banner. URLs containing
					// pagePath followed by "&i=" stay inside, so the banner page itself can load and reload.
					// Returning false lets the WebView handle everything else.
					if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) && !url.contains(pagePath + "&i=")) {
						ads2.AppUtils.INSTANCE.openUrl(context, url);
						return true;
					}
					return false;
				}

						// The error flag is set here and reset in onPageStarted, so onPageFinished
						// sees only errors from the current load.
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							loadFailed = true;
						}

						@Override
						public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
							super.doUpdateVisitedHistory(view, url, isReload);
						}

						@Override
						public void onLoadResource(WebView view, String url) {}

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							loadFailed = false;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							// Hides the WebView built in this method, not the view passed in.
							if (loadFailed)
								webView.setVisibility(View.INVISIBLE);
						}
					});
		return webView;
	}

	/**
	 * Only the first child is examined, and only a WebView with a live activity is torn down. It
	 * is detached, stopped and given fresh clients so no callbacks reach the old handlers, then
	 * destroyed.
	 */
	private void clearLayout(FrameLayout layout, Activity activity) {
		if(layout.getChildCount() > 0) {
			View child = layout.getChildAt(0);
			if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) if (child instanceof WebView) {
				WebView cleanWebView = (WebView)child;
				layout.removeView(cleanWebView);
				cleanWebView.stopLoading();
				cleanWebView.setWebViewClient(new WebViewClient());
				cleanWebView.setWebChromeClient(new WebChromeClient());
				cleanWebView.destroy();
			}
		}
	}

	/**
	 * Returns with no effect when an argument is missing, within 10 s of the last shown banner, or
	 * when isOnlineCached reports false.
	 */
	public void showBanner(Context context, Activity activity, FrameLayout frameLayout) {
		if (context == null || activity == null || frameLayout == null || System.currentTimeMillis() - lastShownTime.get() < 10_000L) {return;}
		if(!AppUtils.INSTANCE.isOnlineCached(context)) return;
		clearLayout(frameLayout, activity);
		String pagePath = adManager.getBannerPagePath(activity);
		if(clearOnShow && !activity.isFinishing() && !activity.isDestroyed()) if (adManager.getBannerLayout() != null) {
			clearLayout(adManager.getBannerLayout(), activity);
			adManager.getBannerLayout().removeAllViews();
		}
		// The time is stamped before creation, so a call where createWebView returns null still
		// starts the 10 s window.
		lastShownTime.set(System.currentTimeMillis());
		WebView webView = createWebView(context, pagePath);
		adManager.setBannerContainer(frameLayout);
		// Posted through the container: a post on the new, detached WebView would wait for an
		// attach that only this runnable makes.
		if(webView != null) frameLayout.post(() -> {
			attachAndLoad(activity, webView, context, pagePath);
		});
	}
}
