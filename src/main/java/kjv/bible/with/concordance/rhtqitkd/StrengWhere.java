/*
 * Shows one Bible verse over a random background image, and lets the user load another random
 * verse, share a captured image of the verse, or open its chapter. onCreate sets up the window, ad
 * singletons and views, then hands loading to a single-thread executor. loadVerseInBackground
 * picks a verse and a background off the UI thread, and applyVerse with resolveVerseSource decides
 * whether the intent extras, the saved state or that random verse supply the fields.
 * startBackgroundUpdates then posts runnables that size, precompute and reveal the text and
 * request a banner. The verse fields are shared state: background tasks write them through
 * UI-thread callbacks, and the click handlers and onSaveInstanceState read them. Sharing captures
 * the view on the UI thread, then builds the intent and saves the image on a new thread, and on
 * API 28 and below it first asks for storage write permission through PermissionX.
 */
package kjv.bible.with.concordance.rhtqitkd;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.TextViewCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.preference.LineBackgroundTextView;

import app.resids.AnimationRes;
import app.resids.BaseActivity;
import app.resids.DrawableRes;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads.AdManager;
import ads.AdManager2;
import ads.InterstitialController;
import ads.PangleAdLoader;

import model.BookInfo;
import model.Verse;

/**
 * Acts as both the ad-ready listener (onAdsReady) and the application reload listener (onRefresh).
 * It is registered with BibleApplication only between onResume and onPause. It is registered with
 * AdManager2 from onCreate, when the SDK is not ready yet, until onDestroy.
 */
public class StrengWhere extends BaseActivity implements AdManager2.AdReadyListener , BibleApplication.ReloadListener
{
    private RelativeLayout captureLayout;
    private LinearLayout actionsLayout;
    private FrameLayout bannerContainer;
    private LineBackgroundTextView verseTextView;
    private TextView referenceView, packageLabel;
    private ProgressBar loadingBar;
    private AdManager adLoader;
    private PangleAdLoader nativeAds;
    private InterstitialController interstitialAds;
    private AdManager2 consentManager;
    /**
     * dataReady is set once the verse fields hold a loaded verse, and updateVerseUi requires it
     * before replacing them. adFree and bannerDisabled come from preferences in onCreate and
     * suppress every banner request. stateRestored mirrors the saved "hmekaPoe" flag.
     */
    private boolean dataReady, bannerDisabled, adFree, stateRestored;
    /**
     * mode holds the "rhwnzGotte" extra or saved value. "Random", "Daily" and anything else choose
     * different paths in resolveVerseSource and the back handler.
     */
    private String verseText, bookName, shareCaption, imageName, mode;
    /**
     * shareAttempts counts permission refusals for the life of this activity instance and is never
     * reset. textSizeStep is recomputed from the layout height on each text update. themeColor is
     * compared again in onResume.
     */
    private int verseNumber, chapterNumber, bookId, chapterCount, backgroundId, textSizeStep, shareAttempts = 0, themeColor;
    private Verse currentVerse;
    private BookInfo currentBook;
    private AppCompatActivity activity;
    /**
     * A single worker serializes every background load, so a refresh cannot overlap the initial
     * load. It is shut down in onDestroy, which is why every submission first checks isShutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept in fields so onPause and onDestroy can remove them if they are still queued on their
     * views.
     */
    private Runnable textUpdater,adUpdater;
    /**
     * Process-wide cache of the write-permission check. It stays null until shareView first needs
     * it, becomes whatever PermissionX reports, and is set to TRUE on a grant. A cached false is
     * only replaced by a later grant.
     */
    private static volatile Boolean storagePermissionGranted;
    /**
     * Process-wide cache of activities that can handle the share intent, filled by shareToApp on a
     * background thread.
     */
    private static volatile List resolvedApps;

