/*
 * Drives the chapter grid through the shared SettingsTest helpers. Taps are made by finding the
 * visible TextView with the given text and climbing to the nearest ancestor that has a click
 * listener. The first test reads a chapter and reopens the book to check the marking, then
 * switches books from the chooser dialog. The second test starts the activity with no extras, then
 * hands it a new intent before a restart.
 */
package kjv.bible.with.concordance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.R;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.ui.SettingsTest;

/**
 * Home → a book → the chapter grid, the last chapter read marked; the title opens
 * the book chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ChaptersActivityTest {

    @Before
    public void firstInstall() {
        // Preferences are wiped so lastBook and similar keys start absent. The default night mode
        // is process-wide, so it is reset here too.
        SettingsTest.appPrefs().edit().clear().commit();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void aBookOpensItsChapterGridWithTheLastReadChapterMarked() {
        Activity home = SettingsTest.home();
        tap(home.getWindow().getDecorView(), "Genesis");
        ChaptersActivity chapters = (ChaptersActivity) SettingsTest.start(SettingsTest.next(home, 2));
        RecyclerView grid = chapters.findViewById(R.id.recycler_view);
        // The sample data gives Genesis 2 chapters and John 3.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Genesis", ((TextView) chapters.findViewById(R.id.toolbar_title)).getText().toString());

        tap(grid, "2");
        Intent reader = SettingsTest.next(chapters, 1);
        assertEquals(BelongAnswere.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("Chap", 0));

        SettingsTest.wait(600);
        tap(home.getWindow().getDecorView(), "Genesis");
        chapters = (ChaptersActivity) SettingsTest.start(SettingsTest.next(home, 2));
        grid = chapters.findViewById(R.id.recycler_view);
        int marked = ContextCompat.getColor(chapters, R.color.text_on_accent);
        // Chapter 2 was just read, so only its number gets the text_on_accent colour.
        assertEquals(marked, number(grid, "2").getCurrentTextColor());
        assertNotEquals(marked, number(grid, "1").getCurrentTextColor());

        chapters.findViewById(R.id.toolbar_title).performClick();
        SettingsTest.idle();
        Dialog books = ShadowDialog.getLatestDialog();
        SettingsTest.wait(200); // the chooser first scrolls to the last book read
        ((RecyclerView) books.findViewById(R.id.book_list)).scrollToPosition(42);
        SettingsTest.wait(100);
        tap(books.getWindow().getDecorView(), "John");
        // The same grid object is checked, so picking a book refreshes the open screen in place
        // instead of starting a new one.
        assertEquals("John", ((TextView) chapters.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(43, SettingsTest.appPrefs().getInt("lastBook", 0));
    }

    /**
     * Android itself may start the grid without extras, over a last book read, or hand it a new
     * intent, which a later restart (back from settings) starts again.
     */
    @Test
    public void theGridFollowsTheIntentsAndroidHandsIt() {
        SettingsTest.home();
        // The stored last book is 43 with "lastJohn" set to "2", which the intent below must
        // override.
        SettingsTest.appPrefs().edit().putInt("lastBook", 43).putString("lastJohn", "2").commit();
        ActivityController<ChaptersActivity> controller = Robolectric.buildActivity(ChaptersActivity.class).setup();
        controller.newIntent(new Intent(controller.get(), ChaptersActivity.class).putExtra("Book", 1).putExtra("BookName", "Genesis"));
        BibleApplication.returnedFromChapter = false;
        controller.pause().stop().restart();
        // The reader intent carries Book 1 from the newer intent, not the stored 43.
        assertEquals(1, SettingsTest.next(controller.get(), 1).getIntExtra("Book", 0));
    }

    /** Clicks the row or cell that shows the text. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        // Climbs from the matched text to its row or cell; for example, a number inside a grid
        // cell gives the cell. If find returned null, this throws and the test fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        SettingsTest.idle();
    }

    private static TextView number(View root, String text) {
        return (TextView) find(root, text);
    }

    private static View find(View view, String text) {
        // Searches depth-first in child order and returns the first hit. contentEquals compares
        // styled text by its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
