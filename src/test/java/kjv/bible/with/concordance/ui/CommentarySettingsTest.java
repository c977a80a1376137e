/*
 * Opens the first chapter from home with AppRun, checks that the reader shows the commentary and
 * its reference, opens settings through the reader's menu, and checks that both the commentary
 * list and the second-Bible switch appear. It then chooses "None" and turns the second Bible off,
 * reopens the reader with the same intent, and checks that only the verse text remains. Content
 * loaded off the UI thread is waited for with loops of up to five run.pass steps.
 */
package kjv.bible.with.concordance.ui;

import static kjv.bible.with.concordance.rhtqitkd.ReaderTest.rowText;
import static kjv.bible.with.concordance.ui.SettingsTest.appPrefs;
import static kjv.bible.with.concordance.ui.SettingsTest.click;
import static kjv.bible.with.concordance.ui.SettingsTest.fragment;
import static kjv.bible.with.concordance.ui.SettingsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.preference.ListPreference;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.resids.ViewIds;
import app.settings.SettingsFragment;
import core.MenuRes;
import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;

/**
 * Settings list the second Bible and the commentary, and the choices change the reader.
 * A class of its own: the commentaries are counted from the files of this run's install.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentarySettingsTest {

    @Test
    public void secondBibleAndACommentaryAreListedAndTheChoiceChangesWhatTheReaderShows() {
        AppRun run = AppRun.toHome();
        BelongAnswere reader = run.openFirstChapter(); // its chapter grid has counted the commentaries
        run.pass(2);
        for (int i = 0; i < 5 && rowText(reader, 1, ViewIds.compare_text).isEmpty(); i++) run.pass(1); // loaded off the UI thread
        assertEquals("Before all things, God: nothing that is was there before him.", rowText(reader, 1, ViewIds.compare_text));
        assertEquals("John 1:1", rowText(reader, 1, ViewIds.tag_text));
        // A PopupMenu is inflated from chapterMenu only to obtain a real settings MenuItem, which
        // is then handed to onContextItemSelected.
        PopupMenu more = new PopupMenu(reader, reader.findViewById(ViewIds.moreButton));
        more.inflate(MenuRes.chapterMenu);
        reader.onContextItemSelected(more.getMenu().findItem(ViewIds.settings));
        SettingsFragment fragment = fragment(run.until(SettingsActivity.class, 5));
        run.pass(1);
        ListPreference commentaries = fragment.findPreference("pref_commentaries");
        for (int i = 0; i < 5 && commentaries.getEntries().length < 2; i++) run.pass(1); // listed off the UI thread
        // The choices come from the installed commentary files, and the stored value "kjv" selects
        // the study notes on this install.
        assertEquals("[None, KJV study notes]", Arrays.toString(commentaries.getEntries()));
        assertEquals("kjv", commentaries.getValue());
        assertTrue(fragment.findPreference("pref_show_second_bible").isVisible());

        click(fragment, "pref_commentaries");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item 0 is "None", as the entries checked above show.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        click(fragment, "pref_show_second_bible");
        // Tapping the switch turns the second Bible off, which is stored as false under
        // "bliveMolten"; the default of true makes a missing value fail this check.
        assertFalse(appPrefs().getBoolean("bliveMolten", true));
        // A new reader started from the old one's intent reads the changed settings; its verse row
        // keeps the text while compare_text and tag_text are empty.
        BelongAnswere again = (BelongAnswere) start(reader.getIntent());
        run.pass(2);
        for (int i = 0; i < 5 && rowText(again, 1, ViewIds.verseText).isEmpty(); i++) run.pass(1);
        assertEquals("In the beginning God created the heaven and the earth.", rowText(again, 1, ViewIds.verseText));
        assertEquals("", rowText(again, 1, ViewIds.compare_text));
        assertEquals("", rowText(again, 1, ViewIds.tag_text));
    }
}
