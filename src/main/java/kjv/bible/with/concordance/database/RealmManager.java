/*
 * Builds encrypted Realm configurations, one per profile name, caches them, and publishes them
 * into static fields on BibleApplication, along with flags saying which optional databases are
 * present. initRealms makes the key by passing the constant from getEncryptionKey to decryptRc4,
 * using as the RC4 key the getDecryptedToken result run through decodeBase64Utf8. It then calls
 * openRealm for the active, user and daily profiles and, when their files exist, for the extras
 * and resource profiles. activateProfile stores a new active profile and, once data is installed,
 * restarts the process so that initRealms runs again with it. recoverRealm and isRealmReady work
 * on the files behind a configuration.
 */
package kjv.bible.with.concordance.database;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.StringIds;

import model.ContentIndex;
import model.VerseRecord;
import model.DailyRecord;
import model.ExtrasEntry;
import model.ExtrasRecord;
import model.UserRecord;

import com.jakewharton.processphoenix.ProcessPhoenix;

import ads2.AppUtils;
import ads2.BibleRepository;

/**
 * Single-element enum, so INSTANCE is the one shared manager. loadedPaths belongs to that
 * instance, while openRealms is static; both last for the life of the process.
 */
public enum RealmManager {
    INSTANCE;
    /**
     * Paths that isRealmReady has already accepted. Nothing here removes them, so later checks for
     * those paths skip the file tests.
     */
    private final Set loadedPaths = new HashSet();
    /**
     * Maps a profile name to its built RealmConfiguration. It is filled by openRealm and read back
     * first on every later call.
     */
    private static final Map openRealms = new ConcurrentHashMap();

    /**
     * Falls back to the application context when none is passed, and does nothing if that is also
     * null.
     */
    public void activateProfile(Context appContext, String activeProfile) {
        if (appContext == null)
            appContext = BibleApplication.getAppContext();
        if (appContext == null)
            return;
        // Raises the application's locked flag before switching. Nothing in this method lowers it
        // again.
        BibleApplication.locked = true;
        AppUtils appUtils = AppUtils.INSTANCE;
        SharedPreferences pref = appUtils.getPreferences(appContext);
        // The profile descriptor is <package>.<profile>.txt in the files directory; for example,
        // package p and profile x give p.x.txt.
        String fileName = appContext.getPackageName() + "." + activeProfile;
        File filePath = new File(BibleApplication.getFilesDirPath(), fileName + ".txt");
        String profileString = appUtils.readFileText(filePath);

        // The descriptor is pipe-separated and only its second field is read. That value is
        // written as both pref_audio_lang and pref_audio_voices in the default shared preferences;
        // an empty or single-field file leaves both untouched.
        if (!profileString.isEmpty()) {
            String[] stringArr = profileString.split("\\|");
            if(stringArr.length > 1) {
                String audioLang  = stringArr[1];
                if (audioLang != null) {
                    appUtils.putTrimmedString(PreferenceManager.getDefaultSharedPreferences(appContext), audioLang, "pref_audio_lang");
                    appUtils.putTrimmedString(PreferenceManager.getDefaultSharedPreferences(appContext), audioLang, "pref_audio_voices");
                }
            }
        }
        if (pref != null) {
            // qapjTops is the key initRealms reads to choose the active profile, so the next
            // initRealms call opens this one.
            pref.edit()
                    .putString("qapjTops", activeProfile)
                    .putString("wcompasTheophi", "wcompasTheophi").apply();
            // Only restarts when qaionvDungeon is set, the same flag initRealms checks; otherwise
            // the stored profile is picked up on the next start.
            boolean enabled = pref.getBoolean("qaionvDungeon", false);
            if (enabled) {
                // Marks the app as not initialized and starts BibleRepository's update with a null
                // argument before the restart.
                BibleApplication.initialized = false;
                BibleRepository.INSTANCE.startUpdate(null);
                appUtils.showToast(appContext,
                        appContext.getString(StringIds.profile_activated), Toast.LENGTH_LONG, Gravity.BOTTOM);
                // Clear all showed notifications
                NotificationManager notificationManager =
                        (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels only the notification with id 0.
                if (notificationManager != null)
                    notificationManager.cancel(0);
                // Waits 1.5 seconds on the main looper so the toast can show before ProcessPhoenix
                // restarts the process, where initRealms then opens the new profile.
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> ProcessPhoenix.triggerRebirth(BibleApplication.getAppContext()),
                                1500);
            }
        }
    }

    /**
     * Tries Realm.deleteRealm first. If that throws, it removes the files by hand: the database,
     * its .lock sibling and the .management folder. For example, /f/a.realm also gives
     * /f/a.realm.lock and /f/a.realm.management. The results of File.delete are not checked.
     */
    public void recoverRealm(RealmConfiguration realm) {
        try {
            Realm.deleteRealm(realm);
        } catch (Exception ex) {
            File dbFile = new File(realm.getPath());
            File lockFile = new File(realm.getPath() + ".lock");
            File managementFolder = new File(dbFile.getParent(), dbFile.getName() + ".management");
            dbFile.delete();
            lockFile.delete();
            AppUtils.INSTANCE.deleteRecursively(managementFolder);
        }
    }

