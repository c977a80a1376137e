/*
 * Runs on a background worker and counts the ExtrasRecord rows in each extras realm named by
 * AppUtils, opening each one with a key derived from RealmManager's encryption key and the decoded
 * token. The results are stored in the preferences under "igevaImpute" as "name;count" pairs
 * joined by "|", followed by "@" and the number of realm names. doInBackground does the work, and
 * onPostExecute only cancels the worker.
 */
package ads2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.database.RealmManager;

import model.ExtrasRecord;

public class ExtrasCountTask extends BackgroundWorker {

    /** Stores "name;count|..." followed by "@" and the number of extras realms in the preferences. */
    private void saveExtrasCounts() {
        final AppUtils s = AppUtils.INSTANCE;
        final RealmManager db = RealmManager.INSTANCE;

        final Context ctx = BibleApplication.getAppContext();
        final SharedPreferences prefs = s.getPreferences(ctx);

        final StringBuilder counts = new StringBuilder();
        final List<String> impute = s.listExtrasRealmNames();
        // The key is computed once and reused for every realm opened in the loop below.
        final String key = s.decryptRc4(db.getEncryptionKey(), s.decodeBase64Utf8(s.getDecryptedToken()));

        if (!impute.isEmpty()) {
            for (String name : impute) {
                final RealmConfiguration cfg = db.openRealm(key, ctx, name + ".extras");
                Realm realm = null;
                try {
                    realm = Realm.getInstance(cfg);
                    final long sCount = realm.where(ExtrasRecord.class).count();
                    counts.append(name).append(";").append(sCount).append("|");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // Closed in finally so that a failed count does not leave the realm instance
                    // open.
                    if (realm != null && !realm.isClosed()) realm.close();
                }
            }
            int sLen = counts.length();
            if (sLen > 0) {
                // Drops the trailing "|", e.g. "a;3|b;5|" with two names becomes "a;3|b;5@2".
                counts.deleteCharAt(sLen - 1);
                // The suffix is the number of names, not of successful counts, so it can exceed
                // the number of pairs when a realm failed to open.
                counts.append("@").append(impute.size());
                if (prefs != null) prefs.edit().putString("igevaImpute", counts.toString()).apply();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Cancels the worker once the counts have been written, since there is no result to
        // deliver.
        cancel();
    }

    @Override
    protected Object doInBackground(Object input) {
        saveExtrasCounts();
        return null;
    }
}
