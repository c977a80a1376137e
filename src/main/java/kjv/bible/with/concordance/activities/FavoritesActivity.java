/*
 * Shows the user's bookmarked verses in a list and lets each row open a context menu for removing
 * the bookmark, sharing, copying, editing notes, highlighting and opening the verse. The list is
 * read by loadVerses on a single background thread and handed to showVerses on the UI thread,
 * which puts a header row ahead of the verses in a ConcatAdapter. A row tap stores the row's
 * holder in selectedHolder and opens the menu. onCreateContextMenu and onContextItemSelected then
 * load that row's VerseNote into the note field, which onActionButtonClick later reads. The
 * highlight action passes the chosen verse to the colour sheet's click handler through
 * SharedPreferences keys written in showColorSheet. onNewIntent applies note edits sent back to
 * this instance, and onResume prunes rows whose cached record is no longer a favourite.
 */
package kjv.bible.with.concordance.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.adapter.SingleViewAdapter;
import app.ui.adapter.VerseListAdapter;

import app.resids.BaseActivity;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import core.MenuIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import app.dialog.VerseActionDialog;

import ads2.InfoDialogs;
import ads2.ResultViewFactory;
import ads2.SnackbarHelper;
import ads2.VerseCache;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;
import kjv.bible.with.concordance.rhtqitkd.SubscriptionActivity;
import kjv.bible.with.concordance.ui.SettingsActivity;

import callbacks.VerseSelectionListener;

import model.BookInfo;
import model.Verse;
import model.VerseNote;

/**
 * Members such as helper, repository, appHelper, themeUtils, prefs, defaultPrefs and analytics are
 * not declared here and come from BaseActivity.
 */
public class FavoritesActivity extends BaseActivity implements VerseSelectionListener {
    private static final int ICON_ID = 9218; // ID of the context menu item that copies the note text
    private final SnackbarHelper messenger = SnackbarHelper.INSTANCE;
    /**
     * One worker thread runs loadVerses off the UI thread; onDestroy shuts it down so no further
     * loads are accepted once the activity ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Record of the row whose menu was last built or acted on, taken from VerseCache or the
     * repository; onActionButtonClick reads it later, so the colour sheet only works on a note
     * loaded by the context menu methods.
     */
    private VerseNote note;
    private VerseListAdapter verseAdapter;
    private RecyclerView recyclerView;
    private AutoCompleteTextView searchView;
    private SingleViewAdapter headerAdapter;
    private ConcatAdapter concatAdapter;
    private RelativeLayout emptyView;
    private LinearLayoutManager layoutManager;
    private ViewGroup rootView;
    /**
     * Verse objects backing verseAdapter; indices match verseAdapter positions, so every removal
     * here is paired with notifyItemRemoved at the same index.
     */
    private ArrayList verses;
    private ArrayList highlights;
    private TextView titleView;
    /**
     * Set by the row click and long-click listeners just before the context menu opens; both menu
     * methods fall back to default behaviour while it is null.
     */
    private VerseListAdapter.VerseHolder selectedHolder;
    /**
     * Background of an unhighlighted row; a row whose ColorDrawable background equals it, or that
     * has no ColorDrawable, counts as not highlighted.
     */
    private int defaultColor;
    /**
     * Font name read at creation or at the last change, compared in onResume to detect a new font
     * setting.
     */
    private String fontKey;
    private Context context;
    private AppCompatActivity activity;
    private Typeface typeface;
    private BottomSheetDialog bottomSheet;
    /**
     * Scroll target taken from the "Ver" extra; with no extras it stays 0 and onCreate posts no
     * scroll.
     */
    private int startVerse;
    /**
     * Scroll state saved by onPause and restored by onResume through the current layout manager.
     */
    private Parcelable listState;
    private AlertDialog dialog;
    /**
     * Theme accent colour at creation; onResume recreates the activity when the current value
     * differs.
     */
    private int accentColor;


    // Scroll the list to the verse passed in the intent
    private void scrollToVerse() {
        // The position counts rows of the RecyclerView's whole adapter, which after showVerses is
        // the ConcatAdapter with the header ahead of the verses.
        recyclerView.scrollToPosition(startVerse);
    }

    // This method handles item click events in the AutoCompleteTextView dropdown.
    private void onSearchSuggestionClick(AdapterView parent, View v, int position, long id) {
        // Get the text of the selected search suggestion and perform the search.
        helper.openSearch(activity, (String) parent.getItemAtPosition(position));
    }

