/*
 * Gives every screen the same shared handles. Before the base context is attached, it rescales
 * fonts from the saved font level. In onCreate, it points many fields at a few singletons and
 * preference stores before handing over to the superclass.
 */
package app.resids;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ads.ImageUtils;
import ads.RateDialogHelper;
import ads2.AnalyticsTracker;
import ads2.AppUtils;
import ads2.BibleRepository;

/**
 * Base of the app's screens: onCreate fills the shared helpers and preferences before the
 * subclass's own code runs.
 */
public class BaseActivity extends AppCompatActivity {

    public Context context;
    protected Context appContext;
    protected SharedPreferences prefs;
    protected SharedPreferences preferences;
    protected SharedPreferences defaultPrefs;
    /**
     * Each group of same-typed fields below gets one shared singleton in onCreate; they are
     * aliases, and assigning one later does not change the others.
     */
    protected AnalyticsTracker analytics;
    protected AnalyticsTracker analyticsTracker;
    protected AppUtils utils;
    protected AppUtils appUtils;
    public AppUtils helper;
    /**
     * ads.AppUtils is a different class from the imported ads2.AppUtils used above.
     */
    protected ads.AppUtils appHelper;
    protected ads.AppUtils deviceUtils;
    protected ads.AppUtils deviceChecks;
    protected ads.AppUtils fontHelper;
    protected ads.AppUtils appState;
    protected ads.AppUtils appGate;
    protected ads.AppUtils features;
    protected BibleRepository repository;
    protected BibleRepository bibleRepository;
    protected BibleRepository bookRepository;
    protected BibleRepository bibleData;
    protected BibleRepository bookData;
    protected ImageUtils themeUtils;
    protected ImageUtils themeHelper;
    protected RateDialogHelper navigator;

    /**
     * Runs before onCreate and before any resource is read, so the saved font scale governs every
     * later layout; the copied Configuration leaves the incoming context's own configuration as it
     * was.
     */
    @Override
    protected void attachBaseContext(Context base) {
        AppUtils u = AppUtils.INSTANCE;
        super.attachBaseContext(u.applyFontScale(base, new Configuration(base.getResources().getConfiguration()), u.computeFontScale(u.getFontLevel(base)), false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        appContext = getApplicationContext();
        utils = AppUtils.INSTANCE;
        appUtils = utils;
        helper = utils;
        // prefs and preferences come from the app's own getPreferences store, which need not be
        // the default store held in defaultPrefs.
        prefs = utils.getPreferences(this);
        preferences = prefs;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        analytics = AnalyticsTracker.INSTANCE;
        analyticsTracker = analytics;
        appHelper = ads.AppUtils.INSTANCE;
        deviceUtils = appHelper;
        deviceChecks = appHelper;
        fontHelper = appHelper;
        appState = appHelper;
        appGate = appHelper;
        features = appHelper;
        repository = BibleRepository.INSTANCE;
        bibleRepository = repository;
        bookRepository = repository;
        bibleData = repository;
        bookData = repository;
        themeUtils = ImageUtils.INSTANCE;
        themeHelper = themeUtils;
        navigator = RateDialogHelper.INSTANCE;
        // The superclass runs last, so the fields are set before anything it triggers, such as
        // restored fragments, can read them.
        super.onCreate(savedInstanceState);
    }
}
