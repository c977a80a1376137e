/*
 * Builds an old SQLite bible.db by hand, starts the app, and checks that the file is gone and its
 * rows live on as UserRecord entries in the "user" realm. A note row and three verse rows cover
 * each case: a bookmark, a mark status and a row with neither.
 */
package kjv.bible.with.concordance.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import io.realm.Realm;

import model.UserRecord;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.BibleApplication;

/**
 * An old bible.db (notes, bookmarks, marks) found at the first start of the
 * process is moved into the user realm and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class OldDatabaseTest {

    private MockWebServer server;

    @Before
    public void serve() throws Exception {
        server = PushTest.localServer();
        for (int i = 0; i < 20; i++) server.enqueue(new MockResponse().setBody("{}"));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void oldDatabaseMovesIntoUserRealm() {
        Application app = RuntimeEnvironment.getApplication();
        File old = app.getDatabasePath("bible.db");
        // The database directory may not exist yet on a fresh Robolectric app.
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE notas (_id INTEGER PRIMARY KEY, book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT, date TEXT)");
        db.execSQL("CREATE TABLE versiculos (libro INTEGER, capitulo INTEGER, numero INTEGER, bis INTEGER, mark INTEGER)");
        db.execSQL("INSERT INTO notas (book_number, chapter, verse, text, date) VALUES (43, 3, 16, 'Old note', '2020-01-02 03:04:05')");
        // Three John 1 verses: 1:1 has bis 1 and becomes a bookmark, 1:2 has mark 3 and becomes
        // status 3, and 1:3 has neither and must produce no record.
        db.execSQL("INSERT INTO versiculos VALUES (43, 1, 1, 1, 0), (43, 1, 2, 0, 3), (43, 1, 3, 0, 0)");
        db.close();

        AppRun run = AppRun.toHome();
        run.pass(3);
        assertFalse(old.exists());
        Realm user = BibleApplication.getRealm("user");
        // The three filters use the note's 43, 3 and 16.
        UserRecord note = user.where(UserRecord.class).equalTo("establishTherefore", 43).equalTo("yourselveMultitude", 3)
                .equalTo("togetherAnswered", 16).findFirst();
        assertEquals("Old note", note.getNote());
        assertEquals("2020-01-02 03:04:05", note.getNoteDate());
        // A filter on togetherAnswered alone is enough here, since verse values 1, 2 and 3 each
        // occur once among the moved rows.
        assertTrue(user.where(UserRecord.class).equalTo("togetherAnswered", 1).findFirst().isBookmarked());
        assertEquals(3, user.where(UserRecord.class).equalTo("togetherAnswered", 2).findFirst().getStatus());
        assertNull(user.where(UserRecord.class).equalTo("togetherAnswered", 3).findFirst());
        // The realm from getRealm is closed so it does not stay open after the test.
        user.close();
    }
}