    // Store the selected verse and show the highlight colour bottom sheet
    private void showColorSheet(int position, int color, int verse, String verseText, String bookName, int chapter, int bookId) {
        // runOnUiThread runs the block at once when already on the UI thread, as it is when called
        // from onContextItemSelected. The chapter is written under both "ver_capitulo" and
        // "yourselveMultitudeColores"; onActionButtonClick reads back the latter together with the
        // book, verse, text and position keys.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", color);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("establishThereforeColores", bookId);
                editor.putInt("yourselveMultitudeColores", chapter);
                editor.putInt("obashanUnderstber", verse);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                // apply commits to disk later but updates the in-memory preferences at once, so
                // onActionButtonClick sees these values as soon as the sheet is tapped.
                editor.apply();
                View view = getLayoutInflater().inflate(LayoutIds.colorActionSheet, null);
                // Kept in bottomSheet so onActionButtonClick, onPause and onDestroy can dismiss
                // it.
                bottomSheet = new BottomSheetDialog(FavoritesActivity.this);
                bottomSheet.setContentView(view);
                // The sheet is only shown while the activity is not finishing, so no dialog is
                // attached to a window that is going away.
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    /**
     * A short tap records the row and asks the RecyclerView, registered for context menus in
     * onCreate, to show its menu; onCreateContextMenu then builds it for this holder.
     */
    private void showVerseMenu(int position, View view, VerseListAdapter.VerseHolder holder) {
        selectedHolder = holder;
        recyclerView.showContextMenu();
    }

    /**
     * A long press does the same for the row view itself and returns true so the long click counts
     * as handled.
     */
    private boolean openVerseMenu(int position, View view, VerseListAdapter.VerseHolder holder) {
        selectedHolder = holder;
        openContextMenu(view);
        return true;
    }

    // Method to show verses in the adapter
    private void showVerses(ArrayList verses, ArrayList highlights) {
        // showVerses arrives through runOnUiThread after the background load, when the activity
        // may already be finishing or destroyed; no views are touched then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Kept as fields so the context menu and onResume can remove entries by adapter position;
        // highlights is null when extras are off.
        this.verses = verses;
        this.highlights = highlights;
        // Check if the list of verses is empty
        if (this.verses.isEmpty()) {
            // Show a snackbar to inform the user
            messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.noFavorites)), "LONG", 0);
            // Hide the empty view
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            // Initialize the layout manager and set it to the RecyclerView
            layoutManager = new LinearLayoutManager(activity);
            // A new layout manager is made each time the list is shown; onPause saves its state
            // and onResume restores it.
            recyclerView.setLayoutManager(layoutManager);
            // Initialize the verse adapter with the provided data
            FavoritesActivity answer = this;
            // Built with the context field set in onCreate and the "Fav" mode string, and handed
            // emptyView as well.
            verseAdapter = ResultViewFactory.INSTANCE.createView(context, this.verses, this.highlights, emptyView, "Fav");
            // Both listeners reach the private menu methods through answer, the outer activity
            // instance.
            verseAdapter.setItemClickListener((position, view, holder) -> {
                answer.showVerseMenu(position, view, holder);
            });

            verseAdapter.setOnLongClickListener((position, view, holder) -> {
                return answer.openVerseMenu(position, view, holder);
            });

