/*
 * Reference-counts one read-write SQLite connection to the bible.db file and moves user data out
 * of its legacy tables into BibleRepository. Every public method takes the same reentrant lock, so
 * opening, deleting and migrating never overlap. release is private and is reached only from
 * deleteDatabase2. migrateDatabase does nothing unless an earlier open call produced a connection,
 * because it returns at once while the connection field is null. Failures are reported to
 * Crashlytics or AnalyticsTracker rather than thrown.
 */
package ads2;

import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import kjv.bible.with.concordance.BibleApplication;

import model.BookInfo;

/**
 * Manages low-level database access.
 */
public enum BibleDatabase {

    INSTANCE;

    private static final String DB_NAME = "bible.db";

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    /**
     * Counts open calls not yet matched by release; the connection is created when the count rises
     * from 0 to 1 and closed when it falls back to 0.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * Volatile so a reading thread sees the latest assignment; every write happens under the lock.
     */
    private volatile android.database.sqlite.SQLiteDatabase database;
    /**
     * Held only for the length of a migration and reset to null when it ends.
     */
    private Realm realm = null;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Releases a reference to the database.
     * If no references remain, the database is closed and resources are freed.
     * Should be called whenever the database is no longer needed.
     */
    private void release() {
        lock.lock();
        try {
            if (openCount.decrementAndGet() == 0) {
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes the Bible database file from disk.
     * Releases the database via {@link #release()} before attempting deletion.
     */
    public void deleteDatabase2() {
        lock.lock();
        try {
            // release takes the same reentrant lock again without blocking and drops one reference
            // before the file is removed.
            release();
            BibleApplication.getAppContext().deleteDatabase(DB_NAME);
        } catch (Exception e) {
            File database_file = BibleApplication.getAppContext().getDatabasePath(DB_NAME);
            if (database_file != null && database_file.exists()) {
                boolean deleted = database_file.delete();
                if (!deleted) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies notes, bookmarks and marks from the old tables into the repository.
     */
    public void migrateDatabase() {

        lock.lock();
        try {

            String[] notes_columns = {
                    "book_number",
                    "chapter",
                    "verse",
                    "text",
                    "date"};
            Cursor notes_cursor = null;
            Cursor verses_cursor = null;
            try {
                // Without an open connection there is nothing to read, so the method returns here;
                // the finally blocks below still run.
                if (database == null) return;
                BibleRepository repository = BibleRepository.INSTANCE;
                // Legacy notes are read in ascending _id order, and each reaches the repository in
                // that order.
                notes_cursor = database.query(
                        "notas",
                        notes_columns,
                        null,
                        null,
                        null,
                        null,
                        "_id");
                // A failure to obtain the "user" Realm is recorded but does not stop the
                // migration.
                try {
                    if (realm == null) {
                        realm = BibleApplication.getRealm("user");
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Each legacy note row goes to saveVerseNote with its book number, chapter, verse,
                // text and date unchanged.
                for (notes_cursor.moveToFirst(); !notes_cursor.isAfterLast(); notes_cursor.moveToNext()) {
                    repository.saveVerseNote(
                            notes_cursor.getInt(notes_cursor.getColumnIndexOrThrow("book_number")),
                            notes_cursor.getInt(notes_cursor.getColumnIndexOrThrow("chapter")),
                            notes_cursor.getInt(notes_cursor.getColumnIndexOrThrow("verse")),
                            notes_cursor.getString(notes_cursor.getColumnIndexOrThrow("text")),
                            notes_cursor.getString(notes_cursor.getColumnIndexOrThrow("date")));
                }
                String[] verses_columns = {
                        "libro",
                        "capitulo",
                        "numero",
                        "bis",
                        "mark"};
                // Only verses with a bookmark (bis = 1) or a non-zero mark are fetched, since the
                // other rows carry nothing to migrate.
                verses_cursor = database.query(
                        "versiculos",
                        verses_columns,
                        "bis = 1 OR mark != 0",
                        null,
                        null,
                        null,
                        null);
                for (verses_cursor.moveToFirst(); !verses_cursor.isAfterLast(); verses_cursor.moveToNext()) {
                    // The legacy libro value is translated through getBookInfo; when no BookInfo
                    // is found, the verse is filed under book 1.
                    int book_num = 1;
                    BookInfo book = repository.getBookInfo(
                            BibleApplication.getAppContext(),
                            verses_cursor.getInt(verses_cursor.getColumnIndexOrThrow("libro")));
                    if (book != null) {
                        book_num = book.getBookNumber();
                    }
                    int chapter = verses_cursor.getInt(verses_cursor.getColumnIndexOrThrow("capitulo"));
                    int verse = verses_cursor.getInt(verses_cursor.getColumnIndexOrThrow("numero"));
                    // A bookmarked row calls toggleVerseBookmark once, so the resulting state
                    // depends on whether the repository already holds that bookmark.
                    if (verses_cursor.getInt(verses_cursor.getColumnIndexOrThrow("bis")) == 1) {
                        repository.toggleVerseBookmark(
                                book_num,
                                chapter,
                                verse);
                    }
                    int mark = verses_cursor.getInt(verses_cursor.getColumnIndexOrThrow("mark"));
                    // The mark value is copied unchanged as the verse flag, and one row can yield
                    // both a bookmark and a flag.
                    if (mark != 0) {
                        repository.setVerseFlag(
                                book_num,
                                chapter,
                                verse,
                                mark);
                    }
                }
            } catch (Exception e) {
                // The exception text becomes the label, which AnalyticsTracker cuts to 100
                // characters under the event name db_helper.
                analytics.trackEvent(
                        "DB Helper",
                        "Migrate db",
                        "Error: " + e);
                // A Realm transaction left open by the failed step is cancelled before the Realm
                // is closed below.
                if (realm != null && realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            } finally {
                // Each cursor is closed on its own with close errors ignored, so one failure
                // cannot stop the other cursor or the Realm from closing.
                if (notes_cursor != null) {
                    try {
                        notes_cursor.close();
                    } catch (Exception ignored) {
                    }
                }
                if (verses_cursor != null) {
                    try {
                        verses_cursor.close();
                    } catch (Exception ignored) {
                    }
                }
                if (realm != null && !realm.isClosed()) {
                    realm.close();
                }
                // Cleared so that the next migration obtains a fresh Realm.
                realm = null;
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Opens the Bible database file if not already open and increments the internal reference count.
     * Should be called when a connection to the database is needed.
     */
    public void open() {
        lock.lock();
        try {
            // Only the first caller opens the file, and later callers just add a reference. If
            // opening throws, the count has still risen while the connection stays null.
            if (openCount.incrementAndGet() == 1) {
                try {
                    String database_url = BibleApplication.getAppContext().getDatabasePath(DB_NAME).getAbsolutePath();
                    database = android.database.sqlite.SQLiteDatabase.openDatabase(
                            database_url,
                            null,
                            android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
                    // WAL journaling is switched on for each newly opened connection.
                    database.execSQL("PRAGMA journal_mode=WAL;");
                } catch (android.database.sqlite.SQLiteException e) {
                    analytics.trackEvent(
                            "DB Helper",
                            "Open db",
                            "Error: " + e);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
