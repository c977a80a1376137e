/*
 * Each test starts the app on its home screen through AppRun, seeds the user store through
 * BibleRepository, opens a list from the home menu and drives it. Rows are reached by letting app
 * time pass until the list has a child after its header. Row menus are worked by a long click
 * followed by a direct onContextItemSelected call. Results are checked in the user Realm and in
 * the intents the screens start. Screen texts are joined from the visible TextViews with '|', so a
 * row's book, chapter, verse and text match as one string. The store is shared between tests, so
 * the favourites test clears its note at the end.
 */
package kjv.bible.with.concordance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ads2.BibleRepository;
import io.realm.Realm;
import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.R;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;
import kjv.bible.with.concordance.rhtqitkd.ShadowPrecomputedTextParams;
import kjv.bible.with.concordance.rhtqitkd.StrengWhere;
import kjv.bible.with.concordance.ui.SettingsActivity;
import model.UserRecord;

/**
 * The favourites and highlights lists, opened from the home menu after
 * the app's start, on the sample Bible; their row menus write the user store; each list's options
 * menu opens the other screens. The menu test runs
 * last: the app drops a start of a screen within half a second of the last one (a static map of
 * start times), and the next test's splash screen would start the home screen only once.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = ShadowPrecomputedTextParams.class)
public class ListsTest {

    /**
     * Each test starts from the launcher, so AppRun.toHome waits 600 ms before its launch.
     */
    @Test
    public void favoritesListBookmarksAndItsRowMenuWrites() {
        // A package with that name is put in the shadow package manager, so the direct share
        // further down has a target to go to.
        AppRun run = AppRun.toHome();
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(run.app.getPackageManager()).installPackage(whatsApp);
        // Bookmarks book 43, chapter 3, verse 16, which the list must then show as its first verse
        // row. A second of app time runs before the menu is clicked.
        BibleRepository.INSTANCE.toggleVerseBookmark(43, 3, 16);
        run.pass(1);
        shadowOf(run.top()).clickMenuItem(R.id.action_favorites);
        FavoritesActivity favorites = run.until(FavoritesActivity.class, 5);
        RecyclerView list = favorites.findViewById(R.id.recycler_view);
        // The row reads "John|3:|16|..." because texts puts a '|' after each visible text.
        View row = firstRow(run, list);
        assertTrue(texts(row), texts(row).startsWith("John|3:|16|For God so loved the world"));

        // highlight through the colour sheet: its third colour is written to the store; again clears it
        rowMenu(run, favorites, R.id.action_marked);
        // The latest dialog is the colour sheet opened by the marked item; choosing its third
        // option must store status 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_option3).performClick();
        run.pass(1);
        assertEquals(3, record(43, 3, 16).getStatus());
        rowMenu(run, favorites, R.id.action_marked);
        run.pass(1);
        assertEquals(0, record(43, 3, 16).getStatus());

        // copy and share carry the verse; the verse card shows it
        rowMenu(run, favorites, R.id.action_copy);
        // Copy puts the reference and the verse on the clipboard's first item.
        ClipboardManager clipboard = (ClipboardManager) favorites.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("John 3:16") && copied.contains("For God so loved the world"));
        rowMenu(run, favorites, R.id.action_share);
        // The share is wrapped, so the intent that carries the text is read from EXTRA_INTENT.
        Intent share = shadowOf(favorites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("For God so loved the world"));
        rowMenu(run, favorites, R.id.action_open_verse);
        // Opening the verse starts StrengWhere, which AppRun's step pushes onto its stack because
        // it belongs to the app's package.
        TextView card = run.until(StrengWhere.class, 3).findViewById(R.id.verse_text);
        // Waits up to 50 seconds of app time.
        for (int i = 0; i < 50 && card.getText().length() == 0; i++) run.pass(1); // set from a worker thread
        assertTrue(card.getText().toString(), card.getText().toString().contains("For God so loved the world"));
        // Finishing the card lets the next step destroy it and resume the favourites list, so the
        // later row menus act on a resumed screen.
        run.top().finish();
        run.pass(1);

        // WhatsApp (installed above) and Facebook shares carry the verse; the info dialog shows it
        rowMenu(run, favorites, R.id.action_whatsapp);
        // This share goes straight to the installed package, with the text in EXTRA_TEXT. The next
        // one is wrapped like the plain share.
        Intent sent = shadowOf(favorites).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("For God so loved the world"));
        rowMenu(run, favorites, R.id.action_facebook);
        sent = shadowOf(favorites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("For God so loved the world"));
        rowMenu(run, favorites, R.id.action_info);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("For God so loved the world"));
        ShadowDialog.getLatestDialog().dismiss();

        // a note written in the verse dialog is stored, and the row shows it once the list is brought back
        rowMenu(run, favorites, R.id.action_note);
        // The note dialog is the latest one opened; its text is typed and then saved.
        Dialog noteDialog = ShadowDialog.getLatestDialog();
        ((EditText) noteDialog.findViewById(R.id.note_input)).setText("Loved");
        noteDialog.findViewById(R.id.save_button).performClick();
        // Saving starts the list again. Handing that intent to onNewIntent by hand stands in for
        // the list being brought to the front.
        favorites.onNewIntent(shadowOf(favorites).getNextStartedActivity()); // reorder-to-front start
        run.pass(1);
        assertEquals("Loved", record(43, 3, 16).getNote());
        // firstRow is read again because the list may have rebound its rows.
        assertTrue(texts(firstRow(run, list)), texts(firstRow(run, list)).contains("Loved"));

        // removing the bookmark clears it in the store and drops the row
        rowMenu(run, favorites, R.id.action_bookmark);
        run.pass(1);
        assertFalse(record(43, 3, 16).isBookmarked());
        // With the bookmark removed, the adapter still holds one item: the header that firstRow
        // skips.
        assertEquals(1, list.getAdapter().getItemCount());
        BibleRepository.INSTANCE.clearVerseNote(43, 3, 16); // the menus test wants an empty notes list
    }

    @Test
    public void highlightsListAndTheRowMenuRemovesTheHighlight() {
        AppRun run = AppRun.toHome();
        // Gives Psalms 1:3 status 2 in the store, so the highlights list has one verse row.
        BibleRepository.INSTANCE.setVerseFlag(19, 1, 3, 2);
        run.pass(1);
        shadowOf(run.top()).clickMenuItem(R.id.action_marked);
        HighlightedVersesActivity highlights = run.until(HighlightedVersesActivity.class, 5);
        RecyclerView list = highlights.findViewById(R.id.recycler_view);
        View row = firstRow(run, list);
        assertTrue(texts(row), texts(row).startsWith("Psalms|1:|3|And he shall be like a tree"));

        // Removing the highlight must set the status to 0 and leave only the header.
        rowMenu(run, highlights, R.id.action_remove_highlight);
        run.pass(1);
        assertEquals(0, record(19, 1, 3).getStatus());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void listMenusOpenTheOtherScreensAndEmptyListsSaySo() {
        // The earlier tests, which run first by name, removed their bookmark, note and highlight,
        // so every list here must show its empty message.
        AppRun run = AppRun.toHome();
        shadowOf(run.top()).clickMenuItem(R.id.action_favorites);
        FavoritesActivity favorites = run.until(FavoritesActivity.class, 5);
        // Waits up to 150 seconds of app time for the empty-list message.
        shows(run, favorites, favorites.getString(R.string.no_favorites));
        // assertOpens checks only the intent that was started and does not step AppRun, so the
        // stack stays on the favourites screen.
        assertOpens(favorites, R.id.action_notes, NotesActivity.class);
        assertOpens(favorites, R.id.action_settings, SearchActivity.class);
        assertOpens(favorites, R.id.action_info, SettingsActivity.class);
        assertOpens(favorites, R.id.action_more_apps, WonderfOccasio.class);
        // choose, followed by run.until, is what actually moves the stack on to the next list.
        choose(favorites, R.id.action_marked);
        HighlightedVersesActivity highlights = run.until(HighlightedVersesActivity.class, 5);
        shows(run, highlights, highlights.getString(R.string.no_highlights));
        assertOpens(highlights, R.id.action_note, NotesActivity.class);
        assertOpens(highlights, R.id.action_home, SearchActivity.class);
        assertOpens(highlights, R.id.action_intro, SettingsActivity.class);
        assertOpens(highlights, R.id.action_updates, WonderfOccasio.class);
        assertOpens(highlights, R.id.action_bookmark, FavoritesActivity.class);
        choose(highlights, R.id.action_note);
        NotesActivity notes = run.until(NotesActivity.class, 5);
        shows(run, notes, notes.getString(R.string.no_notes));
        assertOpens(notes, R.id.action_favorites, FavoritesActivity.class);
        assertOpens(notes, R.id.action_marked, HighlightedVersesActivity.class);
        assertOpens(notes, R.id.action_settings, SettingsActivity.class);
        assertOpens(notes, R.id.action_home, WonderfOccasio.class);
        choose(notes, R.id.action_search);
        SearchActivity search = run.until(SearchActivity.class, 5);
        assertOpens(search, R.id.action_notes, NotesActivity.class);
        assertOpens(search, R.id.action_favorites, FavoritesActivity.class);
        assertOpens(search, R.id.action_marked, HighlightedVersesActivity.class);
        assertOpens(search, R.id.action_settings, SettingsActivity.class);
        assertOpens(search, R.id.action_home, WonderfOccasio.class);
    }

    /** The list's first verse row (after its header), once the list has loaded. */
    private static View firstRow(AppRun run, RecyclerView list) {
        // Child 0 is the header; this waits up to 150 one-second steps for child 1.
        for (int i = 0; i < 150 && list.getChildAt(1) == null; i++) run.pass(1);
        return list.getChildAt(1);
    }

    /** Long-presses the list's first verse row and chooses the item in the menu it opens. */
    private static void rowMenu(AppRun run, Activity screen, int itemId) {
        // The long click comes before the item, so the menu is opened on this row before the
        // screen handles the choice.
        firstRow(run, screen.findViewById(R.id.recycler_view)).performLongClick();
        screen.onContextItemSelected(new RoboMenuItem(itemId));
    }

    private static void shows(AppRun run, Activity screen, String message) {
        // Waits up to 150 seconds of app time; the assertion's message shows the screen's texts if
        // the message never appears.
        for (int i = 0; i < 150 && !texts(screen.getWindow().getDecorView()).contains(message); i++) run.pass(1);
        assertTrue(texts(screen.getWindow().getDecorView()), texts(screen.getWindow().getDecorView()).contains(message));
    }

    private static void assertOpens(Activity list, int itemId, Class<? extends Activity> screen) {
        choose(list, itemId);
        // getNextStartedActivity takes the oldest intent not yet read, so each check reads the
        // start made by its own click.
        assertEquals(screen.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** Chooses an options item half a second after the last: the app drops quicker starts. */
    private static void choose(Activity list, int itemId) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(list).clickMenuItem(itemId);
    }

    private static UserRecord record(int book, int chapter, int verse) {
        // The three query fields are matched, in this order, to book, chapter and verse.
        Realm realm = BibleApplication.getRealm("user");
        UserRecord rec = realm.where(UserRecord.class).equalTo("establishTherefore", book)
                .equalTo("yourselveMultitude", chapter).equalTo("togetherAnswered", verse).findFirst();
        realm.close();
        return rec;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    /**
     * A view that is not visible ends the walk for its whole subtree. Each non-empty text adds a
     * '|' after it.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
