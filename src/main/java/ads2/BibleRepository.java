/*
 * Serves verse text, book lists and per-verse user state from several Realm databases: the text
 * realm named by the 'qapjTops' preference, a shared realm named by a resource string, and the
 * 'user', 'extras', 'extrasSecundaria' and 'daily' realms. Book metadata is read from resource
 * arrays, or from a 'libros_' XML file when those are absent, and cached per lowercased version in
 * bookCache. User state is read through VerseCache first; saveVerseNote, setVerseFlag and
 * toggleVerseBookmark change that cache at once and then store the same change in an asynchronous
 * Realm transaction. Many readers take an optional open realm and open and close their own only
 * when given none or a closed one. startUpdate runs UpdateTask, whose result sets the
 * BibleApplication flags that gate several of the extras lookups here.
 */
package ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Xml;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.database.RealmManager;

import app.resids.ColorRes;
import app.resids.StringIds;

import ads.ImageUtils;

import callbacks.ProgressCallbacks;

import model.BookInfo;
import model.DailyRecord;
import model.ExtrasEntry;
import model.ExtrasRecord;
import model.UserRecord;
import model.Verse;
import model.VerseNote;
import model.VerseRecord;

import org.xmlpull.v1.XmlPullParser;


/**
 * The single enum constant is the one shared repository, so bookCache and the VerseCache it uses
 * are shared by every caller on every thread.
 */
public enum BibleRepository {
    INSTANCE;

    /**
     * Progress listener for the running update: startUpdate stores it, loadInBackground passes it
     * to DbRestorer, and handleResult posts onUpdateFinished to it on the main thread and then
     * clears it.
     */
    private static ProgressCallbacks pendingListener;
    /**
     * Held only while startUpdate checks and sets the update flags; tryLock makes a second
     * concurrent caller return at once instead of waiting.
     */
    private static final ReentrantLock updateLock = new ReentrantLock();
    /**
     * This and the two version fields below are filled lazily on first use and then kept; volatile
     * makes a value set on one thread visible to the others.
     */
    private static volatile SharedPreferences prefs = null;
    private static volatile String defaultVersion = null;
    private static volatile String currentVersion = null;
    private final AppUtils storage = AppUtils.INSTANCE;
    private final VerseCache verseCache = VerseCache.INSTANCE;
    /**
     * Maps a lowercased version name to that version's books keyed by book id. The inner
     * LinkedHashMap keeps resource order and is filled only when found empty, by loadBookList or
     * loadVersionFromXml; a failed load leaves it empty, so the next call tries again.
     */
    private final Map<String, Map<Integer, BookInfo>> bookCache = new ConcurrentHashMap<>();

    /**
     * Reads the default version name from resources once; while BibleApplication has no context it
     * returns null and tries again on the next call.
     */
    private static String loadDefaultVersion() {
        if (defaultVersion == null) {
            Context ctx = getLibraryContext();
            if (ctx != null) {
                defaultVersion = ctx.getResources().getString(StringIds.defaultVersionName);
            }
        }
        return defaultVersion;
    }

    /**
     * Caches the 'qapjTops' preference, falling back to the default version, on its first
     * successful read. Later changes to that preference are not seen here, so getCurrentVersion
     * reports the value from the first successful call in the process.
     */
    private static String loadCurrentVersion() {
        if (currentVersion == null) {
            SharedPreferences prefs2 = loadPreferences();
            String defaultVer = loadDefaultVersion();
            if (prefs2 != null && defaultVer != null) {
                currentVersion = prefs2.getString("qapjTops", defaultVer);
            }
        }
        return currentVersion;
    }

    /**
     * Ignores its key and returns a fresh list; loadFamilyVerses passes it to computeIfAbsent so
     * each book-and-chapter group gets its own list.
     */
    public static List createNotesGroup(String key) {
        return new ArrayList<>();
    }

