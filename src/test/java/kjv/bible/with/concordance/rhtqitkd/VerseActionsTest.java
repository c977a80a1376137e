/*
 * Launches the app through AppScreens, walks home → chapters → John 3 in BelongAnswere, and drives
 * verse actions by clicking real views, then checks the outcome in the "user" Realm, the
 * clipboard, the intents recorded in screens.sent, or a relaunch. openJohn3 gets to the chapter;
 * tapVerse and writeNote drive the verse sheet and the note dialog; verseRow, rowOf, find and
 * findById walk the view tree; chosen and last read the recorded intents. Nearly every click is
 * followed by settle, which pumps AppScreens ten times, because the assertions read state that
 * only appears after those passes.
 */
package kjv.bible.with.concordance.rhtqitkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ads2.VerseCache;
import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.R;
import kjv.bible.with.concordance.TextMeasurePaintShadow;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.activity.ChaptersActivity;
import model.UserRecord;

/**
 * Verse actions from the app's start on the sample Bible (John 3): highlight, favourite and
 * note in the reader, the notes list, copy and share, and the verse card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextMeasurePaintShadow.class)
public class VerseActionsTest {

    /**
     * find matches by startsWith, so these opening words are enough to pick out the verse's text
     * view or row.
     */
    private static final String JOHN_3_16 = "For God so loved the world";
    private static final String JOHN_3_3 = "Jesus answered and said unto him, Verily";

    @Test
    public void noteWrittenInTheReaderIsListedEditedAndClearedInTheNotesList() {
        AppScreens screens = AppScreens.launch();
        BelongAnswere reader = openJohn3(screens);
        // tapVerse returns the sheet dialog; since that dialog has no note_input, writeNote clicks
        // its sheet_note item first and then types into the note dialog that opens.
        writeNote(screens, tapVerse(screens, reader, "3"), "Love one another");
        assertEquals("Love one another", stored(3).getNote());

        // The notes list is reached from the home screen's menu, so the test leaves the reader
        // through the home button and waits for WonderfOccasio.
        screens.top().findViewById(R.id.home_button).performClick();
        WonderfOccasio home = screens.waitFor(WonderfOccasio.class);
        shadowOf(home).clickMenuItem(R.id.action_notes);
        NotesActivity notes = screens.waitFor(NotesActivity.class);
        settle(screens);
        // rowOf asserts that a view starting with the verse's text exists, so this line already
        // fails if the note did not list its verse.
        View row = rowOf(notes, JOHN_3_3);
        TextView noteView = find(row, "Love one another");
        assertNotNull(noteView);

        // Clicking the note text reopens the note dialog, which already has note_input, so
        // writeNote below skips the sheet step and types straight into it.
        noteView.performClick();
        screens.settle();
        writeNote(screens, ShadowDialog.getLatestDialog(), "Love your neighbour");
        assertEquals("Love your neighbour", stored(3).getNote());
        assertNotNull(find(rowOf(notes, JOHN_3_3), "Love your neighbour"));

        find(rowOf(notes, JOHN_3_3), "Love your neighbour").performClick();
        screens.settle();
        // Clear is pressed on the same reopened note dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_button).performClick();
        settle(screens);
        // The record stays (stored asserts it is not null) with an empty note, while the list
        // drops the verse altogether, so find on its text returns null.
        assertEquals("", stored(3).getNote());
        assertNull(find(notes.getWindow().getDecorView(), JOHN_3_3));
    }

    @Test
    public void highlightFavouriteAndNoteSurviveARestart() {
        AppScreens screens = AppScreens.launch();
        BelongAnswere reader = openJohn3(screens);
        // Passing the sheet's note item as a View makes writeNote click it before typing; each
        // later action taps the verse again to get a fresh sheet.
        writeNote(screens, tapVerse(screens, reader, "3").findViewById(R.id.sheet_note), "Kept");
        tapVerse(screens, reader, "3").findViewById(R.id.sheet_favorite).performClick();
        settle(screens);
        assertTrue(stored(3).isBookmarked());

        tapVerse(screens, reader, "3").findViewById(R.id.theme_option1).performClick();
        settle(screens);
        assertEquals(1, stored(3).getStatus());
        // A highlight shows as a ColorDrawable row background; its colour is kept to compare after
        // the toggle and after the relaunch.
        assertTrue(rowOf(reader, JOHN_3_3).getBackground() instanceof ColorDrawable);
        int marked = ((ColorDrawable) rowOf(reader, JOHN_3_3).getBackground()).getColor();
        // Tapping a highlighted verse clears it: status goes back to 0 and the background colour
        // changes. The highlight is then set again so that it is present at the restart.
        verseRow(reader, "3").performClick();
        settle(screens);
        assertEquals(0, stored(3).getStatus());
        assertNotEquals(marked, ((ColorDrawable) rowOf(reader, JOHN_3_3).getBackground()).getColor());
        tapVerse(screens, reader, "3").findViewById(R.id.theme_option1).performClick();
        settle(screens);

        // closeAll ends every screen. VerseCache.INSTANCE is a static singleton that outlives
        // them, so this entry is removed before the relaunch.
        screens.closeAll();
        VerseCache.INSTANCE.remove(43, 3, 3);
        screens = AppScreens.launch();
        reader = openJohn3(screens);
        // Called only for its side effect: it scrolls verse 3 into place and idles the looper, so
        // rowOf can find a bound row.
        verseRow(reader, "3");
        View row = rowOf(reader, JOHN_3_3);
        assertEquals(marked, ((ColorDrawable) row.getBackground()).getColor());
        assertNotNull(find(row, "Kept"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.bookmark_label).getVisibility());
        UserRecord record = stored(3);
        assertEquals(1, record.getStatus());
        assertTrue(record.isBookmarked());
        assertEquals("Kept", record.getNote());
    }

    @Test
    public void copyAndShareAVerse() {
        AppScreens screens = AppScreens.launch();
        BelongAnswere reader = openJohn3(screens);
        // Verse 16's sheet has copy and share items; copy must place text containing the verse on
        // the primary clip.
        tapVerse(screens, reader, "16").findViewById(R.id.sheet_copy).performClick();
        settle(screens);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(JOHN_3_16));

        tapVerse(screens, reader, "16").findViewById(R.id.sheet_share).performClick();
        settle(screens);
        // chosen waits until the last recorded intent is a chooser and returns the ACTION_SEND it
        // wraps; the check on "text/plain" applies to that inner intent.
        Intent send = chosen(screens);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(JOHN_3_16));
    }

    @Test
    public void shareAVerseToWhatsAppOnceInstalledAndToFacebook() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        AppScreens screens = AppScreens.launch();
        // The package is installed before the reader opens, so it is already present when the
        // reader acts on the WhatsApp item.
        shadowOf(screens.top().getPackageManager()).installPackage(whatsApp);
        BelongAnswere reader = openJohn3(screens);
        // A long click opens the verse's context menu; the item is then delivered as a
        // RoboMenuItem through onContextItemSelected rather than through the menu's views.
        verseRow(reader, "16").performLongClick();
        reader.onContextItemSelected(new RoboMenuItem(R.id.action_whatsapp));
        settle(screens);
        // The WhatsApp share is a direct intent aimed at that package, not a chooser, so it is
        // read with last.
        Intent send = last(screens);
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(JOHN_3_16));

        reader.onContextItemSelected(new RoboMenuItem(R.id.action_facebook));
        settle(screens);
        // The Facebook item goes through a chooser, and its text carries both the verse and the
        // app's package name.
        send = chosen(screens);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(JOHN_3_16));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(reader.getPackageName()));
    }

    @Test
    public void aVerseFavouredBeforeItHasANoteTakesANoteAndOpensItAgain() {
        AppScreens screens = AppScreens.launch();
        BelongAnswere reader = openJohn3(screens);
        tapVerse(screens, reader, "2").findViewById(R.id.sheet_favorite).performClick();
        settle(screens);
        // The verse is favoured first, so its record exists before any note; the note must still
        // be saved and shown again when the note item is reopened.
        writeNote(screens, tapVerse(screens, reader, "2").findViewById(R.id.sheet_note), "Sent to save");
        assertEquals("Sent to save", stored(2).getNote());
        tapVerse(screens, reader, "2").findViewById(R.id.sheet_note).performClick();
        settle(screens);
        EditText reopened = ShadowDialog.getLatestDialog().findViewById(R.id.note_input);
        assertEquals("Sent to save", reopened.getText().toString());
    }

    @Test
    public void verseCardShowsARandomVerseTheNextOneSharesItAsAnImageAndOpensItsChapter() {
        AppScreens screens = AppScreens.launch();
        shadowOf(screens.top()).clickMenuItem(R.id.action_random);
        StrengWhere card = screens.waitFor(StrengWhere.class);
        settle(screens);
        TextView verse = card.findViewById(R.id.verse_text);
        TextView reference = card.findViewById(R.id.verse_reference);
        assertFalse(verse.getText().toString().isEmpty());
        // The reference has the form "<book> <chapter>:<verse>", for example "John 3:16"; the same
        // pattern is checked after Next.
        assertTrue(reference.getText().toString().matches(".+ \\d+:\\d+"));

        card.findViewById(R.id.next_label).performClick();
        settle(screens);
        assertTrue(reference.getText().toString().matches(".+ \\d+:\\d+"));

        ResolveInfo shareApp = new ResolveInfo();
        shareApp.activityInfo = new ActivityInfo();
        shareApp.activityInfo.packageName = "org.example.gallery";
        shareApp.activityInfo.name = "org.example.gallery.Share";
        // A ResolveInfo for ACTION_SEND of "image/jpeg" gives the package manager a target for an
        // image share.
        shadowOf(card.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), shareApp);
        card.findViewById(R.id.share_all_button).performClick();
        settle(screens);
        Intent send = chosen(screens);
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);

        String shown = reference.getText().toString();
        verse.performClick();
        BelongAnswere reader = screens.waitFor(BelongAnswere.class);
        settle(screens);
        TextView title = reader.findViewById(R.id.toolbar_title);
        // The reader's title is the reference up to the colon: "John 3:16" gives "John 3".
        assertEquals(shown.substring(0, shown.indexOf(':')), title.getText().toString());
    }

    /**
     * Scrolls the home list to position 42 so that a row whose text starts with "John" is laid
     * out, because find only sees views that are in the tree; it then clicks the first text view
     * starting with "3" in the chapter grid.
     */
    private static BelongAnswere openJohn3(AppScreens screens) {
        ((androidx.recyclerview.widget.RecyclerView) screens.top().findViewById(R.id.recycler_view)).scrollToPosition(42);
        settle(screens);
        click(screens.top(), "John");
        ChaptersActivity chapters = screens.waitFor(ChaptersActivity.class);
        click(chapters, "3");
        BelongAnswere reader = screens.waitFor(BelongAnswere.class);
        settle(screens);
        return reader;
    }

    /** Taps a verse in the reader and returns the colour sheet it shows. */
    private static Dialog tapVerse(AppScreens screens, BelongAnswere reader, String number) {
        // Taps up to twice: if the first tap leaves no showing dialog, a second tap is made; if
        // none appears after both, the test fails with "no sheet".
        for (int i = 0; i < 2; i++) {
            verseRow(reader, number).performClick();
            settle(screens);
            Dialog sheet = ShadowDialog.getLatestDialog();
            if (sheet != null && sheet.isShowing()) return sheet;
        }
        throw new AssertionError("no sheet");
    }

    /** Opens the note dialog from the sheet's note item when given one, types the note, saves. */
    private static void writeNote(AppScreens screens, Object from, String note) {
        // Three cases: a View (a sheet item) is clicked; a Dialog without note_input is taken to
        // be the sheet, and its note item is clicked; anything else is taken to be the note dialog
        // already, so typing starts at once.
        if (from instanceof View) {
            ((View) from).performClick();
            settle(screens);
        } else if (from instanceof Dialog && ((Dialog) from).findViewById(R.id.note_input) == null) {
            ((Dialog) from).findViewById(R.id.sheet_note).performClick();
            settle(screens);
        }
        // The latest dialog is the note dialog that the steps above opened or were handed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.note_input);
        input.setText(note);
        dialog.findViewById(R.id.save_button).performClick();
        settle(screens);
    }

    private static Intent chosen(AppScreens screens) {
        // Settles up to 50 more times until the last recorded intent is ACTION_CHOOSER; the
        // assertions below then fail with the actual action if it never came.
        for (int i = 0; i < 50 && !Intent.ACTION_CHOOSER.equals(last(screens).getAction()); i++) screens.settle();
        Intent chooser = last(screens);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static Intent last(AppScreens screens) {
        // When nothing has been sent, an empty Intent is returned, so callers that read its action
        // get null instead of an index error.
        return screens.sent.isEmpty() ? new Intent() : screens.sent.get(screens.sent.size() - 1);
    }

    /** The verse's row in the user realm (John 3), read from the store. */
    private static UserRecord stored(int verse) {
        Realm realm = BibleApplication.getRealm("user");
        try {
            // Matches on three fields using the values 43, 3 and the given verse; the first match
            // is returned, and assertNotNull fails the test when no record exists yet.
            UserRecord record = realm.where(UserRecord.class).equalTo("establishTherefore", 43)
                    .equalTo("yourselveMultitude", 3).equalTo("togetherAnswered", verse).findFirst();
            assertNotNull(record);
            return record;
        } finally {
            realm.close();
        }
    }

    private static void settle(AppScreens screens) {
        // Ten passes, so that work queued by one pass can run in a later one.
        for (int i = 0; i < 10; i++) screens.settle();
    }

    private static View verseRow(Activity reader, String number) {
        androidx.recyclerview.widget.RecyclerView list = reader.findViewById(app.resids.ViewIds.verseList);
        // The verse number is used as the list position to scroll to; Integer.parseInt throws on a
        // non-numeric string.
        list.scrollToPosition(Integer.parseInt(number));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // findById casts every view with the verse_number id to TextView and matches its text
        // exactly, so "3" does not match "30"; the walk then climbs to the first ancestor that has
        // a click listener.
        View view = findById(reader.getWindow().getDecorView(), R.id.verse_number, number);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** The list row that holds the text. */
    private static View rowOf(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static TextView find(View view, String text) {
        // Depth-first search by text prefix; the first match in child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findById(View view, int id, String text) {
        // Like find, but it also requires the id and compares the text for exact equality.
        if (view.getId() == id && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findById(group.getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