    /**
     * Called when the permission request ends without a full grant. It retries the same share with
     * fallback false while fewer than three refusals have been counted. For example, the first and
     * second refusals (count 1 and 2) retry, and the third (count 3) shows the denial toast
     * instead. Codes other than 12 to 15 do nothing apart from counting.
     */
    public void showPermissionRationale(int code)
    {
        analyticsTracker.trackEvent("Permission", "Write external", "No");
        shareAttempts += 1;
        if (shareAttempts < 3) {
            switch (code) {
                case 12:
                    // A retry goes back through shareView, so with permission still missing it
                    // requests permission again.
                    shareView(captureLayout,false, "all");
                    break;
                case 13:
                    shareView(captureLayout,false, "fb");
                    break;
                case 14:
                    shareView(captureLayout,false, "wp");
                    break;
                case 15:
                    shareView(captureLayout,false, "ig");
                    break;
            }
        }
        else
        {
            appUtils.showToast(appContext, appContext.getString(StringIds.permission_denied), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * On API 29 and above no permission is checked. On older versions the cached flag is used, and
     * it is computed lazily on the first call through the assignment inside the conditional. The
     * capture runs on the calling thread because it draws the view, and only the intent building
     * and file saving move to a new thread. The target string maps to a request code that
     * onPermissionGranted or showPermissionRationale turns back into the same target.
     */
    private void shareView(View view,boolean fallback,String target)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || (storagePermissionGranted == null ? (storagePermissionGranted = PermissionX.isGranted(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) : storagePermissionGranted)) {
            Bitmap bitmap = themeUtils.captureView(view);
            new Thread(() -> shareToApp(target, bitmap, fallback)).start();
        } else {
            switch (target) {
                // Any target other than fb, wp or ig, including "all", becomes code 12, which
                // replays as "all".
                default:
                    requestStoragePermission(12,this);
                    break;
                case "fb":
                    requestStoragePermission(13,this);
                    break;
                case "wp":
                    requestStoragePermission(14,this);
                    break;
                case "ig":
                    requestStoragePermission(15,this);
                    break;
            }
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState, using defaults of 1 for numbers, 0 for the
     * background id and empty strings for text. Clearing stateRestored stops a later
     * resolveVerseSource call from taking the restored-Random branch again.
     */
    private void restoreState(Bundle savedInstanceState) {
        verseText = savedInstanceState.getString("v_text", "");
        bookName = savedInstanceState.getString("b_name", "");
        verseNumber = savedInstanceState.getInt("v_number", 1);
        chapterNumber = savedInstanceState.getInt("c_number", 1);
        bookId = savedInstanceState.getInt("b_id", 1);
        chapterCount = savedInstanceState.getInt("ChapQuant", 1);
        backgroundId = savedInstanceState.getInt("imgBg", 0);
        mode = savedInstanceState.getString("rhwnzGotte", "");
        stateRestored = false;
    }

    /**
     * A null bitmap yields a null Uri, which shareToApp handles by sending plain text. verseonly
     * is the fallback flag passed through from shareView.
     */
    private Uri saveImage(Bitmap bitmap,boolean verseonly) {
        return bitmap != null ? themeUtils.saveImageToGallery(appContext, bitmap,verseonly, shareCaption, verseText, imageName, "") : null;
    }

    /**
     * Used as the deferred AdManager2 callback from onRefresh, so it checks the activity lifecycle
     * because the SDK may become ready after the screen has closed.
     */
    private void showInterstitial()
    {
        if(!isFinishing() && !isDestroyed())
        {
            interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, bannerContainer, adLoader,consentManager,nativeAds);
        }
    }

    /**
     * Posted to the UI thread by shareToApp. A missing handler is recorded to Crashlytics instead
     * of crashing the activity.
     */
    private void startShareChooser(Intent sendIntent,String message)
    {
        if(!isFinishing() && !isDestroyed())
        {
            try {
                startActivity(Intent.createChooser(sendIntent, message));
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
    /**
     * Runs on the thread started by shareView. It builds an ACTION_SEND intent with a subject and
     * the formatted verse text, and optionally restricts it to one target app's package. It then
     * decides between an image share and a text share, posts the chooser to the UI thread, and
     * finally recycles the captured bitmap. Recycling is only reached after saveImage has returned
     * on this same thread, so the file is written before the bitmap is freed.
     */
    private void shareToApp(String target, Bitmap bitmap,boolean fallback) {
        String shareText = appUtils.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);
        Intent sendIntent=new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,appContext.getResources().getString(StringIds.share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT,shareText);
        sendIntent.setType("image/jpeg");
        // "all" matches no case, so the intent keeps no package and the chooser lists every
        // compatible app.
        switch (target)
        {
            case "fb":
                if (fontHelper.isFacebookInstalled(appContext)) {
                    if (analyticsTracker != null) {
                        analyticsTracker.trackEvent("After", "Share image", "Facebook");
                    }
                    // The package names are tried in order and the first installed one is used. If
                    // none is found, the intent stays unrestricted.
                    if (fontHelper.isPackageInstalled(appContext,"com.facebook.katana"))
                    {
                        sendIntent.setPackage("com.facebook.katana");
                    }
                    else if (fontHelper.isPackageInstalled(appContext,"com.facebook.orca")) {
                        sendIntent.setPackage("com.facebook.orca");
                    }
                    else if (fontHelper.isPackageInstalled(appContext,"com.facebook.android")) {
                        sendIntent.setPackage("com.facebook.android");
                    }else if (fontHelper.isPackageInstalled(appContext,"com.facebook.lite")) {
                        sendIntent.setPackage("com.facebook.lite");
                    }
                }
                break;
            case "wp":
                if (fontHelper.isWhatsAppInstalled(appContext)) {
                    try {
                        if (analyticsTracker != null) {
                            analyticsTracker.trackEvent("After", "Share image", "Whatsapp");
                        }
                        sendIntent.setPackage("com.whatsapp");
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
            case "ig":
                if (fontHelper.isInstagramInstalled(appContext)) {
                    try {
                        if (analyticsTracker != null) {
                            analyticsTracker.trackEvent("After", "Share image", "Instagram");
                        }
                        sendIntent.setPackage("com.instagram.android");
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
        }
        String message2send = appContext.getResources().getString(StringIds.share_chooser_title);
        // The query runs while the static cache is null or empty. Every later share reuses the
        // first non-empty list, whatever the target.
        if (resolvedApps == null || resolvedApps.isEmpty()) {
            resolvedApps = getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        }

        // With a non-empty list the image is saved and attached as EXTRA_STREAM. If saving yields
        // no Uri, the same intent is sent as text only.
        if (!resolvedApps.isEmpty()) {
            Uri bmpUri = saveImage(bitmap,fallback);
            if (bmpUri != null) {
                sendIntent.setType("image/jpeg");
                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            } else {
                sendIntent.setType("text/plain");
            }
        } else {
            // When nothing resolved, the package restriction is cleared and the type switched to
            // text so the chooser can still offer generic handlers.
            sendIntent.setPackage(null);
            sendIntent.setType("text/plain");
        }
        runOnUiThread(()->startShareChooser(sendIntent,message2send));
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * UI-thread continuation of loadVerseInBackground. The verse and book are stored first because
     * the Random branch of resolveVerseSource reads currentVerse and currentBook. After the fields
     * are resolved, it derives the image file name and the share caption. For example, bookId 43,
     * chapter 3 and verse 16 give the name "<package>_43316" and the caption "<bookName> 3:16".
     */
    private void applyVerse(Verse verse, BookInfo book, Bundle savedState, Drawable background) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        this.currentVerse = verse;
        this.currentBook = book;
        String quotedText;
        Bundle extras = getIntent().getExtras();
        // The verse fields come from the extras, the saved state or the random verse just loaded.
        resolveVerseSource(extras,savedState);
        imageName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        // The quoted form is what gets sized, precomputed and displayed. shareCaption becomes the
        // reference line.
        quotedText="\"" + verseText + "\"";
        shareCaption = bookName + " " + chapterNumber + ":" + verseNumber;
        startBackgroundUpdates(quotedText,background);
    }

    /**
     * Executor task submitted by onCreate. It always picks a random verse and a random background,
     * even when the extras or the saved state will supply the verse, so the Random branch has data
     * ready. The drawable is decoded here, off the UI thread, and later changes to backgroundId do
     * not change which drawable applyVerse passes on.
     */
    private void loadVerseInBackground(Bundle savedInstanceState) {
        if (appContext == null) {
            return;
        }

        Verse verse = bibleRepository.pickRandomVerse(appContext,null,null,false);

        BookInfo book = null;
        if (verse != null) {
            book = bibleRepository.getBookInfo(appContext,verse.getBook());
        }

        backgroundId = themeUtils.pickRandomImageId(appContext);
        Drawable background = themeUtils.loadImageDrawable(appContext, backgroundId);
        // A separate final copy is needed because book is reassigned above and the lambda can only
        // capture effectively final locals.
        BookInfo bookFinal = book;
        runOnUiThread(()-> applyVerse(verse,bookFinal,savedInstanceState,background));
    }

    /**
     * UI-thread half of refreshVerse. The new background is applied even when no verse was found.
     * The verse fields and texts are replaced only when dataReady is set and a verse exists, so a
     * failed pick keeps the current verse on screen. The fade-in is skipped when legacyMode is on.
     */
    private void updateVerseUi(Drawable background, Verse verse, BookInfo book, String v_text, int v_num, int c_num, String b_name, int b_id, int chapter_count)
    {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (appContext == null) {
            return;
        }
        if (captureLayout != null && background!=null) {
            captureLayout.setBackground(background);
        }
        if(dataReady && verse != null)
        {
            currentVerse = verse;
            currentBook = book;
            verseText = v_text;
            verseNumber = v_num;
            chapterNumber = c_num;
            bookName = b_name;
            bookId = b_id;
            chapterCount = chapter_count;
            shareCaption = bookName + " " + chapterNumber + ":" + verseNumber;
            referenceView.setText(shareCaption);
            verseTextView.setText(verseText);
        }
        if(!BibleApplication.legacyMode)
        {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(appContext, AnimationRes.fade_in);
            captureLayout.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Executor task for the next button. It picks a new background id and drawable, and, when data
     * is ready and the repository exists, a new random verse with its book. Any missing piece
     * leaves the values null or 0. The count returned by getVerseCount for the book is what later
     * lands in chapterCount.
     */
    private void refreshVerse() {
        String bookName2 = null;
        String verseText2 = null;
        Verse newCurrentVerse = null;
        BookInfo newCurrentBook = null;
        int vNum =0,cNum=0,bookRef=0,chapterCount2 = 0;
        backgroundId = themeUtils.pickRandomImageId(appContext);
        Drawable background = themeUtils.loadImageDrawable(appContext, backgroundId);
        if(dataReady && bibleRepository != null)
        {
            newCurrentVerse = bibleRepository.pickRandomVerse(appContext,null,null,false);
            if(newCurrentVerse != null)
            {
                newCurrentBook=bibleRepository.getBookInfo(appContext, newCurrentVerse.getBook());
                verseText2 = newCurrentVerse.getText();
                vNum = newCurrentVerse.getVerse();
                cNum = newCurrentVerse.getChapter();
                if(newCurrentBook != null)
                {
                    bookName2 = newCurrentBook.getName();
                    bookRef = newCurrentBook.getId();
                    chapterCount2 = bibleRepository.getVerseCount(appContext,bookRef);
                }
            }
        }
        // The locals are reassigned above, so they are copied into final variables for the
        // runOnUiThread lambda.
        Verse finalNewCurrentVerse = newCurrentVerse;
        BookInfo finalNewCurrentBook = newCurrentBook;
        String finalVerseText = verseText2;
        int finalVNum = vNum;
        int finalCNum = cNum;
        String finalBookName = bookName2;
        int finalBookRef = bookRef;
        int finalChapterCount = chapterCount2;
        Drawable finalBackground = background;
        runOnUiThread(()->updateVerseUi(finalBackground, finalNewCurrentVerse, finalNewCurrentBook,finalVerseText,finalVNum,finalCNum,finalBookName,finalBookRef,finalChapterCount));
    }

    /**
     * UI-thread half of loadVerseData. dataReady becomes true even if the pick returned null, in
     * which case the fields hold null and 0. Only a new background id is chosen here and no
     * drawable is loaded.
     */
    private void setVerseData(Verse verse, BookInfo book, String verseTextValue, int verseNum, int chapterNum, String bookNameValue, int bookIdValue, int chapterCountValue) {
        if (appContext == null || isFinishing() || isDestroyed()) {
            return;
        }
        this.currentVerse = verse;
        this.currentBook = book;
        this.verseText = verseTextValue;
        this.verseNumber = verseNum;
        this.chapterNumber = chapterNum;
        this.bookName = bookNameValue;
        this.bookId = bookIdValue;
        this.chapterCount = chapterCountValue;
        this.dataReady = true;
        backgroundId = themeUtils.pickRandomImageId(appContext);
    }

    /**
     * Scheduled by resolveVerseSource when there are no extras, no saved state and no current
     * verse. It performs the same lookups as refreshVerse without touching the background, so the
     * values arrive on the UI thread after applyVerse has already run.
     */
    private void loadVerseData() {
        if (appContext == null) {
            return;
        }
        Verse verse = null;
        BookInfo book = null;
        String verseTextValue = null;
        int verseNumValue = 0;
        int chapterNumValue = 0;
        String bookNameValue = null;
        int bookIdValue = 0;
        int chapterCountValue = 0;

        verse = bibleRepository.pickRandomVerse(appContext,null,null,false);
        if (verse != null) {
            book = bibleRepository.getBookInfo(appContext,verse.getBook());
            verseTextValue = verse.getText();
            verseNumValue = verse.getVerse();
            chapterNumValue = verse.getChapter();
            if (book != null) {
                bookNameValue = book.getName();
                bookIdValue = book.getId();
                chapterCountValue = bibleRepository.getVerseCount(appContext, bookIdValue);
            }
        }

        final Verse finalVerse = verse;
        final BookInfo finalBook = book;
        final String finalVerseText = verseTextValue;
        final int finalVerseNum = verseNumValue;
        final int finalChapterNum = chapterNumValue;
        final String finalBookName = bookNameValue;
        final int finalBookId = bookIdValue;
        final int finalChapterCount = chapterCountValue;

        runOnUiThread(() -> setVerseData(finalVerse, finalBook, finalVerseText, finalVerseNum, finalChapterNum, finalBookName, finalBookId, finalChapterCount));
    }

    /**
     * Only allGranted decides the outcome. A partial grant is treated like a refusal and counts
     * toward the three-attempt limit.
     */
    private void onPermissionResult(int code, boolean allGranted, List grantedList, List deniedList)
    {
        if (allGranted) {
            onPermissionGranted(code);
            return;
        }
        showPermissionRationale(code);
    }

    /**
     * PermissionX calls this when it decides a rationale is needed. The dialog texts come from
     * string resources and it asks again for the denied permissions.
     */
    private void showPermissionReason(ExplainScope scope, List deniedList)
    {
        scope.showRequestReasonDialog(deniedList, getString(StringIds.permission_rationale), getString(StringIds.permission_allow), getString(StringIds.permission_cancel));
    }

    /**
     * The request code is carried through the result lambda so the callback can replay the share
     * for the same target.
     */
    private void requestStoragePermission(int code, AppCompatActivity host)
    {
        PermissionX.init(host).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason((scope, deniedList) -> showPermissionReason(scope, deniedList))
                .request((allGranted, grantedList, deniedList) -> onPermissionResult(code, allGranted, grantedList, deniedList));
    }

    /**
     * Chooses where the verse fields come from, and this sets dataReady, mode, the global verse
     * source and the background id. With extras present: Random mode with a saved state flagged as
     * restored reuses the saved fields. Any other non-Random mode, including Daily and the empty
     * default, takes the fields from the extras and relabels the next button. A plain Random mode
     * copies the random verse just loaded. Without extras, a saved state wins, then the current
     * verse, and otherwise a background load is queued.
     */
    private void resolveVerseSource(Bundle extras, Bundle savedState)
    {
        if (extras != null) {
            String source = extras.getString("rhwnzGotte", "");
            mode = source;
            // Only the exact value "Daily" marks the app as opened from the daily verse. The verse
            // source set below depends on "Random" instead.
            if (source != null && source.equals("Daily")) {
                BibleApplication.openedFromDaily = true;
            }
            if (mode != null && mode.equals("Random") && stateRestored && savedState != null) {
                dataReady = true;
                restoreState(savedState);
                BibleApplication.verseSource = "Random";
                return;
            }
            if (mode == null || !mode.equals("Random")) {
                BibleApplication.verseSource = "Daily";
                ImageView nextIcon = findViewById(ViewIds.next_icon);
                TextView nextLabel = findViewById(ViewIds.next_label);
                nextIcon.setImageResource(DrawableRes.daily_icon);
                nextLabel.setText(StringIds.daily_verse);
                verseText = extras.getString("v_text", "");
                bookName = extras.getString("b_name", "");
                verseNumber = extras.getInt("v_number", 1);
                chapterNumber = extras.getInt("c_number", 1);
                bookId = extras.getInt("b_id", 1);
                chapterCount = extras.getInt("ChapQuant", 1);
                if (savedState != null) {
                    // The fallback random id is computed as an argument even when the key exists,
                    // and the saved state takes precedence over the extras.
                    backgroundId = savedState.getInt("imgBg", themeUtils.pickRandomImageId(appContext));
                    return;
                }
                backgroundId = extras.getInt("imgBg", themeUtils.pickRandomImageId(appContext));
                return;
            }
            BibleApplication.verseSource = "Random";
            dataReady = true;
            if (currentVerse != null && currentBook != null) {
                verseText = currentVerse.getText();
                bookName = currentBook.getName();
                verseNumber = currentVerse.getVerse();
                chapterNumber = currentVerse.getChapter();
                bookId = currentBook.getId();
                chapterCount = bibleRepository.getVerseCount(appContext, bookId);
                // A background id of 0 is treated as not chosen yet.
                if (backgroundId == 0) {
                    backgroundId = themeUtils.pickRandomImageId(appContext);
                }
            }
        } else {
            // In this branch dataReady is left unchanged, unlike the other restore path.
            if (savedState != null) {
                restoreState(savedState);
                return;
            }
            if (currentVerse != null) {
                dataReady = true;
                verseText = currentVerse.getText();
                verseNumber = currentVerse.getVerse();
                chapterNumber = currentVerse.getChapter();
                if (currentBook != null) {
                    bookName = currentBook.getName();
                    bookId = currentBook.getId();
                    chapterCount = bibleRepository.getVerseCount(appContext, bookId);
                }
                return;
            }
            // After onDestroy the executor refuses new work, so the load is skipped instead of
            // throwing RejectedExecutionException.
            if (!executor.isShutdown()) {
                executor.execute(this::loadVerseData);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        appUtils.finishSafely(this);
        return true;
    }

    /**
     * Reload callback, received only while the activity is resumed. It requests a banner right
     * away when the ad SDK is ready, and otherwise registers showInterstitial to run once it is.
     */
    @Override
    public void onRefresh()
    {
        if(!isFinishing() && !isDestroyed())
        {
            if(bannerContainer != null && !bannerDisabled && !adFree)
            {
                if (AdManager2.sdkReady.get())
                {
                    interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, bannerContainer, adLoader,consentManager,nativeAds);
                }
                else
                {
                    AdManager2.addListener(this::showInterstitial);
                }
            }
        }
    }

    /**
     * Caches the grant so later shares on API 28 and below skip the request, then replays the
     * share for the code with fallback true. Codes outside 12 to 15 only update the cache and
     * analytics.
     */
    public void onPermissionGranted(int code) {
        storagePermissionGranted = Boolean.TRUE;
        analyticsTracker.trackEvent("Permission", "Write external", "Yes");
        switch (code) {
            case 12:
                shareView(captureLayout,true, "all");
                break;
            case 13:
                shareView(captureLayout,true, "fb");
                break;
            case 14:
                shareView(captureLayout,true, "wp");
                break;
            case 15:
                shareView(captureLayout,true, "ig");
                break;
        }
    }

    /**
     * Sets up an edge-to-edge window with a hidden status bar. If the application is not
     * initialized, it redirects and returns before any layout exists. Otherwise it fetches the ad
     * singletons, binds the views, applies the typeface and theme color, and queues the initial
     * load. Click and back handlers are attached only while the executor is running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!isFinishing()) {
            supportRequestWindowFeature(1);
            // Content is drawn behind the system bars, so the toolbar insets listener below
            // supplies the padding.
            WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
            windowInsetsController.setAppearanceLightStatusBars(false);
            LinearLayout toolbarBackground;
            activity = this;
            // If BibleApplication is not initialized, EleazaVisit is started instead and this activity
            // closes before any layout is set.
            if (!BibleApplication.initialized) {
                Intent splash = new Intent(this, SplashActivity.class);
                appUtils.startActivityThrottled(this,splash);
                appUtils.finishSafely(this);
                return;
            }
            // Each ad helper is a shared singleton fetched once per instance, so the null checks
            // avoid repeated lookups.
            if (adLoader == null) {
                adLoader = AdManager.getInstance();
            }
            if (interstitialAds == null) {
                interstitialAds = InterstitialController.getInstance();
            }

            if (consentManager == null) {
                consentManager = AdManager2.getInstance();
            }
            if (nativeAds == null)
            {
                nativeAds = PangleAdLoader.getInstance();
            }
            setContentView(LayoutIds.activity_verse);
            ActionBar ab= this.getSupportActionBar();
            loadingBar = findViewById(ViewIds.progress_bar);
            actionsLayout = findViewById(ViewIds.actions_layout);
            captureLayout = findViewById(ViewIds.capture_layout);
            bannerContainer = findViewById(ViewIds.banner_container);
            verseTextView = findViewById(ViewIds.verse_text);
            referenceView = findViewById(ViewIds.verse_reference);
            packageLabel = findViewById(ViewIds.package_label);
            Typeface font = appUtils.getTypeface(this);
            verseTextView.setTypeface(font, Typeface.BOLD);
            referenceView.setTypeface(font, Typeface.BOLD_ITALIC);
            LinearLayout toolbarInclude = findViewById(ViewIds.toolbar_include);
            toolbarBackground = findViewById(ViewIds.toolbar_background);
            // Stored so onResume can detect a theme color change made elsewhere and recreate the
            // screen.
            themeColor = appUtils.getThemeColor(appContext, "kbymqdZbx");
            if (toolbarBackground != null) {
                toolbarBackground.setBackgroundColor(themeColor);
            }
            if (toolbarInclude != null) {
                // The horizontal padding is the larger of the system-bar and display-cutout
                // insets, the bottom comes from the system bars, and the top is kept. For example,
                // a left system-bar inset of 0 with a cutout of 80 px gives 80 px of left padding.
                // The insets are returned unconsumed so child views still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(toolbarInclude, (v2, insets) -> {
                    Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    int leftPadding = Math.max(systemBarInsets.left, cutoutInsets.left);
                    int rightPadding = Math.max(systemBarInsets.right, cutoutInsets.right);
                    v2.setPadding(leftPadding, v2.getPaddingTop(), rightPadding, systemBarInsets.bottom);
                    return insets;
                });
            }
            adLoader.hideBannerIfDisabled(appContext, null, captureLayout, "StrengWhere");
            // The texts are cleared so nothing is shown until textUpdater fills them with the
            // sized, precomputed verse.
            if (verseTextView != null) {
                verseTextView.setText("");
            }
            if (referenceView != null) {
                referenceView.setText("");
            }
            if (packageLabel != null) {
                packageLabel.setText(appContext.getPackageName());
            }
            if (ab != null) {
                ab.hide();
            }
            if (analyticsTracker != null) {
                analyticsTracker.trackScreen(this, "After");
            }

            adFree = prefs.getBoolean("gpelaiaFire", false);
            bannerDisabled = prefs.getBoolean("noBanner", false);
            adLoader.setBannerLayout(appContext, activity, adFree, bannerContainer);

            // Setting stateRestored after submitting the load is still in time: the worker reaches
            // applyVerse only through runOnUiThread, and that posted message runs after onCreate
            // returns.
            if(!executor.isShutdown())
            {
                executor.execute(()->loadVerseInBackground(savedInstanceState));
                stateRestored = false;
                if (savedInstanceState != null) {
                    stateRestored = savedInstanceState.getBoolean("hmekaPoe", false);
                }
                // The handler reads the fields at click time, so it opens whichever verse is
                // currently shown.
                verseTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appUtils.openChapter(activity, bookName, chapterNumber, bookId, verseNumber,chapterCount,1,mode);
                    }
                });

                referenceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appUtils.openChapter(activity, bookName, chapterNumber, bookId, verseNumber,chapterCount,1,mode);
                    }
                });

                // In Daily mode, going back opens the main screen before this activity finishes.
                OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (mode != null && mode.equals("Daily")) {
                            appUtils.openMainActivity(appContext, "After");
                        }
                        appUtils.finishSafely(StrengWhere.this);
                    }
                };
                getOnBackPressedDispatcher().addCallback(this, callback);
                // Only registers for the ready callback when the SDK is not ready yet, and
                // onDestroy removes the registration.
                if(!AdManager2.sdkReady.get())
                {
                    AdManager2.addListener(this);
                }
            }
        }
    }

    /**
     * shutdown lets queued tasks finish but rejects new ones, which the isShutdown checks
     * elsewhere rely on. Ads are destroyed only when the activity is really finishing, not when it
     * is recreated for a configuration change. Pending view callbacks are removed and released so
     * they cannot run against a destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AdManager2.removeListener(this);
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (isFinishing()) {
            if (adLoader != null) {
                adLoader.destroyAds(activity, consentManager, nativeAds, adLoader);
            }
        }
        if (bannerContainer != null && adUpdater != null) {
            bannerContainer.removeCallbacks(adUpdater);
        }
        if (captureLayout != null && textUpdater != null) {
            captureLayout.removeCallbacks(textUpdater);
        }
        adUpdater = null;
        textUpdater = null;
    }

    /**
     * Stops running animations and any pending updater runnables. It also unregisters the reload
     * listener, which onResume registers again.
     */
    @Override
    public void onPause() {
        if (captureLayout != null) {
            captureLayout.clearAnimation();
        }
        if (verseTextView != null) {
            verseTextView.clearAnimation();
        }
        if (adLoader != null) {
            adLoader.onPause();
        }
        if (bannerContainer != null && adUpdater != null) {
            bannerContainer.removeCallbacks(adUpdater);
        }
        if (captureLayout != null && textUpdater != null) {
            captureLayout.removeCallbacks(textUpdater);
        }
        BibleApplication.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    /**
     * If the theme color preference changed while paused, the screen is recreated so onCreate
     * applies the new color. For example, a stored color that differs from the current "kbymqdZbx"
     * value triggers recreate.
     */
    @Override
    public void onResume() {
        if(adLoader != null)
        {
            adLoader.onResume(this);
        }
        BibleApplication.addListener(this);
        if (appUtils.getThemeColor(this, "kbymqdZbx") != themeColor)
        {
            this.recreate();
        }
        super.onResume();
    }

    /**
     * Writes the keys that restoreState and resolveVerseSource read. "hmekaPoe" is always true, so
     * a recreated instance knows a saved state exists.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundId);
        outState.putString("rhwnzGotte", mode);
        outState.putBoolean("hmekaPoe", true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Click dispatcher chosen by the clicked view's id. Before dispatching it reapplies the banner
     * layout. The next button or label refreshes the verse and may show an ad. The share buttons
     * and labels share with fallback true for their target, and the more button opens another
     * activity.
     */
    public void qshaphatEnded(View mVerse)
    {
        if (bannerContainer == null) {
            bannerContainer = findViewById(ViewIds.banner_container);
        }
        adLoader.setBannerLayout(appContext, activity, adFree, bannerContainer);
        int id= mVerse.getId();
        if(id== ViewIds.next_label|| id== ViewIds.next_icon)
        {
            if (appContext != null && executor != null && !executor.isShutdown()) {
                executor.execute(this::refreshVerse);
            }
            // The shared counter is incremented on every next tap, and when tracking is not
            // allowed it paces the ad requests below.
            BibleApplication.pendingTasks.incrementAndGet();
            if(BibleApplication.trackingAllowed)
            {
                if(fontHelper.isOnlineCached(appContext))
                {
                    if(!bannerDisabled && !adFree)
                    {
                        interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, bannerContainer, adLoader,consentManager,nativeAds);
                    }
                }
            }
            else if (BibleApplication.pendingTasks.get() % prefs.getInt("gpersecuLachis", appUtils.parseIntOrDefault(appContext.getResources().getString(StringIds.ad_frequency), 5)) == 0||(!appUtils.isWithinHours(1,BibleApplication.startupTime))) {
                if (fontHelper.isOnlineCached(appContext)) {
                    if (!bannerDisabled && !adFree) {
                        interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, bannerContainer, adLoader, consentManager, nativeAds);
                    }
                } else if (!fontHelper.isOnlineCached(appContext)) {
                    // Offline, the banner container is emptied instead of requesting an ad.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        if (bannerContainer != null) {
                            bannerContainer.removeAllViews();
                        }
                    }
                }
            }
        }
        else if(id== ViewIds.share_all_button || id== ViewIds.share_all_label)
        {
            shareView(captureLayout,true, "all");
        }
        else if(id== ViewIds.share_facebook_button || id== ViewIds.share_facebook_label)
        {
            shareView(captureLayout,true, "fb");
        }
        else if(id== ViewIds.share_whatsapp_button || id== ViewIds.share_whatsapp_label)
        {
            shareView(captureLayout,true, "wp");
        }
        else if(id== ViewIds.share_instagram_button || id== ViewIds.share_instagram_label)
        {
            shareView(captureLayout,true, "ig");
        }
        else if(id== ViewIds.more_button || id== ViewIds.more_label)
        {
            Intent m = new Intent(StrengWhere.this, WonderfOccasio.class);
            appUtils.startActivityThrottled(this,m);
        }
    }

    /**
     * Both runnables are posted to their views so they run after layout, when getHeight returns
     * real sizes. Any earlier runnable of the same kind is removed first. adUpdater records the
     * banner height in dp into the session counter and requests a banner with false as the third
     * flag. textUpdater sizes the verse from the capture layout height, precomputes it on the
     * executor and reveals the verse views on the UI thread.
     */
    private void startBackgroundUpdates(String verseTxt, Drawable background) {
        if (bannerContainer == null)
        {
            bannerContainer = findViewById(ViewIds.banner_container);
        }
        // This value is always overwritten by the height table in textUpdater before it is used.
        textSizeStep = 15;
        if (bannerContainer != null) {
            bannerContainer.removeCallbacks(adUpdater);
            adUpdater = new Runnable() {
                @Override
                public void run() {
                    BibleApplication.sessionCounter = appUtils.pxToDp(appContext, bannerContainer.getHeight());
                    if (fontHelper.isOnlineCached(appContext)) {
                        if (!bannerDisabled && !adFree) {
                            interstitialAds.showBanner(appContext.getApplicationContext(), activity, false, bannerContainer, adLoader, consentManager, nativeAds);
                        }
                    }
                }
            };
            bannerContainer.post(adUpdater);
        }
        if (captureLayout != null) {
            captureLayout.removeCallbacks(textUpdater);
            textUpdater = new Runnable() {

                // Runs on the UI thread. It sets the background and the precomputed text, fades
                // the text in unless legacyMode is on, then hides the progress bar and shows the
                // verse, actions, package label and reference.
                private void showVerseOnUi(Drawable verseBackground, PrecomputedTextCompat precomputedText, String reference) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (captureLayout != null) {
                        captureLayout.setBackground(verseBackground);
                    }
                    TextViewCompat.setPrecomputedText(verseTextView, precomputedText);
                    if (!BibleApplication.legacyMode) {
                        // Applying the fade-in animation
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(appContext, AnimationRes.fade_in);
                        verseTextView.startAnimation(fadeInAnimation);
                    }

                    if (referenceView != null) {
                        referenceView.setText(reference);
                    }

                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                    }

                    if (verseTextView != null) {
                        verseTextView.setVisibility(View.VISIBLE);
                    }

                    if (actionsLayout != null) {
                        actionsLayout.setVisibility(View.VISIBLE);
                    }
                    if (packageLabel != null) {
                        packageLabel.setVisibility(View.VISIBLE);
                    }

                    if (referenceView != null) {
                        referenceView.setVisibility(View.VISIBLE);
                    }

                }

                // Runs on the executor because PrecomputedTextCompat.create performs the text
                // measurement, the costly part of the update.
                private void buildAndPost(String text, PrecomputedTextCompat.Params params, Drawable verseBackground, String shareCaption) {
                    PrecomputedTextCompat precomputed = PrecomputedTextCompat.create(text, params);
                    runOnUiThread(() -> showVerseOnUi(verseBackground, precomputed, shareCaption));
                }

                @Override
                public void run() {
                    // Pick a text size step from the layout height in dp
                    int height = appUtils.pxToDp(appContext, captureLayout.getHeight());
                    // The bands are 30 dp wide from 100 to 810 dp, then 40, 50 and 100 dp wide,
                    // and above 1100 dp the step is 55. For example, 250 dp falls in the 241 to
                    // 270 band and gives step 4, and the steps restart at 1 for heights of 131 to
                    // 180 dp.
                    if (height <= 100) {
                        textSizeStep = 1;
                    } else if (height <= 130) {
                        textSizeStep = 2;
                    } else if (height <= 180) {
                        textSizeStep = 1;
                    } else if (height <= 210) {
                        textSizeStep = 2;
                    } else if (height <= 240) {
                        textSizeStep = 3;
                    } else if (height <= 270) {
                        textSizeStep = 4;
                    } else if (height <= 300) {
                        textSizeStep = 5;
                    } else if (height <= 330) {
                        textSizeStep = 6;
                    } else if (height <= 360) {
                        textSizeStep = 7;
                    } else if (height <= 390) {
                        textSizeStep = 8;
                    } else if (height <= 420) {
                        textSizeStep = 9;
                    } else if (height <= 450) {
                        textSizeStep = 11;
                    } else if (height <= 480) {
                        textSizeStep = 13;
                    } else if (height <= 510) {
                        textSizeStep = 15;
                    } else if (height <= 540) {
                        textSizeStep = 18;
                    } else if (height <= 570) {
                        textSizeStep = 21;
                    } else if (height <= 600) {
                        textSizeStep = 24;
                    } else if (height <= 630) {
                        textSizeStep = 27;
                    } else if (height <= 660) {
                        textSizeStep = 30;
                    } else if (height <= 690) {
                        textSizeStep = 33;
                    } else if (height <= 720) {
                        textSizeStep = 37;
                    } else if (height <= 750) {
                        textSizeStep = 41;
                    } else if (height <= 780) {
                        textSizeStep = 45;
                    } else if (height <= 810) {
                        textSizeStep = 49;
                    } else if (height <= 850) {
                        textSizeStep = 50;
                    } else if (height <= 900) {
                        textSizeStep = 51;
                    } else if (height <= 950) {
                        textSizeStep = 52;
                    } else if (height <= 1000) {
                        textSizeStep = 53;
                    } else if (height <= 1100) {
                        textSizeStep = 54;
                    } else {
                        textSizeStep = 55;
                    }
                    // The final size in sp comes from adjustByLength, using the step and the verse
                    // length.
                    float textSizeSp = fontHelper.adjustByLength(textSizeStep, verseTxt);
                    verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);

                    // Text metrics of the verse view, used to precompute the text off the UI thread
                    PrecomputedTextCompat.Params metrics = TextViewCompat.getTextMetricsParams(verseTextView);
                    String txtCopy = verseTxt;
                    String shareCap = shareCaption;
                    Drawable bg = background;

                    // If the executor has been shut down, the text is never precomputed and the
                    // verse views stay hidden.
                    if (!executor.isShutdown()) {
                        executor.execute(() -> buildAndPost(txtCopy, metrics, bg, shareCap));
                    }
                }
            };
            captureLayout.post(textUpdater);
        }

    }

    /**
     * AdManager2 readiness callback. A banner is requested only while the activity is alive and
     * the container exists.
     */
    @Override
    public void onAdsReady()
    {
        if(!isFinishing() && !isDestroyed() && bannerContainer != null)
        {
            interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, bannerContainer, adLoader,consentManager,nativeAds);
        }
    }
}