    /**
     * Book loader used by loadBookList when no resource array exists for the version. It fills the
     * version's bookCache entry from four parallel arrays in 'libros_<version>.xml' under the
     * files directory, then filters the cached books by bookType with the same switch as
     * loadBookList, without its shuffle. A missing file or any parse error returns an empty list
     * and leaves the cache entry empty.
     */
    private ArrayList<BookInfo> loadVersionFromXml(Context context, String bookType, String version) {
        if (version == null) {
            return new ArrayList<>();
        }
        // Only the limit string at the end needs a context; a null argument falls back to the
        // application context.
        Context ctx = context == null ? getLibraryContext() : context;
        String key = version.toLowerCase();
        // The entry is put in the cache before loading, so a version that was asked for always has
        // a key, even when loading fails.
        Map<Integer, BookInfo> bM = this.bookCache.get(key);
        if (bM == null) {
            bM = new LinkedHashMap<>();
            this.bookCache.put(key, bM);
        }
        // Parsing happens only while the version has no books cached; a filled entry is filtered
        // directly.
        if (bM.isEmpty()) {
            // For version 'ABC' the key is 'abc' and the file read is libros_abc.xml; the
            // files-dir string is joined directly, so getFilesDirPath has to end with a separator.
            File f = new File(BibleApplication.getFilesDirPath() + "libros_" + key + ".xml");
            if (!f.exists()) {
                return new ArrayList<>();
            }
            // Files.newInputStream needs API 26 (O), so older devices use FileInputStream;
            // try-with-resources closes the stream on every path.
            try (InputStream stream = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newInputStream(f.toPath()) : new FileInputStream(f)) {
                // Array names carry the same suffix as the resource arrays, so for key 'abc' the
                // ids come from 'hapostMediato_abc', and likewise for the other three.
                String suffix = "_" + key;
                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<Integer> chapters = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                ArrayList<Integer> verses = new ArrayList<>();
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns tag names as written and
                // getAttributeValue(null, ...) finds plain attributes.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(stream, "UTF-8");
                String currentArray = null;
                while (true) {
                    int event = parser.next();
                    // XmlPullParser event codes: 1 is END_DOCUMENT, 2 is START_TAG and 3 is
                    // END_TAG; text and other events fall through and are ignored.
                    if (event == 1) {
                        break;
                    }
                    String tag = parser.getName();
                    if (event == 2) {
                        if ("integer-array".equals(tag) || "string-array".equals(tag)) {
                            // Remembers which named array is open, so each following item is
                            // appended to the list for that array; items in arrays with other
                            // names are dropped.
                            currentArray = parser.getAttributeValue(null, "name");
                        } else if ("item".equals(tag) && currentArray != null) {
                            // nextText consumes the item's text and its end tag, so the loop never
                            // sees an item's END_TAG.
                            String text = parser.nextText();
                            if (currentArray.equals("hapostMediato" + suffix)) {
                                // Integer.parseInt throws on non-numeric text, which ends the
                                // whole load through the catch below.
                                ids.add(Integer.valueOf(Integer.parseInt(text)));
                            } else if (currentArray.equals("gspeakesGrace" + suffix)) {
                                chapters.add(Integer.valueOf(Integer.parseInt(text)));
                            } else if (currentArray.equals("istubblPsalms" + suffix)) {
                                names.add(text);
                            } else if (currentArray.equals("kgpqtYfbpg" + suffix)) {
                                verses.add(Integer.valueOf(Integer.parseInt(text)));
                            }
                        }
                    } else if (event == 3 && ("integer-array".equals(tag) || "string-array".equals(tag))) {
                        // Clearing the name stops items outside any array from being recorded.
                        currentArray = null;
                    }
                }
                // The four lists are joined by position and the names list sets the count, so
                // entry i of each array describes the same book. Books are keyed by id, so a
                // repeated id keeps the data of the last entry read.
                for (int i = 0; i < names.size(); i++) {
                    BookInfo book = new BookInfo();
                    book.setId(ids.get(i));
                    book.setBookNumber(chapters.get(i));
                    book.setName(names.get(i));
                    book.setVerseCount(verses.get(i));
                    bM.put(ids.get(i), book);
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                return new ArrayList<>();
            }
        }
        // Ids at or below this limit form the 'scheerWrought' list and ids above it the
        // 'qfolloGoodly' list; 'yyowtxXuw' takes all and any other type gets nothing. 39 is the
        // fallback passed to parseIntOrDefault: with limit 39, id 39 goes only to the first list
        // and id 40 only to the second.
        int minBookId = storage.parseIntOrDefault(ctx.getString(StringIds.scanLimitText), 39);
        ArrayList<BookInfo> result = new ArrayList<>();
        for (BookInfo book2 : bM.values()) {
            // Each book type keeps only the books on its side of the limit.
            switch (bookType) {
                case "scheerWrought":
                    if (book2.getId() > minBookId) {
                        continue;
                    }
                    break;
                case "yyowtxXuw":
                    break;
                case "qfolloGoodly":
                    if (book2.getId() <= minBookId) {
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            result.add(book2);
        }
        return result;
    }

    /**
     * Finds the verses of one chapter whose text contains query, ignoring case and accents, and
     * returns copies whose text has each match wrapped in a colored span. The realm is chosen from
     * the 'qapjTops' preference on each call and is opened and closed here. Returns an empty list
     * when preferences are unavailable, nothing matches, or an error occurs.
     */
    private ArrayList<Verse> searchVerses(Context context, int bookNum, int chapterNum, String query) {
        ArrayList<Verse> list = new ArrayList<>();
        SharedPreferences preferences = loadPreferences();
        if (preferences != null) {
            Context ctx = context == null ? getLibraryContext() : context;
            // NFKD splits an accented letter into a base letter plus combining marks, and the
            // regex removes the marks, so 'Éxodo' becomes 'exodo'. Both the query and each verse
            // are reduced this way, so they compare on base letters only.
            StringBuilder needle = new StringBuilder(Normalizer.normalize(query, Normalizer.Form.NFKD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase());
            Realm realm = null;
            try {
                realm = BibleApplication.getRealm(preferences.getString("qapjTops", loadDefaultVersion()));
                RealmResults<VerseRecord> results = null;
                if (realm != null && !realm.isClosed()) {
                    // The group nests the two contains tests as an OR inside the book and chapter
                    // conditions, so a verse matches when either 'tabernacSinned' or
                    // 'abundanVisited' contains the needle.
                    RealmQuery<VerseRecord> verseQuery = realm.where(VerseRecord.class).equalTo("establishTherefore", bookNum)
                            .equalTo("yourselveMultitude", chapterNum).and().beginGroup();
                    String needleText = needle.toString();
                    Case ignoreCase = Case.INSENSITIVE;
                    results = verseQuery.contains("tabernacSinned", needleText, ignoreCase).or()
                            .contains("abundanVisited", needle.toString(), ignoreCase).endGroup().findAll();
                }
                int length = query.length();
                // Masking with 0xffffff drops the alpha byte so only the RGB part is printed into
                // the HTML color attributes.
                String fontColor = Integer.toHexString(storage.getThemeColor(ctx, "kbymqdZbx") & 0xffffff);
                String openTag = "<span style='background-color:#"
                        + Integer.toHexString(ContextCompat.getColor(ctx, ColorRes.searchHighlight) & 0xffffff)
                        + "'><font color='#" + fontColor + "'>";
                // Length of the opening tag plus "</font></span>", added once per earlier match.
                int tagLength = openTag.length() + 14;
                if (results != null && !results.isEmpty()) {
                    for (VerseRecord rec : results) {
                        String text = rec.getText();
                        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKD)
                                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                        StringBuilder marked = new StringBuilder(text);
                        int matches = 0;
                        int index = -1;
                        // Each search starts one character after the previous match. The length
                        // check matters because indexOf of an empty string never returns -1, so
                        // the loop would not end.
                        while (needle.length() > 0 && (index = normalized.indexOf(needle.toString(), index + 1)) != -1) {
                            if (matches == 0) {
                                // The closing tag goes in first so its position is not moved by
                                // inserting the opening tag in front of it.
                                marked.insert(index + length, "</font></span>");
                                marked.insert(index, openTag);
                            } else {
                                // Each earlier match has already put an opening and a closing tag,
                                // tagLength characters in all, before this position. If the
                                // opening tag is 80 characters, tagLength is 94, so a match at
                                // position 10 after one earlier match is written at 104 with its
                                // closing tag at 104 plus the query length.
                                int shift = tagLength * matches;
                                marked.insert(index + length + shift, "</font></span>");
                                marked.insert(index + shift, openTag);
                            }
                            matches++;
                        }
                        // Only verses with at least one match are returned; a record the Realm
                        // query found but the normalized comparison did not is dropped.
                        if (matches > 0) {
                            String markedText = marked.toString();
                            Verse verse = new Verse();
                            verse.setVerse(rec.getVerse());
                            verse.setChapter(rec.getChapter());
                            verse.setBook(rec.getBook());
                            verse.setText(markedText);
                            list.add(verse);
                        }
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                if (realm != null && !realm.isClosed()) {
                    closeRealm(realm, AppUtils.getCallerTag());
                }
            }
        }
        return list;
    }

    /**
     * Package-level accessors through which the static UpdateTask reads and clears the listener
     * and reaches the lazy statics.
     */
    static ProgressCallbacks getPendingListener() {
        return pendingListener;
    }

    static void setPendingListener(ProgressCallbacks callbacks) {
        pendingListener = callbacks;
    }

    /**
     * Maps verse number to its user state for one chapter, built from 'user' realm records. A
     * supplied open realm is used and left open; otherwise the method opens 'user' and closes it
     * in finally. An error is recorded and whatever was collected so far is returned.
     */
    private Map<Integer, VerseNote> loadUserVerseStates(int bookNum, int chapterNum, Realm realm) {
        Map<Integer, VerseNote> map = new HashMap<>();
        boolean ownRealm = false;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("user");
                ownRealm = true;
            }
            if (realm != null) {
                for (UserRecord rec : realm.where(UserRecord.class).equalTo("establishTherefore", bookNum)
                        .equalTo("yourselveMultitude", chapterNum).findAll()) {
                    // When one verse has more than one record, the last one read stays in the map.
                    map.put(rec.getVerse(), new VerseNote(rec.getStatus(), rec.isBookmarked(), rec.getNote(), rec.getNoteDate()));
                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } finally {
            if (ownRealm && realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
        return map;
    }

    static int getChapterCount(Context context, String version) {
        return countChapters(context, version);
    }

    private static Context getLibraryContext() {
        return BibleApplication.getAppContext();
    }

    static SharedPreferences getPrefs() {
        return loadPreferences();
    }

    static String getDefaultVersion() {
        return loadDefaultVersion();
    }

    static String getCurrentVersion() {
        return loadCurrentVersion();
    }

    static Context getContext() {
        return getLibraryContext();
    }

    /**
     * Returns one more than the id of the first record after a descending sort on 'grievoObeyed',
     * or 1 when the table is empty; for ids 1 to 7 sorted that way it returns 8. Returns 0 when no
     * realm can be opened or the query fails.
     */
    private int nextUserId(Realm realm) {
        int nextId = 1;
        boolean needClosed = false;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("user");
                needClosed = true;
            }
            if (realm != null) {
                UserRecord last = realm.where(UserRecord.class).sort("grievoObeyed", Sort.DESCENDING).findFirst();
                if (last != null) {
                    nextId = 1 + last.getId();
                }
            } else {
                nextId = 0;
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            nextId = 0;
        } finally {
            if (needClosed && realm != null) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
        return nextId;
    }

    /**
     * Counts the entries of the 'hapostMediato_<version>' array resource, the same array
     * loadBookList reads book ids from. A null or empty version falls back to the 'qapjTops'
     * preference; 0 is returned when no version is known or no such array exists, since
     * getIdentifier returns 0 for a missing resource.
     */
    private static int countChapters(Context context, String version) {
        String version2 = version;
        if (version2 == null || version2.isEmpty()) {
            SharedPreferences preferences = AppUtils.INSTANCE.getPreferences(context);
            if (preferences != null) {
                version2 = preferences.getString("qapjTops", context.getString(StringIds.defaultVersionName));
            }
        }
        if (version2 == null) {
            return 0;
        }
        String suffix = "_" + version2.toLowerCase();
        int resChapterCount = context.getResources().getIdentifier("hapostMediato" + suffix, "array", context.getPackageName());
        if (resChapterCount != 0) {
            return context.getResources().getIntArray(resChapterCount).length;
        }
        return 0;
    }

    /**
     * Maps verse number to ExtrasRecord text for one chapter, only while both
     * BibleApplication.extrasActive and extrasEnabled are set; otherwise returns an empty map
     * without touching any realm. The realm is owned and closed as in loadUserVerseStates.
     */
    private Map<Integer, String> loadExtras(int bookId, int chapterId, Realm realm) {
        Map<Integer, String> extrasMap = new HashMap<>();
        if (BibleApplication.extrasActive && BibleApplication.extrasEnabled) {
            boolean needClosed = false;
            try {
                if (realm == null || realm.isClosed()) {
                    realm = BibleApplication.getRealm("extras");
                    needClosed = true;
                }
                if (realm != null && !realm.isClosed()) {
                    for (ExtrasRecord rec : realm.where(ExtrasRecord.class).equalTo("establishTherefore", bookId)
                            .equalTo("yourselveMultitude", chapterId).findAll()) {
                        extrasMap.put(rec.getVerse(), rec.getText());
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                if (needClosed && realm != null && !realm.isClosed()) {
                    closeRealm(realm, AppUtils.getCallerTag());
                }
            }
        }
        return extrasMap;
    }

    /**
     * Inserts a new user record with the next id and mirrors it into verseCache, where a null note
     * or date is stored as an empty string. The shown callers run inside executeTransactionAsync
     * and pass its realm, giving copyToRealm the write transaction Realm requires. Returns true on
     * success, false when no realm exists, and on an exception whether copyToRealm had already
     * run.
     */
    private boolean saveUserRecord(int bookId, int chapterId, int verseNum, boolean isBookmarked, int status, String noteText, String noteDate, Realm suppliedRealm) {
        boolean result = true;
        boolean saved = false;
        boolean ownsRealm = false;
        Realm realm = suppliedRealm;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("user");
                ownsRealm = true;
            }
            UserRecord record = new UserRecord();
            // nextUserId gets the same realm, so the id is read from the table being written,
            // within the same transaction.
            record.setId(nextUserId(realm));
            record.setBook(bookId);
            record.setChapter(chapterId);
            record.setVerse(verseNum);
            record.setStatus(status);
            record.setBookmarked(isBookmarked);
            record.setNote(noteText);
            record.setNoteDate(noteDate);
            if (realm != null) {
                realm.copyToRealm(record);
                saved = true;
                verseCache.update(bookId, chapterId, verseNum, status, isBookmarked, noteText != null ? noteText : "", noteDate != null ? noteDate : "");
            } else {
                result = false;
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            return saved;
        } finally {
            if (ownsRealm && realm != null) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
        return result;
    }

    public static List createBookmarksGroup(String key) {
        return new ArrayList<>();
    }

    /**
     * Closes a realm instance if it is still open, first cancelling any transaction left open on
     * it so no uncommitted write remains. Exceptions are recorded instead of thrown, so callers
     * can use it from finally blocks and transaction callbacks.
     */
    public static void closeRealm(Realm realm, String caller) {
        try {
            if (realm != null && !realm.isClosed()) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static List createHighlightsGroup(String key) {
        return new ArrayList<>();
    }

    /**
     * Runs inside a write transaction: sets the bookmark flag on the verse's existing record, or
     * creates a new record that is bookmarked, with status 0 and an empty note, when none exists.
     */
    private void updateUserFlag(int bookId, int chapterId, int verseNum, boolean isBookmarked, Realm realm) {
        UserRecord rec = realm.where(UserRecord.class).equalTo("establishTherefore", bookId).equalTo("yourselveMultitude", chapterId)
                .equalTo("togetherAnswered", verseNum).findFirst();
        if (rec != null) {
            rec.setBookmarked(isBookmarked);
            return;
        }
        saveUserRecord(bookId, chapterId, verseNum, true, 0, "", "", realm);
    }

    /**
     * Posted to the main looper by startUpdate when it is given no listener.
     */
    private void showUpdateToast() {
        storage.showToast(getLibraryContext(), getLibraryContext().getString(StringIds.updateToastMessage), Toast.LENGTH_LONG, Gravity.BOTTOM);
    }

    /**
     * Stores the verse to show next as one '|'-joined string in 'qarmorbeApx': book id, book
     * number, chapter, verse, image id, verse count, book name, verse text and a trailing 1. The
     * verse is the one named by the current 'qarmorbeApx' value when 'wcompasTheophi' is set,
     * otherwise a least-shown verse from pickRandomVerse. Nothing is stored when no verse, book or
     * text is found.
     */
    private void saveLastRead(SharedPreferences preferences, Context context) {
        if (preferences != null) {
            String version = preferences.getString("qapjTops", context.getResources().getString(StringIds.defaultVersionName));
            Realm realm = null;
            try {
                realm = BibleApplication.getRealm(version);
                if (realm == null) {
                    return;
                }
                Verse recentVerse;
                if (!preferences.getString("wcompasTheophi", "").isEmpty()) {
                    // Fields 1 to 3 of the stored string are book number, chapter and verse, in
                    // the order written below; '5|2|3|4|...' loads book 2, chapter 3, verse 4. A
                    // '|' inside the stored verse text only adds later fields and does not move
                    // these.
                    String[] parts = preferences.getString("qarmorbeApx", "").split("\\|");
                    if (parts.length > 1) {
                        recentVerse = loadVerseRecord(context, storage.parseIntOrDefault(parts[1], 1), storage.parseIntOrDefault(parts[2], 1), storage.parseIntOrDefault(parts[3], 1), "", realm);
                        // The flag is cleared once used, so the next call picks a random verse
                        // instead of loading the same one again.
                        preferences.edit().putString("wcompasTheophi", "").apply();
                    } else {
                        recentVerse = pickRandomVerse(context, realm, null, true);
                    }
                } else {
                    recentVerse = pickRandomVerse(context, realm, null, true);
                }
                if (recentVerse == null) {
                    return;
                }
                // getBookInfoById matches the verse's book value against each cached book's number
                // rather than its id key.
                BookInfo bookInfo = getBookInfoById(context, recentVerse.getBook());
                if (bookInfo != null && recentVerse.getText() != null && !recentVerse.getText().isEmpty()) {
                    String verseText = recentVerse.getText();
                    String bookName = bookInfo.getName();
                    int verseNum = recentVerse.getVerse();
                    int chapterNum = recentVerse.getChapter();
                    int bookId = bookInfo.getId();
                    int verseCount = getVerseCount(context, bookInfo.getId());
                    int imageId = ImageUtils.INSTANCE.pickRandomImageId(context);
                    // getVerseCount looks the book up by its id key, unlike the lookup above.
                    preferences.edit()
                            .putString("qarmorbeApx",
                            bookId + "|" + bookInfo.getBookNumber() + "|" + chapterNum + "|" + verseNum + "|" + imageId + "|" + verseCount + "|" + bookName + "|"
                            + verseText + "|1").apply();
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                if (realm != null && !realm.isClosed()) {
                    // This realm is owned here; pickRandomVerse and loadVerseRecord were given it
                    // and leave it open.
                    realm.close();
                }
            }
        }
    }

    /**
     * Runs inside a write transaction: replaces note and date on the verse's existing record, or
     * creates a record with status 0, not bookmarked, holding the note.
     */
    private void saveUserNote(int bookId, int chapterId, int verseNum, String noteText, String noteDate, Realm realm) {
        UserRecord rec = realm.where(UserRecord.class).equalTo("establishTherefore", bookId).equalTo("yourselveMultitude", chapterId)
                .equalTo("togetherAnswered", verseNum).findFirst();
        if (rec != null) {
            rec.setNote(noteText);
            rec.setNoteDate(noteDate);
            return;
        }
        saveUserRecord(bookId, chapterId, verseNum, false, 0, noteText, noteDate, realm);
    }

    /**
     * Runs inside a write transaction and toggles the status: a record at 0 takes the given
     * status, any other value goes back to 0, and a missing record is created with the given
     * status. Two calls with status 3 on a verse at 0 give 3 and then 0; setVerseFlag applies the
     * same rule to verseCache.
     */
    private void saveUserStatus(int bookId, int chapterId, int verseNum, int status, Realm realm) {
        UserRecord rec = realm.where(UserRecord.class).equalTo("establishTherefore", bookId).equalTo("yourselveMultitude", chapterId)
                .equalTo("togetherAnswered", verseNum).findFirst();
        if (rec != null) {
            if (rec.getStatus() == 0) {
                rec.setStatus(status);
                return;
            }
            rec.setStatus(0);
            return;
        }
        saveUserRecord(bookId, chapterId, verseNum, false, status, "", "", realm);
    }

    /**
     * Lazily fetches preferences through AppUtils once the application context exists; before that
     * it returns null, which callers treat as nothing to load.
     */
    private static SharedPreferences loadPreferences() {
        if (prefs == null) {
            Context ctx = getLibraryContext();
            if (ctx != null) {
                prefs = AppUtils.INSTANCE.getPreferences(ctx);
            }
        }
        return prefs;
    }

    /**
     * Collects verses for user records whose 'familiesLittle' value and note are both non-empty,
     * with text from the shared realm when realmKey equals its resource name, otherwise from the
     * 'qapjTops' version. Both realms are opened and closed here. Records are grouped by book and
     * chapter so each chapter's verses come from one query, and each record's state is copied into
     * VerseCache. Result order follows HashMap iteration, not book order.
     */
    public ArrayList<Verse> loadFamilyVerses(Context ctx, String realmKey) {
        ArrayList<Verse> result = new ArrayList<>();
        Context ctx2 = ctx == null ? getLibraryContext() : ctx;
        Realm userRealm = null;
        Realm mainRealm = null;
        try {
            userRealm = BibleApplication.getRealm("user");
            if (ctx2.getResources().getString(StringIds.sharedRealmName).equals(realmKey)) {
                mainRealm = BibleApplication.getRealm(ctx2.getResources().getString(StringIds.sharedRealmName));
            } else if (loadPreferences() != null) {
                mainRealm = BibleApplication.getRealm(loadPreferences().getString("qapjTops", loadDefaultVersion()));
            }
            if (userRealm != null && !userRealm.isClosed() && mainRealm != null && !mainRealm.isClosed()) {
                RealmResults<UserRecord> userRecords = userRealm.where(UserRecord.class).notEqualTo("familiesLittle", "").findAll();
                if (userRecords != null && !userRecords.isEmpty()) {
                    Map<String, List<UserRecord>> groups = new HashMap<>();
                    for (UserRecord rec : userRecords) {
                        if (!rec.getNote().isEmpty()) {
                            // The group key joins book and chapter, for example '2_3' for book 2
                            // chapter 3.
                            groups.computeIfAbsent(rec.getBook() + "_" + rec.getChapter(), BibleRepository::createNotesGroup).add(rec);
                        }
                    }
                    for (Map.Entry<String, List<UserRecord>> entry : groups.entrySet()) {
                        List<UserRecord> groupList = entry.getValue();
                        int bookId = groupList.get(0).getBook();
                        int chapterId = groupList.get(0).getChapter();
                        RealmResults<VerseRecord> verseRecs = mainRealm.where(VerseRecord.class).equalTo("establishTherefore", bookId).equalTo("yourselveMultitude", chapterId)
                                .findAll();
                        Map<Integer, VerseRecord> verseMap = new HashMap<>();
                        for (VerseRecord vr : verseRecs) {
                            verseMap.put(vr.getVerse(), vr);
                        }
                        for (UserRecord rec2 : groupList) {
                            // A user record whose verse is absent from the chosen version is
                            // skipped.
                            VerseRecord vr2 = verseMap.get(rec2.getVerse());
                            if (vr2 != null) {
                                Verse verse = new Verse();
                                verse.setId(vr2.getId());
                                verse.setVerse(vr2.getVerse());
                                verse.setChapter(vr2.getChapter());
                                verse.setBook(vr2.getBook());
                                verse.setText(vr2.getText());
                                verse.setSpannedText(Html.fromHtml(vr2.getText()));
                                VerseCache.INSTANCE.put(bookId, chapterId, rec2.getVerse(), new VerseNote(rec2.getStatus(), rec2.isBookmarked(), rec2.getNote(), rec2.getNoteDate()));
                                result.add(verse);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } finally {
            if (userRealm != null && !userRealm.isClosed()) {
                closeRealm(userRealm, AppUtils.getCallerTag());
            }
            if (mainRealm != null && !mainRealm.isClosed()) {
                closeRealm(mainRealm, AppUtils.getCallerTag());
            }
        }
        return result;
    }

    /**
     * Runs saveLastRead on a new plain thread; the realms it needs are opened and closed on that
     * thread, since a Realm instance is confined to the thread that opened it.
     */
    public void saveLastReadAsync(Context ctx, SharedPreferences prefs2) {
        Context ctxFinal = ctx == null ? getLibraryContext() : ctx;
        new Thread(() -> saveLastRead(prefs2, ctxFinal)).start();
    }

    /**
     * Returns a random verse among the least-shown 'daily' records, loading its text with
     * loadVerseRecord from versionRealm or, when that is null, from the current version. With
     * markShown the chosen record's shown count goes up by one, so records shown fewer times are
     * picked first on later calls. A supplied open daily realm is used and left open; otherwise
     * one is opened and closed here. Returns null on failure.
     */
    public Verse pickRandomVerse(Context context, Realm versionRealm, Realm dailyRealm, boolean markShown) {
        Context ctx = context == null ? getLibraryContext() : context;
        boolean ownsRealm = false;
        Verse verse = null;
        Realm realm = dailyRealm;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm("daily");
                ownsRealm = true;
            }
            if (realm != null) {
                // The ascending sort puts a record with the lowest shown count first, so its count
                // is the minimum.
                DailyRecord leastShown = realm.where(DailyRecord.class).sort("troubledFortress", Sort.ASCENDING).findFirst();
                if (leastShown != null) {
                    int minShown = leastShown.getShownCount();
                    // For shown counts 0, 0 and 1 the two records at 0 are the candidates, and one
                    // of them is picked with equal chance.
                    RealmResults<DailyRecord> candidates = realm.where(DailyRecord.class).equalTo("troubledFortress", minShown).findAll();
                    DailyRecord picked;
                    int pickedId;
                    if (!candidates.isEmpty() && (picked = candidates.get(new Random().nextInt(candidates.size()))) != null) {
                        int bookNum = picked.getBook();
                        int chapterNum = picked.getChapter();
                        int verseNum = picked.getVerse();
                        pickedId = picked.getId();
                        verse = loadVerseRecord(ctx, bookNum, chapterNum, verseNum, "", versionRealm);
                    } else {
                        pickedId = 0;
                    }
                    // The record is found again by 'containiCompassi' equal to the picked id, and
                    // the increment runs in its own transaction, which is cancelled before the
                    // error is rethrown to the outer catch.
                    if (verse != null && markShown) {
                        DailyRecord shown = realm.where(DailyRecord.class).equalTo("containiCompassi", pickedId).findFirst();
                        if (shown != null) {
                            realm.beginTransaction();
                            try {
                                shown.setShownCount(shown.getShownCount() + 1);
                                realm.commitTransaction();
                            } catch (Exception exception) {
                                realm.cancelTransaction();
                                throw exception;
                            }
                        }
                    }
                }
            }
            // Retry with the already opened daily realm until a verse is found, at most 10 times in a row.
            if (verse == null) {
                BibleApplication.dailyVerseRetries++;
                if (BibleApplication.dailyVerseRetries < 10) {
                    // The recursive call gets the realm already open here, so it does not own or
                    // close it. The retry counter is a global on BibleApplication and is reset only by a
                    // success. Ten failures in a row leave it at 10 or more, and later calls then
                    // stop retrying until some call finds a verse.
                    verse = pickRandomVerse(ctx, versionRealm, realm, markShown);
                }
            } else {
                BibleApplication.dailyVerseRetries = 0;
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            if (ownsRealm && realm != null) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
        return verse;
    }

    /**
     * Builds the display verses of one chapter: the whole chapter when queryDesc is
     * 'BelongAnswere', otherwise only the matches from searchVerses. Each verse gets spanned HTML
     * text, user state, extras text and the ExtrasEntry text as its cross-reference. Each of the
     * three realms is used if supplied and open, else opened here and closed in finally. Returns
     * an empty list when there is no source verse and null on any exception, so callers must
     * handle null.
     */
    public ArrayList<Verse> getVersesWithDetails(Context context, int bookNum, int chapterNum, String queryDesc, Realm mainRealm, Realm extrasRealm, Realm userRealm) {
        Context ctx = context == null ? getLibraryContext() : context;
        boolean needCloseExtras = false;
        boolean needCloseUser = false;
        boolean needCloseMain = false;
        try {
            if (extrasRealm == null || extrasRealm.isClosed()) {
                extrasRealm = BibleApplication.getRealm("extras");
                needCloseExtras = true;
            }
            if (userRealm == null || userRealm.isClosed()) {
                userRealm = BibleApplication.getRealm("user");
                needCloseUser = true;
            }
            SharedPreferences preferences;
            // The main realm is only used on the whole-chapter path; searchVerses opens its own.
            if ((mainRealm == null || mainRealm.isClosed()) && (preferences = loadPreferences()) != null) {
                mainRealm = BibleApplication.getRealm(preferences.getString("qapjTops", loadDefaultVersion()));
                needCloseMain = true;
            }
            ArrayList<Verse> source;
            if (queryDesc != null && queryDesc.equals("BelongAnswere")) {
                source = loadVersesForChapter(ctx, bookNum, chapterNum, ".verses", mainRealm);
            } else {
                source = searchVerses(ctx, bookNum, chapterNum, queryDesc);
            }
            if (source.isEmpty()) {
                return new ArrayList<>();
            }
            ArrayList<Verse> list = new ArrayList<>();
            System.currentTimeMillis();
            Map<Integer, VerseNote> userMap;
            if (userRealm != null && !userRealm.isClosed()) {
                userMap = loadUserVerseStates(bookNum, chapterNum, userRealm);
            } else {
                userMap = new HashMap<>();
            }
            System.currentTimeMillis();
            Map<Integer, String> extrasMap = extrasRealm != null && !extrasRealm.isClosed() ? loadExtras(bookNum, chapterNum, extrasRealm) : new HashMap<>();
            System.currentTimeMillis();
            Map<Integer, String> secondaryMap = extrasRealm != null && !extrasRealm.isClosed() ? loadExtrasMap(bookNum, chapterNum, extrasRealm) : new HashMap<>();
            for (int i = 0; i < source.size(); i++) {
                Verse verse = new Verse();
                Verse src = source.get(i);
                verse.setBook(bookNum);
                verse.setChapter(chapterNum);
                int verseNum = src.getVerse();
                verse.setVerse(verseNum);
                verse.setText(src.getText());
                verse.setSpannedText(Html.fromHtml(src.getText()));
                VerseNote note;
                // verseCache takes precedence over the realm map because the setters write it
                // before their asynchronous transaction commits, so a change not yet stored still
                // shows.
                if (verseCache.contains(bookNum, chapterNum, verseNum)) {
                    note = verseCache.get(bookNum, chapterNum, verseNum);
                } else {
                    note = userMap.get(verseNum);
                    if (note != null) {
                        verseCache.put(bookNum, chapterNum, verseNum, note);
                    }
                }
                if (note != null) {
                    verse.setStatus(note.getBg());
                    verse.setBookmarked(note.isFav());
                    verse.setNote(note.getNote());
                    verse.setNoteDate(note.getFavedOn());
                }
                String notes = extrasMap.get(verseNum);
                if (notes != null) {
                    verse.setExtraText(notes);
                    // Links are wrapped in bold before parsing, so '<a href=x>y</a>' becomes
                    // '<b><a href=x>y</a></b>'; the plain extra text keeps the original markup.
                    verse.setSpannedExtra(Html.fromHtml(notes.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")));
                }
                String secondary = secondaryMap.get(verseNum);
                if (secondary != null) {
                    verse.setCrossReference(secondary);
                }
                list.add(verse);
            }
            return list;
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        } finally {
            if (needCloseUser && userRealm != null && !userRealm.isClosed()) {
                closeRealm(userRealm, AppUtils.getCallerTag());
            }
            if (needCloseExtras && extrasRealm != null && !extrasRealm.isClosed()) {
                closeRealm(extrasRealm, AppUtils.getCallerTag());
            }
            if (needCloseMain && mainRealm != null && !mainRealm.isClosed()) {
                closeRealm(mainRealm, AppUtils.getCallerTag());
            }
        }
    }

    /**
     * Same flow as loadFamilyVerses, for user records whose 'thereforBullocks' field is true, with
     * every such record kept; result order again follows HashMap iteration.
     */
    public ArrayList<Verse> loadBookmarkedVerses(Context ctx, String realmKey) {
        ArrayList<Verse> result = new ArrayList<>();
        Context ctx2 = ctx == null ? getLibraryContext() : ctx;
        Realm userRealm = null;
        Realm mainRealm = null;
        try {
            userRealm = BibleApplication.getRealm("user");
            if (ctx2.getResources().getString(StringIds.sharedRealmName).equals(realmKey)) {
                mainRealm = BibleApplication.getRealm(ctx2.getResources().getString(StringIds.sharedRealmName));
            } else if (loadPreferences() != null) {
                mainRealm = BibleApplication.getRealm(loadPreferences().getString("qapjTops", loadDefaultVersion()));
            }
            if (userRealm != null && !userRealm.isClosed() && mainRealm != null && !mainRealm.isClosed()) {
                RealmResults<UserRecord> userRecords = userRealm.where(UserRecord.class).equalTo("thereforBullocks", Boolean.TRUE).findAll();
                if (userRecords != null && !userRecords.isEmpty()) {
                    Map<String, List<UserRecord>> groups = new HashMap<>();
                    for (UserRecord rec : userRecords) {
                        groups.computeIfAbsent(rec.getBook() + "_" + rec.getChapter(), BibleRepository::createBookmarksGroup).add(rec);
                    }
                    for (Map.Entry<String, List<UserRecord>> entry : groups.entrySet()) {
                        List<UserRecord> groupList = entry.getValue();
                        int bookId = groupList.get(0).getBook();
                        int chapterId = groupList.get(0).getChapter();
                        RealmResults<VerseRecord> verseRecs = mainRealm.where(VerseRecord.class).equalTo("establishTherefore", bookId).equalTo("yourselveMultitude", chapterId)
                                .findAll();
                        Map<Integer, VerseRecord> verseMap = new HashMap<>();
                        for (VerseRecord vr : verseRecs) {
                            verseMap.put(vr.getVerse(), vr);
                        }
                        for (UserRecord rec2 : groupList) {
                            VerseRecord vr2 = verseMap.get(rec2.getVerse());
                            if (vr2 != null) {
                                Verse verse = new Verse();
                                verse.setId(vr2.getId());
                                verse.setVerse(vr2.getVerse());
                                verse.setChapter(vr2.getChapter());
                                verse.setBook(vr2.getBook());
                                verse.setText(vr2.getText());
                                verse.setSpannedText(Html.fromHtml(vr2.getText()));
                                VerseCache.INSTANCE.put(bookId, chapterId, rec2.getVerse(), new VerseNote(rec2.getStatus(), rec2.isBookmarked(), rec2.getNote(), rec2.getNoteDate()));
                                result.add(verse);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } finally {
            if (userRealm != null && !userRealm.isClosed()) {
                closeRealm(userRealm, AppUtils.getCallerTag());
            }
            if (mainRealm != null && !mainRealm.isClosed()) {
                closeRealm(mainRealm, AppUtils.getCallerTag());
            }
        }
        return result;
    }

    /**
     * Sets a verse's note in verseCache at once, keeping its status and bookmark or using 0 and
     * false when uncached, then stores it through saveUserNote in an asynchronous transaction. A
     * null or empty date becomes the current time as 'yyyy-MM-dd HH:mm:ss'. The 'user' realm
     * opened here is closed in the success or error callback, because executeTransactionAsync
     * returns before the write finishes.
     */
    public void saveVerseNote(int bookNum, int chapterId, int verseNum, String noteText, String noteDateStr) {
        String fixedDate = noteDateStr == null || noteDateStr.isEmpty()
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) : noteDateStr;
        Realm realm = null;
        try {
            VerseNote existing = verseCache.get(bookNum, chapterId, verseNum);
            if (existing != null) {
                verseCache.update(bookNum, chapterId, verseNum, existing.getBg(), existing.isFav(), noteText, fixedDate);
            } else {
                verseCache.update(bookNum, chapterId, verseNum, 0, false, noteText, fixedDate);
            }
            realm = BibleApplication.getRealm("user");
            if (realm != null) {
                Realm realmFinal = realm;
                realm.executeTransactionAsync(transactionRealm -> saveUserNote(bookNum, chapterId, verseNum, noteText, fixedDate, transactionRealm),
                        () -> closeRealm(realmFinal, AppUtils.getCallerTag()), error -> {
                            FirebaseCrashlytics.getInstance().recordException(error);
                            closeRealm(realmFinal, AppUtils.getCallerTag());
                        });
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
    }

    /**
     * Lists every verse of one chapter in the order findAll returns, or shuffled when
     * BibleApplication.shuffleRequested is set and shuffleSuppressed is not. When realmRequest
     * equals the shared realm's resource name, that realm is opened and closed here even if one
     * was supplied; otherwise a supplied open realm is used and left open. Returns an empty list
     * when preferences are unavailable.
     */
    public ArrayList<Verse> loadVersesForChapter(Context context, int bookNum, int chapterNum, String realmRequest, Realm realm) {
        ArrayList<Verse> list = new ArrayList<>();
        SharedPreferences prefs2 = loadPreferences();
        if (prefs2 != null) {
            if (context == null) {
                context = getLibraryContext();
            }
            boolean ownsRealm = false;
            try {
                if (context.getResources().getString(StringIds.sharedRealmName).equals(realmRequest)) {
                    realm = BibleApplication.getRealm(context.getResources().getString(StringIds.sharedRealmName));
                    ownsRealm = true;
                } else if (realm == null || realm.isClosed()) {
                    realm = BibleApplication.getRealm(prefs2.getString("qapjTops", loadDefaultVersion()));
                    ownsRealm = true;
                }
                if (realm != null) {
                    for (VerseRecord rec : realm.where(VerseRecord.class).equalTo("establishTherefore", bookNum)
                            .equalTo("yourselveMultitude", chapterNum).findAll()) {
                        Verse verse = new Verse();
                        verse.setVerse(rec.getVerse());
                        verse.setChapter(rec.getChapter());
                        verse.setBook(rec.getBook());
                        verse.setText(rec.getText());
                        list.add(verse);
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                if (ownsRealm && realm != null) {
                    closeRealm(realm, AppUtils.getCallerTag());
                }
            }
            if (BibleApplication.shuffleRequested && !BibleApplication.shuffleSuppressed) {
                Collections.shuffle(list);
            }
        }
        return list;
    }

    /**
     * Empties a verse's note and date: in verseCache only when the verse is cached, and in the
     * 'user' realm only when a record exists, so no record is created. The realm is closed from
     * the transaction callbacks, as in saveVerseNote.
     */
    public void clearVerseNote(int bookNum, int chapterId, int verseNum) {
        Realm realm = null;
        try {
            VerseNote existing = verseCache.get(bookNum, chapterId, verseNum);
            if (existing != null) {
                verseCache.update(bookNum, chapterId, verseNum, existing.getBg(), existing.isFav(), "", "");
            }
            realm = BibleApplication.getRealm("user");
            if (realm != null) {
                Realm realmFinal = realm;
                realm.executeTransactionAsync(transactionRealm -> {
                    UserRecord rec = transactionRealm.where(UserRecord.class).equalTo("establishTherefore", bookNum).equalTo("yourselveMultitude", chapterId)
                            .equalTo("togetherAnswered", verseNum).findFirst();
                    if (rec != null) {
                        rec.setNote("");
                        rec.setNoteDate("");
                    }
                }, () -> closeRealm(realmFinal, AppUtils.getCallerTag()), error -> {
                    FirebaseCrashlytics.getInstance().recordException(error);
                    closeRealm(realmFinal, AppUtils.getCallerTag());
                });
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
    }

    /**
     * Returns the chapter-level extras text, the ExtrasRecord whose 'togetherAnswered' value is 0,
     * the field other queries compare with a verse number. Null when extras are inactive or
     * disabled, when no such record exists, or on error.
     */
    public String getExtraText(int bookId, int chapterId, Realm realm) {
        String text = null;
        if (BibleApplication.extrasActive && BibleApplication.extrasEnabled) {
            boolean needClosed = false;
            try {
                if (realm == null || realm.isClosed()) {
                    realm = BibleApplication.getRealm("extras");
                    needClosed = true;
                }
                if (realm != null && !realm.isClosed()) {
                    ExtrasRecord rec = realm.where(ExtrasRecord.class).equalTo("establishTherefore", bookId).equalTo("yourselveMultitude", chapterId)
                            .equalTo("togetherAnswered", 0).findFirst();
                    if (rec != null) {
                        text = rec.getText();
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                if (needClosed && realm != null) {
                    closeRealm(realm, AppUtils.getCallerTag());
                }
            }
            return text;
        }
        return null;
    }

    /**
     * True when any 'user' record has a non-empty 'familiesLittle' value; the realm is opened and
     * closed here and an error gives false.
     */
    public boolean hasFamilyVerses() {
        boolean hasFamily = false;
        Realm realm = null;
        try {
            realm = BibleApplication.getRealm("user");
            if (realm != null && !realm.isClosed()) {
                if (realm.where(UserRecord.class).notEqualTo("familiesLittle", "").count() > 0L) {
                    hasFamily = true;
                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } finally {
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
        return hasFamily;
    }

    /**
     * Applies the status toggle of saveUserStatus to verseCache right away, then the same change
     * to the 'user' realm asynchronously. An uncached verse is cached with the given status, not
     * bookmarked and with an empty note, matching the record saveUserStatus creates when none
     * exists.
     */
    public void setVerseFlag(int bookId, int chapterId, int verseNum, int status) {
        Realm realm = null;
        try {
            VerseNote existing = verseCache.get(bookId, chapterId, verseNum);
            if (existing != null) {
                int newStatus = existing.getBg() == 0 ? status : 0;
                verseCache.update(bookId, chapterId, verseNum, newStatus, existing.isFav(), existing.getNote(), existing.getFavedOn());
            } else {
                verseCache.update(bookId, chapterId, verseNum, status, false, "", "");
            }
            realm = BibleApplication.getRealm("user");
            if (realm == null) {
                return;
            }
            Realm realmFinal = realm;
            realm.executeTransactionAsync(transactionRealm -> saveUserStatus(bookId, chapterId, verseNum, status, transactionRealm),
                    () -> closeRealm(realmFinal, AppUtils.getCallerTag()), error -> {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        closeRealm(realmFinal, AppUtils.getCallerTag());
                    });
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
    }

    /**
     * Looks up one verse's ExtrasEntry text in the 'extras' realm; unlike getExtraText it checks
     * only extrasActive, not extrasEnabled.
     */
    public String getSecondaryExtra(int bookId, int chapterId, int verseNum) {
        if (BibleApplication.extrasActive) {
            String text = null;
            Realm realm = null;
            try {
                realm = BibleApplication.getRealm("extras");
                if (realm != null && !realm.isClosed()) {
                    ExtrasEntry rec = realm.where(ExtrasEntry.class).equalTo("establishTherefore", bookId)
                            .equalTo("yourselveMultitude", chapterId).equalTo("togetherAnswered", verseNum).findFirst();
                    if (rec != null) {
                        text = rec.getText();
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                return null;
            } finally {
                if (realm != null && !realm.isClosed()) {
                    closeRealm(realm, AppUtils.getCallerTag());
                }
            }
            return text;
        }
        return null;
    }

    /**
     * Returns 0 when no book with that id is found for the version.
     */
    public int getVerseCount(Context ctx, int bookId) {
        return getVerseCountIn(ctx, bookId, null);
    }

    public int getVerseCountIn(Context ctx, int bookId, String version2) {
        BookInfo book = getBookInfoFor(ctx, bookId, version2);
        if (book != null) {
            return book.getVerseCount();
        }
        return 0;
    }

    /**
     * Flips the cached bookmark, or sets it to true for an uncached verse, and hands the resulting
     * value to updateUserFlag in an asynchronous transaction whose callbacks close the realm.
     */
    public void toggleVerseBookmark(int bookId, int chapterId, int verseNum) {
        Realm realm = null;
        try {
            boolean newBookmarked;
            VerseNote existing = verseCache.get(bookId, chapterId, verseNum);
            if (existing != null) {
                newBookmarked = !existing.isFav();
                verseCache.update(bookId, chapterId, verseNum, existing.getBg(), newBookmarked, existing.getNote(), existing.getFavedOn());
            } else {
                verseCache.update(bookId, chapterId, verseNum, 0, true, "", "");
                newBookmarked = true;
            }
            realm = BibleApplication.getRealm("user");
            if (realm == null) {
                return;
            }
            Realm realmFinal = realm;
            boolean bookmarkedFinal = newBookmarked;
            realm.executeTransactionAsync(transactionRealm -> updateUserFlag(bookId, chapterId, verseNum, bookmarkedFinal, transactionRealm),
                    () -> closeRealm(realmFinal, AppUtils.getCallerTag()), error -> {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        closeRealm(realmFinal, AppUtils.getCallerTag());
                    });
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
    }

    public BookInfo getBookInfo(Context context, int bookNum) {
        return getBookInfoFor(context, bookNum, null);
    }

    /**
     * Returns the book whose id equals bookNum, for the given version or the 'qapjTops' one. On a
     * cache miss it calls loadBookList to fill the cache and looks again; loadBookList only
     * reloads an empty cache, so an id absent from a filled cache gives null.
     */
    public BookInfo getBookInfoFor(Context context, int bookNum, String version) {
        if (context == null) {
            context = getLibraryContext();
        }
        if (version == null || version.isEmpty()) {
            SharedPreferences p = storage.getPreferences(context);
            if (p != null) {
                version = p.getString("qapjTops", context.getString(StringIds.defaultVersionName));
            }
        }
        String key = version != null ? version.toLowerCase() : null;
        if (key != null) {
            Map<Integer, BookInfo> bM = this.bookCache.get(key);
            if (bM != null && bM.containsKey(bookNum)) {
                return bM.get(bookNum);
            }
            loadBookList(context, "yyowtxXuw", version);
            Map<Integer, BookInfo> loaded = this.bookCache.get(key);
            if (loaded != null) {
                return loaded.get(bookNum);
            }
        }
        return null;
    }

    /**
     * Starts UpdateTask unless another startUpdate holds the lock, the database is already ready
     * or an update is running. The lock only covers this check and the setting of updateRunning;
     * handleResult clears updateRunning when the task ends. A null listener gets a toast instead,
     * posted to the main looper because a Toast needs a looper thread.
     */
    public void startUpdate(ProgressCallbacks listener) {
        if (!updateLock.tryLock()) {
            return;
        }
        try {
            if (BibleApplication.databaseReady || BibleApplication.updateRunning) {
                return;
            }
            pendingListener = listener;
            BibleApplication.updateRunning = true;
            if (listener == null) {
                new Handler(Looper.getMainLooper()).post(() -> showUpdateToast());
            }
            new UpdateTask(this).start2();
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            // If starting fails, both flags are reset so a later call can try again.
            BibleApplication.updateRunning = false;
            BibleApplication.databaseReady = false;
        } finally {
            updateLock.unlock();
        }
    }

    /**
     * Maps verse number to ExtrasEntry text from the 'extrasSecundaria' realm when
     * BibleApplication.secondaryEnabled is set; the realm is opened and closed here.
     */
    public Map<Integer, String> loadSecondaryExtras(int bookId, int chapterId) {
        Map<Integer, String> extrasMap = new HashMap<>();
        if (BibleApplication.secondaryEnabled) {
            Realm realm = null;
            try {
                realm = BibleApplication.getRealm("extrasSecundaria");
                if (realm != null && !realm.isClosed()) {
                    for (ExtrasEntry rec : realm.where(ExtrasEntry.class).equalTo("establishTherefore", bookId)
                            .equalTo("yourselveMultitude", chapterId).findAll()) {
                        extrasMap.put(rec.getVerse(), rec.getText());
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                if (realm != null && !realm.isClosed()) {
                    closeRealm(realm, AppUtils.getCallerTag());
                }
            }
        }
        return extrasMap;
    }

    public BookInfo getBookInfoById(Context context, int bookId) {
        return findBookInfo(context, bookId, null);
    }

    /**
     * Unlike getBookInfoFor, this scans the version's books for one whose book number equals
     * bookId, so it finds books by number rather than by the id key. An empty or missing cache
     * entry is filled first through loadBookList.
     */
    public BookInfo findBookInfo(Context ctx, int bookId, String version2) {
        String key = null;
        if (version2 == null || version2.isEmpty()) {
            SharedPreferences p = storage.getPreferences(ctx);
            if (p != null) {
                version2 = p.getString("qapjTops", ctx.getString(StringIds.defaultVersionName));
            }
        }
        if (version2 != null) {
            key = version2.toLowerCase();
        }
        if (key != null) {
            Map<Integer, BookInfo> bM = this.bookCache.get(key);
            if (bM == null || bM.isEmpty()) {
                loadBookList(ctx, "yyowtxXuw", version2);
                bM = this.bookCache.get(key);
            }
            if (bM != null) {
                for (BookInfo book : bM.values()) {
                    if (book.getBookNumber() == bookId) {
                        return book;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps verse number to ExtrasEntry text for one chapter from the 'extras' realm, gated only by
     * extrasActive; getVersesWithDetails stores these values as each verse's cross-reference.
     */
    public Map<Integer, String> loadExtrasMap(int bookId, int chapterId, Realm realm) {
        Map<Integer, String> extrasMap = new HashMap<>();
        if (BibleApplication.extrasActive) {
            boolean needClosed = false;
            try {
                if (realm == null || realm.isClosed()) {
                    realm = BibleApplication.getRealm("extras");
                    needClosed = true;
                }
                if (realm != null && !realm.isClosed()) {
                    for (ExtrasEntry rec : realm.where(ExtrasEntry.class).equalTo("establishTherefore", bookId)
                            .equalTo("yourselveMultitude", chapterId).findAll()) {
                        extrasMap.put(rec.getVerse(), rec.getText());
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                if (needClosed && realm != null && !realm.isClosed()) {
                    closeRealm(realm, AppUtils.getCallerTag());
                }
            }
        }
        return extrasMap;
    }

    public ArrayList<BookInfo> getBookList(Context context, String bookType) {
        return loadBookList(context, bookType, null);
    }

    /**
     * Returns the version's books filtered by bookType, in resource order or shuffled when
     * shuffleRequested is set and shuffleSuppressed is not. synchronized keeps two threads from
     * filling the same LinkedHashMap at once, which is not thread-safe; loadVersionFromXml runs
     * under the same lock when called from here.
     */
    public synchronized ArrayList<BookInfo> loadBookList(Context context, String bookType, String version) {
        if (context == null) {
            context = getLibraryContext();
        }
        if (version == null || version.isEmpty()) {
            SharedPreferences p = storage.getPreferences(context);
            if (p != null) {
                version = p.getString("qapjTops", context.getString(StringIds.defaultVersionName));
            }
        }
        String key = version != null ? version.toLowerCase() : null;
        if (key != null) {
            Map<Integer, BookInfo> bM = this.bookCache.get(key);
            if (bM == null) {
                bM = new LinkedHashMap<>();
                this.bookCache.put(key, bM);
            }
            // The arrays are looked up by name with the version suffix, and getIdentifier returns
            // 0 for a missing one; for version 'ABC' they are 'hapostMediato_abc',
            // 'gspeakesGrace_abc', 'istubblPsalms_abc' and 'kgpqtYfbpg_abc'.
            if (bM.isEmpty()) {
                String suffix = "_" + key;
                int resBooks = context.getResources().getIdentifier("hapostMediato" + suffix, "array", context.getPackageName());
                int resChapters = context.getResources().getIdentifier("gspeakesGrace" + suffix, "array", context.getPackageName());
                int resNames = context.getResources().getIdentifier("istubblPsalms" + suffix, "array", context.getPackageName());
                int resVerses = context.getResources().getIdentifier("kgpqtYfbpg" + suffix, "array", context.getPackageName());
                // Only the first array is checked; without it the books are read from the XML file
                // instead.
                if (resBooks == 0) {
                    return loadVersionFromXml(context, bookType, version);
                }
                int[] bookIds = context.getResources().getIntArray(resBooks);
                int[] chapters = context.getResources().getIntArray(resChapters);
                String[] names = context.getResources().getStringArray(resNames);
                int[] verses = context.getResources().getIntArray(resVerses);
                // The arrays are joined by position and names.length sets the count, as in the XML
                // loader.
                for (int i = 0; i < names.length; i++) {
                    BookInfo book = new BookInfo();
                    book.setId(bookIds[i]);
                    book.setBookNumber(chapters[i]);
                    book.setName(names[i]);
                    book.setVerseCount(verses[i]);
                    bM.put(bookIds[i], book);
                }
            }
            int minBookId = storage.parseIntOrDefault(context.getString(StringIds.scanLimitText), 39);
            ArrayList<BookInfo> result = new ArrayList<>();
            for (BookInfo book2 : bM.values()) {
                // Each book type keeps only the books on its side of the limit.
                switch (bookType) {
                    case "scheerWrought":
                        if (book2.getId() > minBookId) {
                            continue;
                        }
                        break;
                    case "yyowtxXuw":
                        break;
                    case "qfolloGoodly":
                        if (book2.getId() <= minBookId) {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }
                result.add(book2);
            }
            if (BibleApplication.shuffleRequested && !BibleApplication.shuffleSuppressed) {
                Collections.shuffle(result);
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Same flow as loadFamilyVerses, for user records whose 'joshuaHabitatio' value is above 0;
     * result order follows HashMap iteration.
     */
    public ArrayList<Verse> loadRecentVerses(Context ctx, String realmKey) {
        ArrayList<Verse> result = new ArrayList<>();
        Context ctx2 = ctx == null ? getLibraryContext() : ctx;
        Realm userRealm = null;
        Realm mainRealm = null;
        try {
            userRealm = BibleApplication.getRealm("user");
            if (ctx2.getResources().getString(StringIds.sharedRealmName).equals(realmKey)) {
                mainRealm = BibleApplication.getRealm(ctx2.getResources().getString(StringIds.sharedRealmName));
            } else if (loadPreferences() != null) {
                mainRealm = BibleApplication.getRealm(loadPreferences().getString("qapjTops", loadDefaultVersion()));
            }
            if (userRealm != null && !userRealm.isClosed() && mainRealm != null && !mainRealm.isClosed()) {
                RealmResults<UserRecord> userRecords = userRealm.where(UserRecord.class).greaterThan("joshuaHabitatio", 0).findAll();
                if (userRecords != null && !userRecords.isEmpty()) {
                    Map<String, List<UserRecord>> groups = new HashMap<>();
                    for (UserRecord rec : userRecords) {
                        groups.computeIfAbsent(rec.getBook() + "_" + rec.getChapter(), BibleRepository::createHighlightsGroup).add(rec);
                    }
                    for (Map.Entry<String, List<UserRecord>> entry : groups.entrySet()) {
                        List<UserRecord> groupList = entry.getValue();
                        int bookId = groupList.get(0).getBook();
                        int chapterId = groupList.get(0).getChapter();
                        RealmResults<VerseRecord> verseRecs = mainRealm.where(VerseRecord.class).equalTo("establishTherefore", bookId).equalTo("yourselveMultitude", chapterId)
                                .findAll();
                        Map<Integer, VerseRecord> verseMap = new HashMap<>();
                        for (VerseRecord vr : verseRecs) {
                            verseMap.put(vr.getVerse(), vr);
                        }
                        for (UserRecord rec2 : groupList) {
                            VerseRecord vr2 = verseMap.get(rec2.getVerse());
                            if (vr2 != null) {
                                Verse verse = new Verse();
                                verse.setId(vr2.getId());
                                verse.setVerse(vr2.getVerse());
                                verse.setChapter(vr2.getChapter());
                                verse.setBook(vr2.getBook());
                                verse.setText(vr2.getText());
                                verse.setSpannedText(Html.fromHtml(vr2.getText()));
                                VerseCache.INSTANCE.put(bookId, chapterId, rec2.getVerse(), new VerseNote(rec2.getStatus(), rec2.isBookmarked(), rec2.getNote(), rec2.getNoteDate()));
                                result.add(verse);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } finally {
            if (userRealm != null && !userRealm.isClosed()) {
                closeRealm(userRealm, AppUtils.getCallerTag());
            }
            if (mainRealm != null && !mainRealm.isClosed()) {
                closeRealm(mainRealm, AppUtils.getCallerTag());
            }
        }
        return result;
    }

    /**
     * Returns a verse's user state from VerseCache, or from the 'user' realm on a cache miss,
     * caching what it finds. A verse with no record returns null and nothing is cached, so each
     * later call queries the realm again.
     */
    public VerseNote loadUserRecord(int bookId, int chapterId, int verseNum) {
        VerseCache cache = VerseCache.INSTANCE;
        if (cache.contains(bookId, chapterId, verseNum)) {
            return cache.get(bookId, chapterId, verseNum);
        }
        Realm realm = null;
        try {
            realm = BibleApplication.getRealm("user");
            if (realm == null || realm.isClosed()) {
                return null;
            }
            UserRecord rec = realm.where(UserRecord.class).equalTo("establishTherefore", bookId)
                    .equalTo("yourselveMultitude", chapterId).equalTo("togetherAnswered", verseNum).findFirst();
            if (rec == null) {
                return null;
            }
            VerseNote noteRec = new VerseNote(rec.getStatus(), rec.isBookmarked(), rec.getNote(), rec.getNoteDate());
            cache.put(bookId, chapterId, verseNum, noteRec);
            return noteRec;
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        } finally {
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
    }

    /**
     * Loads one verse from the shared realm when realmRequest names it, else from the supplied
     * open realm or, without one, the 'qapjTops' version. A realm opened here is closed in
     * finally; a supplied one is left open. Returns null when preferences, realm or record are
     * missing, or on error.
     */
    public Verse loadVerseRecord(Context context, int bookNum, int chapterNum, int verseNum, String realmRequest, Realm realm) {
        SharedPreferences preferences = loadPreferences();
        if (preferences == null) {
            return null;
        }
        if (context == null) {
            context = getLibraryContext();
        }
        boolean ownsRealm = false;
        try {
            if (context.getResources().getString(StringIds.sharedRealmName).equals(realmRequest)) {
                realm = BibleApplication.getRealm(context.getResources().getString(StringIds.sharedRealmName));
                ownsRealm = true;
            } else if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealm(preferences.getString("qapjTops", loadDefaultVersion()));
                ownsRealm = true;
            }
            if (realm == null) {
                return null;
            }
            VerseRecord rec = realm.where(VerseRecord.class).equalTo("establishTherefore", bookNum).equalTo("yourselveMultitude", chapterNum)
                    .equalTo("togetherAnswered", verseNum).findFirst();
            if (rec == null) {
                return null;
            }
            Verse verse = new Verse();
            verse.setBook(rec.getBook());
            verse.setChapter(rec.getChapter());
            verse.setVerse(rec.getVerse());
            verse.setText(rec.getText());
            return verse;
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        } finally {
            if (ownsRealm && realm != null) {
                closeRealm(realm, AppUtils.getCallerTag());
            }
        }
    }

    /**
     * Background task that opens the encrypted realms and publishes their configurations and
     * availability flags to BibleApplication. The repository is held only weakly.
     */
    private static class UpdateTask extends BackgroundWorker {
        /**
         * Checked in both phases; once it is cleared the task returns a cancelled result or skips
         * publishing.
         */
        private final WeakReference<BibleRepository> repoRef;

        UpdateTask(BibleRepository repository) {
            super(10);
            this.repoRef = new WeakReference<>(repository);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Adapts BackgroundWorker's untyped hooks to the typed methods below; the cast expects
            // the object doInBackground returned.
            handleResult((UpdateResult) obj);
        }

        @Override
        protected Object doInBackground(Object obj) {
            return loadInBackground((Void) obj);
        }

        /**
         * Publishes the result: a cancelled result marks the database not ready; otherwise
         * non-null configurations replace those on BibleApplication, the availability flags are
         * copied and the database is marked ready. It then stores the book total, the chosen
         * version and the audio tag, restarts the process when noDatabase is set, and notifies the
         * listener on the main thread. When the repository is gone or the result is null, it only
         * cancels.
         */
        protected void handleResult(UpdateResult result) {
            if (this.repoRef.get() != null && result != null) {
                boolean applied = false;
                try {
                    if (result.cancelled) {
                        BibleApplication.databaseReady = false;
                    } else {
                        // A null configuration keeps the one already on BibleApplication, so a
                        // realm not opened this time does not erase an earlier one.
                        if (result.versionRealm != null) {
                            BibleApplication.defaultRealm = result.versionRealm;
                        }
                        if (result.mainRealm != null) {
                            BibleApplication.resourceRealm = result.mainRealm;
                        }
                        if (result.extrasRealm != null) {
                            BibleApplication.extrasRealm = result.extrasRealm;
                        }
                        BibleApplication.sharedDbAvailable = result.hasMainDb;
                        BibleApplication.extrasActive = result.hasExtrasDb;
                        BibleApplication.extrasEnabled = result.hasExtrasSetting;
                        BibleApplication.hasCommentary = result.hasExtrasDb;
                        BibleApplication.commentaryEnabled = result.hasExtrasSetting;
                        BibleApplication.hasReferences = result.hasMainDb;
                        applied = true;
                    }
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    BibleApplication.databaseReady = false;
                } catch (Throwable th) {
                    BibleApplication.updateRunning = false;
                    if (BibleRepository.getPendingListener() != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            BibleRepository.getPendingListener().onUpdateFinished();
                            BibleRepository.setPendingListener(null);
                        });
                    }
                    cancel();
                    throw th;
                }
                BibleApplication.updateRunning = false;
                if (applied) {
                    BibleApplication.databaseReady = true;
                    SharedPreferences prefs = BibleRepository.getPrefs();
                    if (prefs != null) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("bookTotal", result.bookTotal);
                        edit.putBoolean("isUpgraded", true);
                        // The version is written only when none is stored yet, so a stored version
                        // is not replaced.
                        if (result.version != null && prefs.getString("qapjTops", "").isEmpty()) {
                            edit.putString("qapjTops", result.version);
                        }
                        edit.putBoolean("qaionvDungeon", true);
                        edit.apply();
                    }
                    if (result.audioLang != null) {
                        SharedPreferences audioPrefs = PreferenceManager.getDefaultSharedPreferences(BibleRepository.getContext());
                        if (audioPrefs != null) {
                            SharedPreferences.Editor edit2 = audioPrefs.edit();
                            edit2.putString("pref_audio_lang", result.audioLang.trim());
                            edit2.putString("pref_audio_voices", result.audioLang.trim());
                            edit2.apply();
                        }
                    }
                    // noDatabase is set when the current version does not start with the default
                    // version's name or the database was already ready; the process is then
                    // restarted through ProcessPhoenix.
                    if (result.noDatabase) {
                        ProcessPhoenix.triggerRebirth(BibleRepository.getContext().getApplicationContext());
                    }
                }
                if (BibleRepository.getPendingListener() != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        BibleRepository.getPendingListener().onUpdateFinished();
                        BibleRepository.setPendingListener(null);
                    });
                }
                cancel();
                return;
            }
            cancel();
        }

        /**
         * Runs on the worker thread: prepares the database files, builds the realm key, opens the
         * shared realm when its file exists and, when 'qapjTops' is empty, picks a version and
         * audio tag from the installed header files. The extras realm named by the 'extras'
         * preference, or by the version, is opened when its file exists. Any exception marks the
         * result cancelled.
         */
        protected UpdateResult loadInBackground(Void unused) {
            // Runs before the weak-reference check and receives the pending listener.
            DbRestorer.INSTANCE.prepareDatabase(BibleRepository.getPendingListener());
            UpdateResult result = new UpdateResult();
            if (this.repoRef.get() == null) {
                result.cancelled = true;
                return result;
            }
            try {
                AppUtils appUtils = AppUtils.INSTANCE;
                Context context = BibleRepository.getContext();
                RealmManager encryptor = RealmManager.INSTANCE;
                // One key string, built from RealmManager's key and the AppUtils token, is passed
                // to every openRealm call below.
                String decryptedKey = appUtils.decryptRc4(encryptor.getEncryptionKey(), appUtils.decodeBase64Utf8(appUtils.getDecryptedToken()));
                if (appUtils.fileExists(BibleApplication.getFilesDirPath(), context.getPackageName(),
                        context.getResources().getString(StringIds.sharedRealmName) + ".realm")) {
                    result.mainRealm = encryptor.openRealm(decryptedKey, context, context.getResources().getString(StringIds.sharedRealmName));
                    result.hasMainDb = true;
                }
                String version = context.getResources().getString(StringIds.defaultVersionName);
                SharedPreferences prefs = BibleRepository.getPrefs();
                // Counts the default version's array entries, as countChapters does, before any
                // version is chosen.
                result.bookTotal = BibleRepository.getChapterCount(context, version);
                // Version realms are only set up when the current version starts with the default
                // version's name and the database is not ready yet; otherwise noDatabase is set.
                if (BibleRepository.getCurrentVersion() != null && BibleRepository.getCurrentVersion().startsWith(BibleRepository.getDefaultVersion()) && !BibleApplication.databaseReady) {
                    String extrasName = "";
                    if (prefs != null && prefs.getString("qapjTops", "").isEmpty()) {
                        List<File> files = appUtils.listTxtFiles(BibleApplication.getFilesDirPath());
                        result.audioLang = appUtils.getSystemLocaleTag(context);
                        // Pick the installed version whose header language matches the system language.
                        for (File file : files) {
                            if (file == null) {
                                continue;
                            }
                            String content = appUtils.readFileText(file);
                            if (content.isEmpty()) {
                                continue;
                            }
                            String[] parts = content.split("\\|");
                            // The second '|' field of a header file is compared with the system
                            // tag's part before '_': for tag 'es_ES' a file whose content is
                            // 'x|es|...' matches.
                            if (parts.length <= 1 || !parts[1].trim().equals(result.audioLang.split("_")[0])) {
                                continue;
                            }
                            String[] fileParts = file.getName().split("\\.");
                            if (fileParts.length <= 1) {
                                continue;
                            }
                            // The version is the second-to-last dot part of the file name, so
                            // 'app.pkg.abc.txt' gives 'abc'; a file for the shared realm maps to
                            // the default version instead.
                            version = fileParts[fileParts.length - 2];
                            if (version.equals(context.getResources().getString(StringIds.sharedRealmName))) {
                                version = context.getResources().getString(StringIds.defaultVersionName);
                            }
                            break;
                        }
                        String localeStr = result.audioLang;
                        File headerFile = appUtils.findFile(BibleApplication.getFilesDirPath(), context.getPackageName() + "." + version, "txt");
                        if (headerFile != null) {
                            String content2 = appUtils.readFileText(headerFile);
                            if (!content2.isEmpty()) {
                                String[] parts2 = content2.split("\\|");
                                if (parts2.length > 1 && !parts2[1].trim().isEmpty()) {
                                    String language = parts2[1].trim().toLowerCase();
                                    // When the chosen version's language differs from the system
                                    // language, the audio tag becomes the first available locale
                                    // of that language with a country, such as a tag of the form
                                    // 'fr_' plus a country for header 'fr' and system 'es_ES';
                                    // with no such locale the system tag is kept.
                                    if (!language.equals(result.audioLang.split("_")[0])) {
                                        String matchedLocale = null;
                                        for (Locale loc : Locale.getAvailableLocales()) {
                                            if (loc.getLanguage().equals(language) && !loc.getCountry().isEmpty()) {
                                                matchedLocale = loc.toString();
                                                break;
                                            }
                                        }
                                        if (matchedLocale != null) {
                                            localeStr = matchedLocale;
                                        }
                                    } else {
                                        localeStr = result.audioLang;
                                    }
                                }
                            }
                        }
                        result.audioLang = localeStr;
                        // The version realm is opened only when 'qapjTops' was empty; otherwise
                        // versionRealm stays null and handleResult keeps the existing
                        // configuration.
                        result.versionRealm = RealmManager.INSTANCE.openRealm(decryptedKey, context, version);
                    }
                    if (prefs != null) {
                        // With a stored 'qapjTops', version is still the default resource name
                        // here, so the extras realm falls back to the default version's.
                        extrasName = prefs.getString("extras", version);
                    }
                    if (appUtils.fileExists(BibleApplication.getFilesDirPath(), context.getPackageName() + "." + extrasName, "extras.realm")) {
                        RealmManager provider = RealmManager.INSTANCE;
                        result.extrasRealm = provider.openRealm(decryptedKey, context, extrasName + ".extras");
                        // hasEntries reads "extras" through BibleApplication, so it is given this realm first.
                        BibleApplication.extrasRealm = result.extrasRealm;
                        BibleApplication.extrasActive = true;
                        result.hasExtrasSetting = provider.hasEntries("extras", "HittiShalt");
                        result.hasExtrasDb = true;
                    }
                } else {
                    result.noDatabase = true;
                }
                // handleResult writes this version to 'qapjTops' only when that preference is
                // empty.
                result.version = version;
                return result;
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                result.cancelled = true;
                return result;
            }
        }
    }

    /**
     * Carries what loadInBackground found to handleResult: the three realm configurations, each
     * null when not opened, the availability flags, the chosen version and audio tag, the book
     * total, and the cancelled and noDatabase outcomes.
     */
    private static class UpdateResult {
        boolean hasMainDb;
        boolean hasExtrasDb;
        boolean hasExtrasSetting;
        boolean noDatabase;
        String version;
        String audioLang;
        RealmConfiguration mainRealm;
        RealmConfiguration versionRealm;
        RealmConfiguration extrasRealm;
        boolean cancelled = false;
        int bookTotal = 0;
    }
}