    /**
     * A cached configuration for profileName is returned as is, so base64Key only matters the
     * first time a name is requested in this process.
     */
    public RealmConfiguration openRealm(String base64Key, Context context, String profileName) {
        if (context == null)
            context = BibleApplication.getAppContext();
        if (context == null)
            return null;
        RealmConfiguration realm = (RealmConfiguration) openRealms.get(profileName);
        if (realm != null) {
            return realm;
        }
        realm = null;
        try {
            // Realm.init has to run before a configuration is built. A failure is sent to
            // Crashlytics and the process exits.
            Realm.init(context);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(0);
        }
        byte[] key = Base64.decode(base64Key, Base64.DEFAULT);
        // Realm encryption keys are 64 bytes. Any other decoded length is logged and ends the
        // process.
        if (key == null || key.length != 64) {
            FirebaseCrashlytics.getInstance().log("Encryption key invalid: " + (key == null ? "null" : key.length + " bytes"));
            System.exit(0);
        }
        if (key != null) {
            // Each profile has its own file, <package>.<profile>.realm; for example, package p and
            // profile user give p.user.realm.
            final String fileName = context.getPackageName() + "." + profileName + ".realm";
            final RealmConfiguration.Builder config = new RealmConfiguration.Builder();
            config.encryptionKey(key)
                    .name(fileName);

            // The module limits which model classes the file holds. Only the user realm omits
            // deleteRealmIfMigrationNeeded, so a schema change drops and recreates every other
            // profile's file, but not the user's.
            if (profileName.equals("user")) {
                config.modules(new UserRealmModule());
            } else if (profileName.equals("daily")) {
                config.deleteRealmIfMigrationNeeded().modules(new DailyRealmModule());
            } else if (
                    profileName.equals(context.getString(StringIds.resource_profile))) {
                config.deleteRealmIfMigrationNeeded().modules(new DefaultRealmModule());
            } else if(profileName.contains("extras")){
                config.deleteRealmIfMigrationNeeded().modules(new ExtrasRealmModule());
            }else {
                config.deleteRealmIfMigrationNeeded().modules(new DefaultRealmModule());
            }
            realm = config.build();
            openRealms.put(profileName, realm);
            return realm;
        }
        return realm;
    }

    /**
     * Fills the static realm fields and availability flags on BibleApplication. It must run before
     * code that reads them.
     */
    public void initRealms(Context appContext) {
        if (appContext == null)
            appContext = BibleApplication.getAppContext();
        if (appContext == null)
            return;
        AppUtils appUtils = AppUtils.INSTANCE;
        final String packageName = appContext.getPackageName();
        String activeProfile = appContext.getString(StringIds.default_profile);
        String activeExtrasProfile = activeProfile;
        final SharedPreferences sPref = appUtils.getPreferences(appContext);
        if (sPref != null) {
            // The active profile comes from qapjTops and falls back to default_profile. The extras
            // profile comes from the extras key and falls back to the active profile.
            activeProfile = sPref.getString("qapjTops", appContext.getString(StringIds.default_profile));
            activeExtrasProfile = sPref.getString("extras", activeProfile);
        }
        final String encodedBase64 = getEncryptionKey();
        final String decryptedKey = appUtils.getDecryptedToken();
        final String rawKey = appUtils.decodeBase64Utf8(decryptedKey);
        final String rc4Key = appUtils.decryptRc4(encodedBase64, rawKey);
        // Without a key, nothing is opened. The static realm fields and the flags below are left
        // as they were.
        if (rc4Key == null) {
            FirebaseCrashlytics.getInstance().log("Decryption key failed");
            return;
        }
        // The active, user and daily configurations are always built; the three that follow depend
        // on files existing in the files directory.
        BibleApplication.defaultRealm = openRealm(rc4Key, appContext, activeProfile);
        BibleApplication.userRealm = openRealm(rc4Key, appContext, "user");
        BibleApplication.dailyRealm = openRealm(rc4Key, appContext, "daily");
        // The data was installed on an earlier start (UpdateTask sets qaionvDungeon), so the app
        // counts as initialized once its configurations are built.
        if (sPref != null && sPref.getBoolean("qaionvDungeon", false)) {
            BibleApplication.initialized = true;
        }
        // Extras
        if (appUtils.fileExists(BibleApplication.getFilesDirPath(), packageName + "." + activeExtrasProfile, "extras.realm")) {
            BibleApplication.extrasRealm = openRealm(rc4Key, appContext, activeExtrasProfile + ".extras");
            BibleApplication.extrasActive = true;
        } else {
            BibleApplication.extrasActive = false;
        }
        // The presence of the resource realm file sets extrasEnabled, which also decides whether
        // the secondary extras are looked for at all.
        if (appUtils.fileExists(BibleApplication.getFilesDirPath(), packageName, appContext.getResources().getString(StringIds.resource_profile) + ".realm")) {
            BibleApplication.resourceRealm = openRealm(rc4Key, appContext, appContext.getResources().getString(StringIds.resource_profile));
            BibleApplication.extrasEnabled = true;
        } else {
            BibleApplication.extrasEnabled = false;
        }
        // The secondary extras are checked only when the resource realm exists. Otherwise
        // secondaryEnabled is forced to false.
        if (BibleApplication.extrasEnabled) {
            final String resName = appContext.getResources().getString(StringIds.resource_profile);
            // Extras secondary
            if (appUtils.fileExists(BibleApplication.getFilesDirPath(), packageName + "." + resName, "extras.realm")) {
                BibleApplication.secondaryExtrasRealm = openRealm(rc4Key, appContext, resName+ ".extras");
                BibleApplication.secondaryEnabled = true;
            } else {
                BibleApplication.secondaryEnabled = false;
            }
        } else {
            BibleApplication.secondaryEnabled = false;
        }
        // The reader's flags for these states: comments need the commentary's realm and, as the
        // repository's loaders do, extrasEnabled; references come from the resource realm, and
        // their texts from its extras.
        BibleApplication.hasCommentary = BibleApplication.extrasActive;
        // The chained assignment gives commentaryEnabled and hasReferences the same value,
        // extrasEnabled.
        BibleApplication.commentaryEnabled = BibleApplication.hasReferences = BibleApplication.extrasEnabled;
        BibleApplication.hasReferenceTexts = BibleApplication.secondaryEnabled;
    }