            // Initialize the concat adapter with header and verse adapters
            RecyclerView.Adapter[] adapters = {headerAdapter, verseAdapter};
            // Header first, then verses; holder.getBindingAdapterPosition reports the position
            // inside verseAdapter alone, so it indexes verses without counting the header.
            concatAdapter = new ConcatAdapter(adapters);
            // Set the concat adapter to the RecyclerView if it's not null
            if (recyclerView != null) {
                recyclerView.setAdapter(concatAdapter);
            }
            // Hide the empty view
            emptyView.setVisibility(View.GONE);
        }
    }

    // Method to load verses from the repository
    private void loadVerses() {
        // activity may not be ready when the executor runs this. In that case nothing loads
        // and the empty view stays visible.
        if (activity == null) {
            return;
        }

        // Both repository reads happen on the executor thread; the second call, with the
        // highlights key string, runs only when BibleApplication.extrasEnabled and otherwise
        // highlights stays null.
        ArrayList v = repository.loadBookmarkedVerses(activity, ""); // Load bookmarked Verses
        ArrayList highl = null;
        if (BibleApplication.extrasEnabled) {
            highl = repository.loadBookmarkedVerses(activity, activity.getResources().getString(StringIds.highlightsKey)); // Load highlighted Verses
        }
        FavoritesActivity answer = this;
        // Copied to a final local because highl is reassigned above and a lambda can only capture
        // effectively final variables.
        ArrayList finalHighl = highl;
        /* Run on the UI thread to update the UI with the loaded verses */
        runOnUiThread(() -> answer.showVerses(v, finalHighl));
    }

    /**
     * Handles clicks from the colour sheet: it dismisses the sheet, reads back the verse that
     * showColorSheet saved in prefs, then dispatches on the clicked view's id. A colour button is
     * recognised by appHelper.keyForId returning non-null; the other buttons match either their
     * button or label id. Highlight and bookmark changes need the note field loaded by the context
     * menu methods.
     */
    public void onActionButtonClick(View v) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The defaults of 1, and 0 for position, only apply if the sheet is used without
        // showColorSheet having saved these keys.
        int v1 = prefs.getInt("obashanUnderstber", 1);
        int b = prefs.getInt("establishThereforeColores", 1);
        int c = prefs.getInt("yourselveMultitudeColores", 1);
        String bookname = "";
        // When no BookInfo matches b, bookname stays empty and the open branch does nothing.
        BookInfo section = repository.getBookInfoById(activity, b);
        if (section != null) {
            bookname = section.getName();
        }
        String verseText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        // Built for every click, though only the share branch sends it.
        String txt = helper.buildShareText(activity, "Other", bookname, String.valueOf(c), String.valueOf(v1), verseText);
        int viewId = v.getId();
        String hexColor = appHelper.keyForId(viewId);
        if (hexColor != null) {
            if (note != null) {
                int col = appHelper.getKeyId(hexColor);
                // The note only takes the colour when it had none before
                int newColor = 0;
                if (note.getBg() == 0) {
                    newColor = col;
                }
                // The repository always receives col. As a trace, with note.getBg() 0 and col 5
                // the note takes 5 and the added snackbar shows; with an earlier bg of 7 the
                // note's bg is set to 0 and no snackbar appears.
                repository.setVerseFlag(b, c, v1, col);
                note.setBg(newColor);
                if (verseAdapter != null) {
                    // refreshItem uses the position saved in showColorSheet to redraw that row.
                    verseAdapter.refreshItem(position);
                }
                if (newColor != 0) {
                    messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.highlightAdded)), "SHORT", 3);
                }
            }
        } else if (viewId == ViewIds.sheetBookmarkButton || viewId == ViewIds.sheetBookmarkLabel) {
            if (note != null) {
                // The note's flag is flipped to match the repository toggle, so the next menu
                // build shows the matching bookmark title without reloading the record.
                boolean bm = note.isFav();
                repository.toggleVerseBookmark(b, c, v1);
                note.setFav(!bm);
                if (!bm) {
                    messenger.showSnackbar(activity, rootView, getString(StringIds.bookmarkAdded), "SHORT", 1);
                } else {
                    messenger.showSnackbar(activity, rootView, getString(StringIds.bookmarkRemoved), "SHORT", 1);
                }
                if (verseAdapter != null) {
                    verseAdapter.notifyItemChanged(position);
                }
            }
        } else if (viewId == ViewIds.sheetNoteButton || viewId == ViewIds.sheetNoteLabel) {
            VerseActionDialog.INSTANCE.showVerseDialog(activity, b, c, v1, "Fav");
        } else if (viewId == ViewIds.sheetCopyButton || viewId == ViewIds.sheetCopyLabel) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // The sheet copies the raw verse text, whereas the context menu copy uses the
                // formatted share text.
                ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), verseText);
                clipboard.setPrimaryClip(clip);
                messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
            }
        } else if (viewId == ViewIds.sheetShareButton || viewId == ViewIds.sheetShareLabel) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(android.content.Intent.ACTION_SEND);
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(StringIds.shareVia)));
        } else if (viewId == ViewIds.sheetOpenButton || viewId == ViewIds.sheetOpenLabel) {
            if (section != null) {
                // The verse count comes from the book number of the matched BookInfo, and
                // themeUtils supplies a random image id.
                helper.openVerseDetail(activity, "Verse", repository.getVerseCount(activity, section.getBookNumber()), verseText, bookname, v1, c, section.getBookNumber(), themeUtils.pickRandomImageId(activity));
            }
        }
        // Every click, whatever branch ran, leaves the pressed view marked selected.
        v.setSelected(true);
    }

    /**
     * Runs the chosen context menu action for selectedHolder's row. It first refreshes note from
     * VerseCache or, on a cache miss, from repository.loadUserRecord, caching only non-null
     * results; if that load throws, the error goes to Crashlytics and note keeps its earlier
     * value. Handled ids return true, and unknown ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (selectedHolder == null) {
            return super.onContextItemSelected(item);
        }
        // Position inside verseAdapter alone, usable as an index into verses because the header
        // belongs to a separate adapter.
        int position = selectedHolder.getBindingAdapterPosition(); // Get the adapter position
        VerseListAdapter.VerseHolder holder = selectedHolder;
        // The holder's verseId, verse and chapter fields are read as book, chapter and verse;
        // onCreateContextMenu keys VerseCache in the same order, so both methods reach the same
        // entry.
        int bookId = holder.verseId;
        int chapter = holder.verse;
        int verse = holder.chapter;
        VerseCache vc = VerseCache.INSTANCE;
        if (vc.contains(bookId, chapter, verse)) {
            note = vc.get(bookId, chapter, verse);
        } else {
            try {
                note = repository.loadUserRecord(bookId, chapter, verse);
                if (note != null) {
                    vc.put(bookId, chapter, verse, note);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        String v1 = String.valueOf(verse);
        String c = String.valueOf(chapter).replace(":", "");
        TextView verseText = holder.textView;
        TextView notetext = holder.noteTextView;
        TextView book = holder.bookNameView;
        String verseTxt = String.valueOf(verseText.getText());
        String bookname = String.valueOf(book.getText());
        String noteTxt = String.valueOf(notetext.getText());
        int id = item.getItemId();
        if (id == ViewIds.menuBookmark) {
            // Every listed row is a favourite, so toggling removes the bookmark; the row leaves
            // verses and the adapter, and the empty view returns after the last one goes.
            repository.toggleVerseBookmark(bookId, chapter, verse);
            messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.bookmarkRemoved)), "SHORT", 1);
            verses.remove(position); // Remove the verse at the position
            verseAdapter.notifyItemRemoved(position); // Notify the adapter that the item was removed
            if (verses.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE); // Show the empty state
            }
        } else if (id == ViewIds.menuShare) {
            try {
                String txt = helper.buildShareText(activity, "Other", bookname, c, v1, verseTxt);
                Intent sendIntent = new Intent();
                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(StringIds.shareVia)));
            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (id == ViewIds.menuWhatsApp) {
            // Runs only when WhatsApp is installed; onCreateContextMenu also hides this item
            // otherwise.
            if (appHelper.isWhatsAppInstalled(activity)) {
                try {
                    String txt = helper.buildShareText(activity, "WA", bookname, c, v1, verseTxt);
                    Intent whatsAppIntent = new Intent();
                    whatsAppIntent.setAction(Intent.ACTION_SEND);
                    whatsAppIntent.setPackage("com.whatsapp");
                    whatsAppIntent.putExtra(Intent.EXTRA_TEXT, txt);
                    whatsAppIntent.setType("text/plain");
                    helper.startActivityThrottled(this, whatsAppIntent);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if (id == ViewIds.menuFacebook) {
            try {
                String txt = helper.buildShareText(activity, "FB", bookname, c, v1, verseTxt);
                // The quote carries the formatted verse; the link is a store page address built
                // from this app's package name with referrer parameters.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(txt)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (id == ViewIds.menuNote) {
            VerseActionDialog.INSTANCE.showVerseDialog(activity, bookId, chapter, verse, "Fav");
        } else if (id == ViewIds.menuCopy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the share-formatted text rather than the raw verse.
            String txt = helper.buildShareText(activity, "Other", bookname, c, v1, verseTxt);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), txt);
                clipboard.setPrimaryClip(clip);
                messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
            }
        } else if (id == ICON_ID) {
            // Copies the text shown in the row's note view; this item exists only when
            // onCreateContextMenu added it for a row with a real note.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), noteTxt);
                clipboard.setPrimaryClip(clip);
                messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
            }
        } else if (id == ViewIds.menuHighlight) {
            // The row's current colour goes to the colour sheet; a background that is not a
            // ColorDrawable counts as defaultColor.
            int color = defaultColor;
            Drawable background = selectedHolder.itemView.getBackground();
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
            int pos = 0;
            if (note != null) {
                pos = note.getBg();
            }
            // With no note, or a note whose bg is 0, the colour sheet opens to pick a colour; a bg
            // such as 4 clears the highlight in the repository and on the note straight away.
            if (pos == 0) {
                // The chapter is parsed back from its string form, falling back to 1.
                showColorSheet(position, color, verse, verseTxt, bookname, helper.parseIntOrDefault(c, 1), bookId);
            } else {
                repository.setVerseFlag(bookId, chapter, verse, 0);
                if (note != null) {
                    note.setBg(0);
                    if (verseAdapter != null) {
                        verseAdapter.refreshItem(position);
                    }
                    messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.highlightRemoved)), "SHORT", 3);
                }
            }
        } else if (id == ViewIds.menuInfo) {
            // Stored in dialog so onPause and onDestroy can dismiss it.
            dialog = InfoDialogs.INSTANCE.createInfoDialog(activity, activity, verseTxt, typeface);
        } else if (id == ViewIds.menuOpenVerse) {
            // Open the verse in its book
            int dbookId = 1;
            // The book number falls back to 1 when no BookInfo matches bookId.
            BookInfo book1 = repository.getBookInfoById(activity, bookId);
            if (book1 != null) {
                dbookId = book1.getBookNumber();
            }
            helper.openVerseDetail(activity, "Verse", repository.getVerseCount(activity, dbookId), verseTxt, bookname, helper.parseIntOrDefault(v1, 1), helper.parseIntOrDefault(c, 1), dbookId, themeUtils.pickRandomImageId(activity));
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the edge-to-edge window, toolbar, inset padding, empty view and header, then queues
     * loadVerses; the list adapter is attached later by showVerses on the UI thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, no views are set up.
        if (isFinishing()) {
            return;
        }
        // Content draws under the system bars; the three inset listeners below pad the
        // coordinator, list and app bar by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Set the content view for the activity from the layout resource
        setContentView(LayoutIds.activityFavorites);
        activity = this;
        context = BibleApplication.getAppContext();
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Saved so onResume can tell whether the font setting changed.
        fontKey = helper.getFontType(this);

        // Find the toolbar in the layout
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }
        ActionBar actionBar = getSupportActionBar();

        // Check if the action bar is available
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowHomeEnabled(true);

            // The built-in title is hidden; the toolbarTitle TextView shows the screen name
            // instead.
            actionBar.setDisplayShowTitleEnabled(false);

            // Set the text of the toolbar title view
            TextView appName = findViewById(ViewIds.toolbarTitle);
            if (appName != null) {
                appName.setText(activity.getResources().getString(StringIds.favoritesTitle));
            }
        }
        if (analytics != null) {
            analytics.trackScreen(this, "Favorites");
        }
        // Accent and primary colours are looked up by their keys; accentColor is kept for the
        // recreate check in onResume.
        accentColor = helper.getThemeColor(this, "kbymqdZbx");
        int primaryColor = helper.getThemeColor(this, "prabshakForbo");
        defaultColor = ContextCompat.getColor(activity, ColorRes.defaultItemBackground);

        // Find the root view of the window
        rootView = findViewById(android.R.id.content);
        typeface = helper.getTypeface(activity);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // "Ver" defaults to 1 when the extras lack it.
            startVerse = bundle.getInt("Ver", 1);
        }
        recyclerView = findViewById(ViewIds.favoritesList);
        // Style the recycler view
        helper.setEdgeColor(recyclerView, accentColor);
        final CoordinatorLayout coordinatorLayout = findViewById(ViewIds.coordinator);
        final AppBarLayout appBarLayout = findViewById(ViewIds.appBar);
        // Apply insets for the coordinator layout to handle notches
        if (coordinatorLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets notchInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                // Side padding takes the larger of the bar and cutout insets, e.g. a 0 px bar and
                // an 88 px cutout on the left pad 88 px; the insets are returned unconsumed so
                // children still receive them.
                int leftPadding = Math.max(systemBarsInsets.left, notchInsets.left);
                int rightPadding = Math.max(systemBarsInsets.right, notchInsets.right);
                v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
                return insets;
            });
        }

        if (recyclerView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Bottom padding equal to the system bar inset lets the last row scroll above the
                // navigation bar; returning CONSUMED stops the insets from reaching the list's
                // children.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Style the app bar and apply the top inset
        if (appBarLayout != null) {
            helper.setGradientBackground(appBarLayout, accentColor, primaryColor);
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                // The app bar's top padding matches the status bar height, since the window no
                // longer fits system bars.
                v.setPadding(v.getPaddingLeft(), systemBarsInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // Create the empty view and add it to the root view
        emptyView = helper.createLoadingLayout(activity, activity);
        // emptyView is added over the content and stays visible until showVerses hides it.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            rootView.addView(emptyView);
        }

        // Create and configure the top view TextView
        titleView = helper.createTextView(activity, activity.getResources().getString(StringIds.favoritesTitle), 10);
        if (titleView != null) {
            titleView.setTypeface(typeface);
        }

        // Create and set the adapter for the top view container
        headerAdapter = new SingleViewAdapter(titleView);

        // Set the empty view to VISIBLE
        emptyView.setVisibility(View.VISIBLE);

        // Check that the executor has not been shut down
        if (!executor.isShutdown()) {
            FavoritesActivity answer = this;
            // Queues the background load; verseAdapter and layoutManager stay null until
            // showVerses runs.
            executor.execute(() -> answer.loadVerses());
            // context falls back to the activity when the application context is unavailable.
            if (context == null) {
                context = activity;
            }
            // Registering lets showContextMenu and openContextMenu from the row listeners reach
            // onCreateContextMenu.
            registerForContextMenu(recyclerView);
            // Posted so the scroll runs after the RecyclerView's current layout pass.
            if (startVerse != 0) {
                // Use a post-runnable to ensure the RecyclerView is laid out
                recyclerView.post(() -> {
                    answer.scrollToVerse();
                });
            }

            // Back presses, and the toolbar home button through onOptionsItemSelected, both end in
            // helper.finishSafely.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    helper.finishSafely(FavoritesActivity.this);
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
            ImageView imageView = findViewById(ViewIds.searchButton);
            searchView = findViewById(ViewIds.searchInput);
            // Set a listener to detect when the user presses the search button on the keyboard.
            if (searchView != null) {
                searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the keyboard search action is consumed; returning false leaves
                        // other editor actions to their default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // When the search button is pressed, trim the text from the EditText.
                            String suggestion = String.valueOf(searchView.getText()).trim();
                            // Call the main search function.
                            helper.openSearch(activity, suggestion);
                            // Dismiss the dropdown after the search is performed.
                            searchView.dismissDropDown();
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (imageView != null) {
                // The search button is tinted with the accent colour and runs the same trimmed
                // search, without dismissing the dropdown.
                imageView.setImageTintList(ColorStateList.valueOf(accentColor));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the search action button is clicked, trim the text from the EditText.
                        String suggestion = String.valueOf(searchView.getText()).trim();
                        // Call the main search function.
                        helper.openSearch(activity, suggestion);
                    }
                });
            }
        }
    }

    /**
     * Builds the verse menu for selectedHolder's row and adjusts titles and visibility from its
     * note record; with no selected row the inflated menu is left unchanged.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflate the menu resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.verseContextMenu, menu);
        MenuItem bookmarkItem = menu.findItem(ViewIds.menuBookmark);
        MenuItem colorItem = menu.findItem(ViewIds.menuHighlight);
        MenuItem shareItem = menu.findItem(ViewIds.menuWhatsApp);
        MenuItem favItem = menu.findItem(ViewIds.menuNote);
        MenuItem noteItem = menu.findItem(ViewIds.menuAddNote);
        MenuItem dictItem = menu.findItem(ViewIds.menuDictionary);
        if (selectedHolder != null) {
            VerseListAdapter.VerseHolder holder = selectedHolder;
            VerseCache vc = VerseCache.INSTANCE;
            // The note is loaded exactly as in onContextItemSelected, so the action that follows
            // sees the same record.
            if (vc.contains(holder.verseId, holder.verse, holder.chapter)) {
                note = vc.get(holder.verseId, holder.verse, holder.chapter);
            } else {
                try {
                    note = repository.loadUserRecord(holder.verseId, holder.verse, holder.chapter);
                    if (note != null) {
                        vc.put(holder.verseId, holder.verse, holder.chapter, note);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            String notetxt = "";
            if (note != null) {
                notetxt = note.getNote();
            }
            // The dictionary and add-note items are always hidden on this screen.
            dictItem.setVisible(false);
            noteItem.setVisible(false);
            // The note item is hidden when the noteFeatureFlag string is "0"; otherwise a note
            // that is neither empty nor the noNoteText placeholder retitles it to edit and adds
            // the ICON_ID copy item at order 9.
            if (activity.getResources().getString(StringIds.noteFeatureFlag).equals("0")) {
                favItem.setVisible(false);
            } else if (!(notetxt.isEmpty()) && !(notetxt.contentEquals(activity.getResources().getText(StringIds.noNoteText)))) {
                favItem.setTitle(getResources().getText(StringIds.editNote));
                menu.add(0, ICON_ID, 9, activity.getResources().getText(StringIds.copyNote));
            }

            shareItem.setVisible(appHelper.isWhatsAppInstalled(activity));
            // The bookmark title switches to remove when the record is a favourite.
            if (note != null && note.isFav()) {
                bookmarkItem.setTitle(getResources().getText(StringIds.removeBookmark));
            }
            int color = defaultColor;
            Drawable background = selectedHolder.itemView.getBackground();
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
            // The title comes from the row background compared with defaultColor, while
            // onContextItemSelected decides by note.getBg().
            if (color == defaultColor) {
                colorItem.setTitle(getResources().getText(StringIds.highlight));
            } else {
                colorItem.setTitle(getResources().getText(StringIds.removeHighlight));
            }
        }
    }


    /**
     * Inflates the toolbar menu with group dividers; the str and vid items show only when their
     * flags are enabled, and the bookmark item is always hidden. Returning true displays the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.favoritesMenu, menu);
        MenuItem reviewItem = menu.findItem(ViewIds.menuBookmark);
        MenuItem spinnerItem = menu.findItem(ViewIds.menuStr);
        MenuItem verseItem = menu.findItem(ViewIds.menuVid);
        if (!appHelper.isFlagEnabled(activity, "str")) {
            spinnerItem.setVisible(false);
        }
        if (!appHelper.isFlagEnabled(activity, "vid")) {
            verseItem.setVisible(false);
        }
        reviewItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks but lets a running loadVerses finish; its showVerses call then
        // returns early because the activity reports itself destroyed.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (verseAdapter != null) {
            verseAdapter = null;
        }
        if (recyclerView != null) {
            // Detaching the adapter lets the RecyclerView release its view holders.
            recyclerView.setAdapter(null);
        }
        if (selectedHolder != null) {
            selectedHolder = null;
        }
        if (dialog != null) {
            // Errors while dismissing are swallowed, since the dialog's window may already be gone
            // during destruction.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } catch (Exception e) {
            }
            dialog = null;
        }
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception e) {
            }
            bottomSheet = null;
        }
    }

    /**
     * Receives results delivered to this running instance, chosen by the "rhwnzGotte" extra: 1
     * saves a note's text, 2 clears it, and other values do nothing. setIntent makes later
     * getIntent calls return these extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int action = extras.getInt("rhwnzGotte", 0);
            // The book uses the same key that showColorSheet writes for the book in prefs; book,
            // chapter and verse each default to 1.
            int book = extras.getInt("establishThereforeColores", 1);
            int chapter = extras.getInt("Chap", 1);
            int verse = extras.getInt("Ver", 1);
            if (action == 1) {
                String text = extras.getString("vquickCounte", "");
                VerseCache vc = VerseCache.INSTANCE;
                // An existing cache entry takes the text; otherwise vc.update writes a new entry
                // holding it.
                VerseNote nc = vc.get(book, chapter, verse);
                if (nc != null) {
                    nc.setNote(text);
                } else {
                    vc.update(book, chapter, verse, 0, true, text, "");
                }
                if (verses != null) {
                    // Only the first list entry with matching book, chapter and verse is updated
                    // and redrawn.
                    for (int i = 0; i < verses.size(); i++) {
                        Verse v = (Verse) verses.get(i);
                        if (v.getBook() == book && v.getChapter() == chapter && v.getVerse() == verse) {
                            v.setNote(text);
                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }
                messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.noteSaved)), "LONG", 2);
            } else if (action == 2) {
                // Clearing updates the list only; VerseCache is left as it was.
                if (verses != null) {
                    for (int i = 0; i < verses.size(); i++) {
                        Verse v = (Verse) verses.get(i);
                        if (v.getBook() == book && v.getChapter() == chapter && v.getVerse() == verse) {
                            v.setNote("");
                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }
                messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.noteDeleted)), "LONG", 2);
            }
        }
    }

    /**
     * Routes toolbar menu items; each handled id returns true and unknown ids go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.actionNotes) {
            // Start the NotesActivity
            Intent intent = new Intent(this, NotesActivity.class);
            helper.startActivityThrottled(this, intent);
        } else if (id == ViewIds.menuHighlight) {
            Intent intent = new Intent(this, HighlightedVersesActivity.class);
            helper.startActivityThrottled(this, intent);
        } else if (id == ViewIds.actionContact) {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getResources().getString(StringIds.contactEmail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(StringIds.feedbackSubject) + ": " + getPackageName());
                emailIntent.setType("message/rfc822");
                // The email goes out through a chooser; a missing handler is reported to
                // Crashlytics.
                startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(StringIds.sendEmail)));
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (id == ViewIds.actionInfo) {
            Intent intent = new Intent(this, SettingsActivity.class);
            helper.startActivityThrottled(this, intent);
        } else if (id == ViewIds.menuStr) {
            helper.openUrlInApp(activity, "str");
        } else if (id == ViewIds.menuVid) {
            helper.openUrlInApp(activity, "vid");
        } else if (id == ViewIds.actionSettings) {
            Intent intent = new Intent(this, SearchActivity.class);
            // The shared search term is cleared before the search screen opens.
            BibleApplication.searchTerm = "";
            helper.startActivityThrottled(this, intent);
        } else if (id == ViewIds.actionMore) {
            Intent intent = new Intent(this, WonderfOccasio.class);
            helper.startActivityThrottled(this, intent);
        } else if (id == ViewIds.actionRemoveAds) {
            if (analytics != null) {
                analytics.trackEvent("Fav menu", "Click", "Remove ads");
            }
            String adsKey = activity.getResources().getString(StringIds.removeAdsKey);
            // The subscription screen opens only when the removeAdsKey string resource is
            // non-empty.
            if (!adsKey.isEmpty()) {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                helper.startActivityThrottled(this, intent);
            }
        } else if (id == android.R.id.home) {
            // Dispatching back runs the callback registered in onCreate, so the home button also
            // finishes through helper.finishSafely.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            // If the item doesn't match any known IDs, call the superclass implementation
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list's scroll state and dismisses any info dialog or colour sheet so none stays
     * attached to a paused window; both are nulled and rebuilt on next use.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Refreshes the search suggestions, font and theme, restores the scroll state, then drops rows
     * whose cached record is no longer a favourite.
     */
    @Override
    public void onResume() {
        super.onResume();
        context = BibleApplication.getAppContext();
        if (prefs != null) {
            // The stored suggestion set is copied into a LinkedHashSet and then an array for the
            // dropdown; a missing key gives an empty dropdown.
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, new LinkedHashSet(prefs.getStringSet("dtiresEpj", new LinkedHashSet())).toArray(new String[0]));
            if (searchView != null) {
                searchView.setAdapter(adapter);
                // Set up a listener for item click events in the search dropdown.
                FavoritesActivity answer = this;
                searchView.setOnItemClickListener((parent, v, position, id) -> {
                    answer.onSearchSuggestionClick(parent, v, position, id);
                });
            }
            // Clears the "cdinahIuc" preference each time the screen resumes.
            prefs.edit().putString("cdinahIuc", "").apply();
            if (prefs.getBoolean("mcriethNoy", false) && defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
        }

        // Reload the font when it has changed
        String newfontKey = helper.getFontType(activity);
        // Only a changed font does any work; the adapter gets the new typeface only when
        // getTypefaceByName returned one.
        if (!(newfontKey.equals(fontKey))) {
            fontKey = newfontKey;
            Typeface typeface = helper.getTypefaceByName(newfontKey);
            if (verseAdapter != null) {
                if (typeface != null) {
                    verseAdapter.setTypeface(typeface);
                }
            }
            if (titleView != null) {
                titleView.setTypeface(typeface);
            }
        }
        // A changed accent colour rebuilds the activity; recreate takes effect after this call
        // returns, so the rest of onResume still runs.
        if (helper.getThemeColor(this, "kbymqdZbx") != accentColor) {
            recreate();
        }
        // Restores the scroll position captured in onPause, if a layout manager exists by now.
        if (layoutManager != null && listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }

        if (verses != null && !verses.isEmpty()) {
            // Walks backwards so removing index i never shifts entries still to be visited: with 3
            // rows where rows 0 and 2 lost their bookmark, index 2 goes first and row 0 is still
            // at 0. Rows with no VerseCache entry are kept.
            for (int i = verses.size() - 1; i >= 0; i--) {
                Verse note = (Verse) verses.get(i); // Get the verse at the position
                int bookId = note.getBook();
                int chapter = note.getChapter();
                int verse = note.getVerse();
                // Remove verses that are no longer bookmarked
                VerseCache vc = VerseCache.INSTANCE;
                if (vc.contains(bookId, chapter, verse)) {
                    VerseNote record = vc.get(bookId, chapter, verse);
                    if (record != null && !record.isFav()) {
                        verses.remove(i); // Remove the verse at the position
                        if (verseAdapter != null) {
                            verseAdapter.notifyItemRemoved(i); // Notify the adapter that the item was removed
                        }
                    }
                }
            }
            // Reached only when the list was non-empty before pruning, so the message marks the
            // list having just been emptied.
            if (verses.isEmpty()) {
                messenger.showSnackbar(activity, rootView, String.valueOf(getResources().getText(StringIds.noFavorites)), "LONG", 0);
            }
        }
    }

    /**
     * Adds nothing beyond the default stop handling.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, light status bar appearance is turned off so the status bar icons
        // are drawn light; any failure is ignored.
        if (hasFocus) {
            WindowInsetsControllerCompat windowInsetsController =
                    new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

            try {
                windowInsetsController.setAppearanceLightStatusBars(false);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Required by VerseSelectionListener; this screen takes no action on the callback.
     */
    @Override
    public void onVerseChanged(int position, String verseText, String notetext) {
    }
}