    /**
     * Returns the constant cipher text that initRealms decrypts with decryptRc4. The decrypted
     * result, not this string, is what openRealm Base64-decodes into the 64-byte Realm key.
     */
    public String getEncryptionKey() {
        return "frBICEGI92AcBkWeAHx2lD3Wg2D+fmYBcZW3qJM2aBpDphKeM4e+zvmsQ79ZFgWQgji/OkXTa2ZwPr0FZrOLvAxyl589NYigmtc9koWsAAZcUBglj0cTQQ==";
    }

    /**
     * Restricts a configuration to UserRecord; openRealm uses it only for the user profile.
     */
    @RealmModule(classes = {
            UserRecord.class
    })
    public static class UserRealmModule {
    }

    /**
     * Restricts a configuration to DailyRecord, used for the daily profile.
     */
    @RealmModule(classes = {
            DailyRecord.class
    })
    public static class DailyRealmModule {
    }

    /**
     * Holds VerseRecord and ContentIndex. openRealm uses it for the resource profile and for any
     * name not matched by another branch.
     */
    @RealmModule(classes = {
            VerseRecord.class,
            ContentIndex.class
    })
    public static class DefaultRealmModule {
    }

    /**
     * Holds the extras model classes, used for any profile name containing extras other than the
     * exact resource name.
     */
    @RealmModule(classes = {
            ExtrasEntry.class, ExtrasRecord.class
    })
    public static class ExtrasRealmModule {
    }

    /**
     * Gets a Realm instance through BibleApplication.getRealm and closes it in finally, so no
     * instance outlives the call. It returns false for null arguments, a missing or closed realm,
     * a schema without className, or any exception, which is also logged.
     */
    public boolean hasEntries(String profileName, String className) {
        if (profileName == null || className == null)
            return false;

        Realm realm = null;
        try {
            realm = BibleApplication.getRealm(profileName);

            if (realm == null || realm.isClosed())
                return false;
            RealmSchema schema = realm.getSchema();
            if (schema == null || !schema.contains(className))
                return false;
            // The count is taken over ExtrasRecord objects; className only gates the schema check
            // above.
            long count = realm.where(ExtrasRecord.class).count();

            return count > 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
        return false;
    }

    /**
     * Judges whether the file behind a configuration can be opened, going only by the files on
     * disk.
     */
    public boolean isRealmReady(RealmConfiguration realm, boolean readonly) {
        String path = realm.getPath();

        // A path accepted once is answered from the cache without touching the disk again.
        if (loadedPaths.contains(path)) {
            return true;
        }

        File realmFile = new File(realm.getPath());
        File lockFile = new File(realm.getPath() + ".lock");

        // A lock file with no database file counts as not ready.
        if (lockFile.exists() && !realmFile.exists()) {
            return false;
        }

        // A missing file is acceptable only for a writable open, where Realm can create it; a
        // readonly caller gets false.
        if (!realmFile.exists()) {
            return !readonly;
        }

        long size = realmFile.length();
        // Files under 512 bytes are rejected and checked again on the next call. A 400-byte file
        // returns false; a 4096-byte file returns true and is cached.
        boolean ready = size >= 512L;
        if (ready) {
            loadedPaths.add(path);
        }
        return ready;
    }


}
