/*
 * Shows the user's highlighted verses in a scrolling list with a header row, loads them on one
 * background thread, and offers actions for each verse through a context menu. onCreate sets up
 * the window insets, toolbar, loading layout, header and search field, then queues loadVerses,
 * which fetches rows off the UI thread and passes them to showVerses to build the adapter. A tap
 * or long press on a row stores its holder in selectedHolder. onCreateContextMenu and
 * onContextItemSelected then read that verse's note from VerseCache, fall back to the repository
 * and cache any record it returns. onResume and onNewIntent keep the list in step with changes
 * made elsewhere: cleared highlights, a changed font or theme color, and edited or deleted notes.
 */
package kjv.bible.with.concordance.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.adapter.SingleViewAdapter;
import app.ui.adapter.VerseListAdapter;

import app.resids.AnimatorIds;
import app.resids.BaseActivity;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads2.InfoDialogs;
import ads2.ResultViewFactory;
import ads2.SnackbarHelper;
import ads2.VerseCache;

import app.dialog.VerseActionDialog;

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
 * Implements VerseSelectionListener with an empty onVerseChanged, so verse-change callbacks reach
 * this screen and are ignored.
 */
public class HighlightedVersesActivity extends BaseActivity implements VerseSelectionListener {
  private AppCompatActivity activity;
  private Context appContext;
  /**
   * A single worker thread, so loadVerses runs off the UI thread and any later task would queue
   * behind it. onCreate checks isShutdown before submitting, and onDestroy shuts it down.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final SnackbarHelper messenger = SnackbarHelper.INSTANCE;
  private LinearLayoutManager layoutManager;
  private AlertDialog dialog;
  private RelativeLayout emptyStateLayout;
  /**
   * Scroll state saved by onPause and given back to the layout manager in onResume. It stays null
   * until the first pause after the list exists.
   */
  private Parcelable savedLayoutState;
  private ConcatAdapter concatAdapter;
  private TextView header;
  private VerseListAdapter adapter;
  private RecyclerView recyclerView;
  private AutoCompleteTextView searchField;
  private SingleViewAdapter headerAdapter;
  /**
   * The list passed to the adapter in showVerses, null until that runs. Every removal from it is
   * followed by notifyItemRemoved at the same index, which keeps adapter positions in line with
   * this list.
   */
  private ArrayList verses;
  /**
   * Secondary-edition rows, loaded only when BibleApplication.extrasEnabled is set. Otherwise they
   * stay null and reach the adapter as null.
   */
  private ArrayList references;
  /**
   * Verse number taken from the "Ver" extra. 0 means there is no scroll target, and 0 is also the
   * value when the extra is missing.
   */
  private int startVerse;
  /**
   * The row that last asked for the context menu. Both menu callbacks read book, verse and chapter
   * from it, and onContextItemSelected hands off to the superclass when it is null.
   */
  private VerseListAdapter.VerseHolder selectedHolder;
  /**
   * Note record for selectedHolder, refreshed each time either menu callback runs. It may be null
   * when the verse has no stored record.
   */
  private VerseNote currentNote;
  private Typeface typeface;
  private ViewGroup rootView;
  private String fontType;
  /**
   * Theme color read in onCreate. onResume reads it again and recreates the activity when the two
   * values differ.
   */
  private int col;
  /**
   * Item background color from resources. onCreateContextMenu compares a row's background with it
   * to pick the title of the highlight menu item.
   */
  private int Endcol;

  // Helper to show the menu and track the position
  private void showRowMenu(int position, View view, VerseListAdapter.VerseHolder holder) {
    // The holder has to be stored before the menu is requested, because onCreateContextMenu reads
    // selectedHolder to choose its titles. The RecyclerView is registered for context menus in
    // onCreate.
    this.selectedHolder = holder;
    recyclerView.showContextMenu(); // This triggers onCreateContextMenu
  }

  /**
   * Long-click path. Returning true tells the adapter the long press was consumed. The holder is
   * stored first, as in showRowMenu, but this menu is opened for the pressed view rather than for
   * the RecyclerView.
   */
  private boolean openContextMenu(int position, View v, VerseListAdapter.VerseHolder holder) {
    this.selectedHolder = holder;
    openContextMenu(v); // This triggers onCreateContextMenu
    return true;
  }

  /**
   * Inflates the verse menu and fits it to the selected row: note lookup, the note item's title,
   * an added copy-note entry, WhatsApp visibility, the bookmark title and the highlight title.
   * When selectedHolder is null the menu is shown just as inflated.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    getMenuInflater().inflate(AnimatorIds.verseContextMenu, menu);

    // Find items once to avoid redundant lookups

    MenuItem menuItem = menu.findItem(ViewIds.bookmark);
    MenuItem removeItem = menu.findItem(ViewIds.removeHighlight);
    MenuItem whatsappItem = menu.findItem(ViewIds.whatsapp);
    MenuItem removeM = menu.findItem(ViewIds.note);
    MenuItem OptionA = menu.findItem(ViewIds.optionA);
    MenuItem Download = menu.findItem(ViewIds.download);

    if (selectedHolder != null) {
      // The cache key order here is (verseId, verse, chapter), the same order the repository call
      // and onContextItemSelected use.
      if (VerseCache.INSTANCE.contains(
          selectedHolder.verseId, selectedHolder.verse, selectedHolder.chapter)) {
        currentNote =
            VerseCache.INSTANCE.get(
                selectedHolder.verseId, selectedHolder.verse, selectedHolder.chapter);
      } else {
        // A failed repository read is reported to Crashlytics, and currentNote keeps whatever
        // value it had before this call.
        try {
          currentNote =
              repository.loadUserRecord(
                  selectedHolder.verseId, selectedHolder.verse, selectedHolder.chapter);
          // Only non-null results are cached, so a verse with no record is looked up in the
          // repository again each time the menu opens.
          if (currentNote != null) {
            VerseCache.INSTANCE.put(
                selectedHolder.verseId,
                selectedHolder.verse,
                selectedHolder.chapter,
                currentNote);
          }
        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
      String noteText = "";
      if (currentNote != null) {
        noteText = currentNote.getNote();
      }

      // Logic for Download/Options
      Download.setVisible(false);
      OptionA.setVisible(false);

      // A notesEnabled string of "0" hides the note item. Otherwise, a note that is not empty and
      // differs from the default note text turns the item into an edit entry and adds a copy-note
      // item with id 5373 at order 9. onContextItemSelected handles that item by the same literal
      // id.
      if (getResources().getString(StringIds.notesEnabled).equals("0")) {
        removeM.setVisible(false);
      } else if (!noteText.isEmpty()
          && !noteText.contentEquals(context.getResources().getText(StringIds.defaultNote))) {
        removeM.setTitle(getResources().getText(StringIds.editNote));
        menu.add(0, 5373, 9, context.getResources().getText(StringIds.copyNote));
      }

      // Checked again each time the menu opens, so installing or removing the app changes the menu
      // without restarting this screen.
      whatsappItem.setVisible(deviceUtils.isWhatsAppInstalled(context));

      // Without a note record, the bookmark item keeps its inflated title.
      if (currentNote != null) {
        if (currentNote.isFav()) {
          menuItem.setTitle(getResources().getText(StringIds.removeBookmark));
        } else {
          menuItem.setTitle(getResources().getText(StringIds.addBookmark));
        }
      }

      // The row background tells whether it still has the default color
      int currentColor = Endcol;
      // Endcol is kept as the value when the background is not a ColorDrawable, so such rows get
      // the highlight title. For example, a ColorDrawable whose color equals Endcol shows
      // highlightTitle, and any other color shows removeHighlightTitle.
      Drawable d = selectedHolder.itemView.getBackground();
      if (d instanceof ColorDrawable) {
        currentColor = ((ColorDrawable) d).getColor();
      }
      if (currentColor == Endcol) {
        removeItem.setTitle(getResources().getText(StringIds.highlightTitle));
      } else {
        removeItem.setTitle(getResources().getText(StringIds.removeHighlightTitle));
      }
    }
  }

  /**
   * Group dividers are switched on before inflating. The str and vid items show only when their
   * device flags are on. The remove-highlight item is hidden in this menu, so removal is reached
   * only through the per-row context menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuCompat.setGroupDividerEnabled(menu, true);
    // Inflate your menu XML
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(AnimatorIds.highlightedMenu, menu);
    MenuItem rem = menu.findItem(ViewIds.removeHighlight);
    MenuItem str1 = menu.findItem(ViewIds.str);
    MenuItem vid = menu.findItem(ViewIds.vid);
    if (!deviceUtils.isFlagEnabled(context, "str")) {
      str1.setVisible(false);
    }
    if (!deviceUtils.isFlagEnabled(context, "vid")) {
      vid.setVisible(false);
    }

    rem.setVisible(false);

    // Return true to display the menu
    return true;
  }

  /**
   * Runs after onCreate and on each return from another screen. It refreshes the search history
   * dropdown, font and theme, restores the scroll position, and drops rows whose highlight was
   * cleared while this screen was in the background.
   */
  @Override
  public void onResume() {
    super.onResume();
    appContext = BibleApplication.getAppContext();
    if (prefs != null) {
      // Copy the saved search history into the dropdown adapter.
      Set<String> savedHistory = prefs.getStringSet("dtiresEpj", new LinkedHashSet<>());
      // The set from getStringSet is copied before being turned into an array, and the array is
      // built from that copy. A missing key gives an empty dropdown.
      String[] historyArray = new LinkedHashSet<String>(savedHistory).toArray(new String[0]);

      // This local variable hides the adapter field, so the VerseListAdapter field is not touched
      // in this block.
      ArrayAdapter<String> adapter =
          new ArrayAdapter<String>(
              this, android.R.layout.simple_dropdown_item_1line, historyArray);

      // searchField is assigned in onCreate only while the executor is running, so it can still be
      // null here.
      if (searchField != null) {
        searchField.setAdapter(adapter);

        // Handle Suggestion Click
        searchField.setOnItemClickListener(HighlightedVersesActivity.this::onSuggestionSelected);
      }
      // The string stored under this key is reset to empty on every resume.
      prefs.edit().putString("cdinahIuc", "").apply();
      // preferences is created here only when this flag is set and the field is still null.
      // onCreate normally creates it already.
      if (prefs.getBoolean("mcriethNoy", false)) {
        if (preferences == null) {
          preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
      }
    }
    // --- FONT CHECK ---
    String currentDbFont = appUtils.getFontType(context);

    // fontType was read in onCreate, so this branch runs only after the font setting has changed.
    // currentDbFont must not be null, because equals is called on it.
    if (!currentDbFont.equals(fontType)) {
      // If it changed, update the variable and the UI
      fontType = currentDbFont;
      Typeface updatedTypeface = appUtils.getTypefaceByName(fontType);

      // The adapter is updated only with a non-null typeface, but the header receives
      // updatedTypeface even when it is null.
      if (adapter != null && updatedTypeface != null) {
        adapter.setTypeface(updatedTypeface); // Function to update adapter typeface
      }
      if (header != null) header.setTypeface(updatedTypeface);
    }

    // --- THEME COLOR CHECK ---
    int currentAccent = appUtils.getThemeColor(this, "kbymqdZbx");

    // If the theme color has changed, recreate the activity
    if (currentAccent != col) {
      // recreate() rebuilds the activity so that views tinted with the theme color pick up the new
      // one. The code below still runs in this instance.
      recreate();
    }
    // Restores the position saved in onPause. It is skipped while the layout manager or the saved
    // state is still null, for example before the first load or the first pause.
    if (layoutManager != null && savedLayoutState != null) {
    layoutManager.onRestoreInstanceState(savedLayoutState);}
    if (verses != null && !verses.isEmpty()) {
      // Walks backward so that removing index i does not shift the indices still to be visited.
      // Example: with rows 0 to 4 and rows 1 and 3 cleared, row 3 is removed first, then row 1,
      // and rows 0, 2 and 4 remain.
      for (int i = verses.size() - 1; i >= 0; i--) {
        Verse v = (Verse) verses.get(i);
        int bId = v.getBook();
        int cId = v.getChapter();
        int vNum = v.getVerse();

        // Drop verses whose highlight was removed in the cache
        if (VerseCache.INSTANCE.contains(bId, cId, vNum)) {
          // A cached background of 0 marks a removed highlight, the same value the remove action
          // writes with setBg(0). The key here is (book, chapter, verse), taken from the Verse
          // itself.
          VerseNote cachedNote =
              VerseCache.INSTANCE.get(bId, cId, vNum);
          if (cachedNote != null && cachedNote.getBg() == 0) {
            verses.remove(i);
            if (adapter != null) adapter.notifyItemRemoved(i);
          }
        }
      }

      // Check if the list is now empty to show the message
      if (verses.isEmpty()) {
        // Only a snackbar reports the empty list here. The visibility of emptyStateLayout is not
        // changed in this path.
        messenger.showSnackbar(
                context,
                rootView,
                String.valueOf(getResources().getText(StringIds.noHighlights)),
                "LONG",
                0);
      }
    }
  }


  /**
   * Acts on the chosen item for selectedHolder. It refreshes currentNote through the same
   * cache-then-repository path as onCreateContextMenu and reads the shown text and book name from
   * the row's views. It then dispatches on the item id: each matched id returns true, and all
   * other ids go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (selectedHolder == null) return super.onContextItemSelected(item);
    // This is the position inside the VerseListAdapter, not the ConcatAdapter, so it indexes
    // verses directly without the header offset. It is RecyclerView.NO_POSITION (-1) when the
    // holder is no longer bound.
    int pos = selectedHolder.getBindingAdapterPosition();
    final int bookId = selectedHolder.verseId;
    final int verse = selectedHolder.verse;
    final int chapter = selectedHolder.chapter;
    final VerseCache cache = VerseCache.INSTANCE;
    // --- Unify the Data Retrieval (SQL vs Cache) ---
    if (cache.contains(bookId, verse, chapter)) {
      currentNote = cache.get(bookId, verse, chapter);
    } else {
      try {

        currentNote = repository.loadUserRecord(bookId, verse, chapter);

        if (currentNote != null) {
          cache.put(bookId, verse, chapter, currentNote);
        }
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

    // --- Cleanly Extract Data from Holder ---
    final String realChapter = String.valueOf(selectedHolder.chapter);
    // The text and book name come from what the row displays, not from the Verse object, so
    // sharing and copying use the displayed strings.
    final TextView t2 = selectedHolder.textView;
    final TextView b1 = selectedHolder.bookNameView;

    // Clean up the verse string (e.g., remove colons)
    final String realVerse = String.valueOf(verse).replace(":", "");
    final String realText = String.valueOf(t2.getText());
    final String realBookName = String.valueOf(b1.getText());

    // Safely get note if it exists
    String note = (currentNote != null) ? currentNote.getNote() : "";

    // --- The Centralized Switch Logic ---
    int id = item.getItemId();

    // Toggling a bookmark needs an existing note. Without one, this item changes nothing but still
    // returns true. The database is toggled first, then the in-memory flag is flipped from the
    // state read before the call, and the snackbar reports the new state.
    if (id == ViewIds.bookmark) { // BOOKMARK
      if (currentNote != null) {
        boolean currentColorState = currentNote.isFav();
        // 1. Tell Database
        repository.toggleVerseBookmark(bookId, verse, chapter);
        // 2. Update Memory
        currentNote.setFav(!currentColorState);

        // 3. User Feedback
        if (!currentColorState) messenger.showSnackbar(
                context,
                rootView,
                getString(StringIds.bookmarkAdded),
                "SHORT",
                1);
        else messenger.showSnackbar(
                context, rootView, getString(StringIds.bookmarkRemoved), "SHORT", 1);
        // 4. Update UI Immediately
        if (adapter != null) {
          // pos is an inner adapter position, which is what VerseListAdapter expects here.
          adapter.notifyItemChanged(pos);
        }
      }
      return true;

    } else if (id == ViewIds.share) { // SHARE
      // The catch covers only Resources.NotFoundException from the string lookups in this block.
      try {
        String shareMessage =
            appUtils.buildShareText(
                this.context,
                "Other",
                realBookName,
                realVerse, // Note: Pass the cleaned verse
                realChapter,
                realText);

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.shareSubject));
        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
        i.setType("text/plain");
        startActivity(Intent.createChooser(i, getResources().getString(StringIds.shareVia)));

      } catch (android.content.res.Resources.NotFoundException e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      return true;

    } else if (id == ViewIds.whatsapp) { // WHATSAPP
      // The installed check runs before any intent is built. A failure to start the activity is
      // still caught and reported.
      if (deviceUtils.isWhatsAppInstalled(context)) {
        try {
          String myString =
              appUtils.buildShareText(
                  this.context,
                  "WA",
                  realBookName,
                  realVerse, // Note: Pass the cleaned verse
                  realChapter,
                  realText);
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          // setPackage limits the intent to that single app, so no chooser is shown.
          sendIntent.setPackage("com.whatsapp");
          sendIntent.putExtra(Intent.EXTRA_TEXT, myString);
          sendIntent.setType("text/plain");
          appUtils.startActivityThrottled(this, sendIntent);
        } catch (ActivityNotFoundException e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
      return true;

    } else if (id == ViewIds.facebook) { // FACEBOOK
      // Builds a link share whose quote is the formatted verse and whose content URL is this app's
      // store page, with referrer parameters built from the package name. Any exception is
      // reported, and the item still counts as handled.
      try {
        String desc =
            appUtils.buildShareText(
                this.context, "FB", realBookName, realVerse, realChapter, realText);
        Uri uri =
            Uri.parse(
                "https://play.google.com/store/apps/details?id="
                    + getPackageName()
                    + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                    + getPackageName());
        ShareLinkContent content = new ShareLinkContent.Builder().setQuote(desc).setContentUrl(uri).build();
        new ShareDialog(this).show(content);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      return true;

    } else if (id == ViewIds.note) { // NOTES
      // "Mark" is the same mode string that showVerses passes to ResultViewFactory.
      VerseActionDialog.INSTANCE.showVerseDialog(
          this.context, bookId, verse, chapter, "Mark");
      return true;

    } else if (id == ViewIds.copy) { // COPY TEXT
      // The copied text uses the same "Other" format as the share action. If the clipboard service
      // is unavailable, nothing is copied and no snackbar appears.
      ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      String strToStore =
          appUtils.buildShareText(
              this.context, "Other", realBookName, realVerse, realChapter, realText);
      if (clipboard != null) {
        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipLabel), strToStore));
        messenger.showSnackbar(
                this.context,
                rootView,
                String.valueOf(getResources().getText(StringIds.copied)),
                "SHORT",
                0);
      }
      return true;

    } else if (id == 5373) { // COPY NOTE (added in onCreateContextMenu)
      // Copies the note text read above, which is empty when the verse has no note record.
      ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipLabel), note));
        messenger.showSnackbar(
                this.context,
                rootView,
                String.valueOf(getResources().getText(StringIds.copied)),
                "SHORT",
                0);
      }
      return true;

    } else if (id == ViewIds.removeHighlight) { // REMOVE HIGHLIGHT
      // Needs a note with a non-zero background, otherwise nothing changes. The database flag is
      // cleared before the in-memory note, and the row at pos is removed from verses with a
      // matching notifyItemRemoved, so the list and the adapter stay in line.
      if (currentNote != null && currentNote.getBg() != 0) {
        // Update DB
        repository.setVerseFlag(bookId, verse, chapter, 0);
        currentNote.setBg(0);
        messenger.showSnackbar(
                this.context,
                rootView,
                String.valueOf(getResources().getText(StringIds.highlightRemoved)),
                "SHORT",
                3);

        // Update UI
        verses.remove(pos);
        if (adapter != null) adapter.notifyItemRemoved(pos);

        // The same layout used for loading is made visible as the empty indicator once the last
        // row is gone.
        if (verses.isEmpty()) emptyStateLayout.setVisibility(RelativeLayout.VISIBLE);
      }
      return true;

    } else if (id == ViewIds.info) { // DIALOG
      // The dialog is kept in a field so that onPause and onDestroy can dismiss it.
      dialog =
          InfoDialogs.INSTANCE.createInfoDialog(
              this.context, activity, realText, typeface);
      return true;

    } else if (id == ViewIds.openVerse) { // OPEN VERSE
      // With no book metadata, the book number falls back to 1. The chapter and verse strings are
      // also parsed with a fallback of 1, so an unreadable value still opens a verse instead of
      // throwing.
      BookInfo metadata = repository.getBookInfo(this.context, bookId);
      int actualBookId = (metadata != null) ? metadata.getBookNumber() : 1; // Default to 1 if missing

      // Get Book Name and open
      this.appUtils.openVerseDetail(
          this.context,
          "Verse",
          repository.getVerseCount(this.context, actualBookId),
          realText, // The verse text
          realBookName, // The book name
          this.appUtils.parseIntOrDefault(realChapter, 1),
          this.appUtils.parseIntOrDefault(realVerse, 1),
          actualBookId,
          themeUtils.pickRandomImageId(this.context));
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the edge-to-edge layout, toolbar, theme colors, inset listeners, loading layout and
   * header, then starts the background load. It returns right after the superclass call if the
   * activity is already finishing, before any view is set.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isFinishing()) return;
    // With the window drawing behind the system bars, the padding for the bars comes only from the
    // inset listeners registered below.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    this.activity = this;
    setContentView(LayoutIds.activityHighlighted);
    appContext = BibleApplication.getAppContext();

    if (preferences == null) {
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    fontType = appUtils.getFontType(this);
    Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
    setSupportActionBar(toolbar);
    if (toolbar != null && toolbar.getOverflowIcon() != null) {
      toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);

      TextView titleTextView = (TextView) findViewById(ViewIds.toolbarTitle);
      if (titleTextView != null) {
        titleTextView.setText(context.getResources().getString(StringIds.highlightedTitle));
      }
    }

    if (analytics != null) analytics.trackScreen(this, "Highlighted");

    // col is kept for the theme check in onResume. accentColor is used only for the app bar
    // gradient.
    this.col = appUtils.getThemeColor(this, "kbymqdZbx");
    final int accentColor = appUtils.getThemeColor(this, "prabshakForbo");
    this.Endcol = ContextCompat.getColor(context, ColorRes.itemBackground);
    rootView = (ViewGroup) findViewById(android.R.id.content);
    typeface = appUtils.getTypeface(context);
    // --- RETRIEVE THE PASSED VERSE ---
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Defaults to 0, meaning there is no verse to scroll to.
      startVerse = extras.getInt("Ver", 0);
    }
    recyclerView = findViewById(ViewIds.recyclerView);
    appUtils.setEdgeColor(recyclerView, col);

    CoordinatorLayout root = findViewById(ViewIds.coordinator); // Parent
    AppBarLayout appBar = findViewById(ViewIds.appBar);
    if (root != null) {
      ViewCompat.setOnApplyWindowInsetsListener(
          root,
          (v, insets) -> {
            Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

            // Horizontal padding: the larger of the two insets on each side
            int paddingLeft = Math.max(sysBars.left, cutout.left);
            int paddingRight = Math.max(sysBars.right, cutout.right);

            // Only left and right padding change here. Example: a system-bar left inset of 0 and a
            // cutout left inset of 80 give a left padding of 80.
            v.setPadding(paddingLeft, v.getPaddingTop(), paddingRight, v.getPaddingBottom());

            // Insets are passed on to the children
            return insets;
          });
    }
    if (recyclerView != null) {
      // Bottom padding lets the last row scroll clear of the navigation bar. Returning CONSUMED
      // keeps these insets from reaching the RecyclerView's children.
      ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
        int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
        return WindowInsetsCompat.CONSUMED;
      });
    }

    // Apply Top Padding to the AppBarLayout (The Colored Part)
    if (appBar != null) {
      // The gradient is drawn from col to accentColor and does not depend on the padding the
      // listener sets later.
      appUtils.setGradientBackground(appBar, col, accentColor);
      ViewCompat.setOnApplyWindowInsetsListener(
          appBar,
          (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());

            // Only the top padding changes, the other sides keep their values
            v.setPadding(
                v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());

            return insets;
          });
    }

    // One layout serves as the loading indicator and later as the empty indicator. It is added to
    // the content root only while the activity is neither finishing nor destroyed.
    emptyStateLayout = appUtils.createLoadingLayout(context, activity);

    // Add the loading layout to the root view
    if (!activity.isFinishing() && !activity.isDestroyed()) {
      rootView.addView(emptyStateLayout);
    }
    // The header becomes the first row of the ConcatAdapter, which is why scroll positions for
    // data rows add 1.
    header =
        appUtils.createTextView(
            context,
            getResources().getString(StringIds.highlightedTitle),
            10);
    if (header != null) {
      header.setTypeface(typeface);
    }
    headerAdapter = new SingleViewAdapter(header);

    // Show the loading layout while fetching
    emptyStateLayout.setVisibility(View.VISIBLE);
    // Everything in this block, including context-menu registration, back handling and search
    // wiring, is skipped if the executor has already been shut down.
    if (!executor.isShutdown()) {

      // loadVerses runs on the worker thread and posts its results back. The views it leads to,
      // such as the loading layout and header, are created above, before this submission.
      HighlightedVersesActivity.this.executor.execute(HighlightedVersesActivity.this::loadVerses);

      if (appContext == null) appContext = context;
      // Registration lets showContextMenu on the RecyclerView open the menu built in
      // onCreateContextMenu.
      registerForContextMenu(recyclerView);

      // Scroll to the passed verse
      if (startVerse != 0) {
        // Posted so the scroll runs after the current layout pass. It returns early while verses
        // or the layout manager is still null, and showVerses scrolls again once the data arrives.
        recyclerView.post(
            () -> {
              scrollToStartVerse();
            });
      }

      // Back presses go through finishSafely instead of the default handling. The toolbar home
      // item reaches this callback through onOptionsItemSelected.
      OnBackPressedCallback callback =
          new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
              HighlightedVersesActivity.this.appUtils.finishSafely(HighlightedVersesActivity.this);
            }
          };

      this.getOnBackPressedDispatcher().addCallback(this, callback);
      ImageView button = findViewById(ViewIds.searchButton);
      searchField = findViewById(ViewIds.searchField);
      // Handle the "Search" key on keyboard
      if (searchField != null) {
        // Only IME_ACTION_SEARCH is handled. Other editor actions return false, so the default
        // handling still applies.
        searchField.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Check if the action was "Search"
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                  // The query is trimmed and then passed to openSearch even when it is empty.
                  String query = String.valueOf(searchField.getText()).trim();
                  appUtils.openSearch(HighlightedVersesActivity.this.context, query);
                  searchField.dismissDropDown(); // Removes history
                  // Return true to consume the event
                  return true;
                }
                // Return false if you didn't handle the event
                return false;
              }
            });
      }
      // Search button, if the layout has one
      if (button != null) {

        // Apply your color
        button.setImageTintList(ColorStateList.valueOf(col));

        // Listener for Button Click
        button.setOnClickListener(
            new View.OnClickListener() {
              // Same search path as the keyboard action, except that the history dropdown is not
              // dismissed.
              @Override
              public void onClick(View v) {
                String query = String.valueOf(searchField.getText()).trim();
                appUtils.openSearch(HighlightedVersesActivity.this.context, query);
              }
            });
      }
    }
  }

  /**
   * Runs on the executor thread. The main list is loaded with an empty edition string, and the
   * secondary edition is loaded only when BibleApplication.extrasEnabled is set. Both lists reach
   * the UI thread in one posted call, so the adapter is built from the pair together.
   */
  private void loadVerses() {
    if (HighlightedVersesActivity.this.context == null) return;
    HighlightedVersesActivity me = HighlightedVersesActivity.this;
    // 1. DATA FETCHING (Background Thread)
    final ArrayList v1 = HighlightedVersesActivity.this.repository.loadRecentVerses(me.context, "");
    final ArrayList ref =
        BibleApplication.extrasEnabled
            ? me.repository.loadRecentVerses(
            me.context, me.context.getResources().getString(StringIds.secondaryEdition))
            : null;

    // 2. SINGLE UI THREAD UPDATE
    HighlightedVersesActivity.this.runOnUiThread(
        () -> {
          HighlightedVersesActivity.this.showVerses(v1, ref);
        });
  }

  /**
   * Runs on the UI thread. It stops if the activity is finishing or destroyed, because the views
   * it would update may be gone.
   */
  private void showVerses(ArrayList v1, ArrayList ref) {
    if (isFinishing()) return;
    if (isDestroyed()) return;

    HighlightedVersesActivity me = HighlightedVersesActivity.this;
    // Update Global State
    verses = v1;
    references = ref;

    // 1. Handle Empty State
    if (verses.isEmpty()) {
      // With no rows, the loading layout is hidden and no layout manager or adapter is created.
      // Code that runs later therefore has to allow adapter and layoutManager to be null.
      messenger.showSnackbar(
          me.context,
          rootView,
          String.valueOf(getResources().getText(StringIds.noHighlights)),
          "LONG",
          0);
      emptyStateLayout.setVisibility(View.INVISIBLE);
      return;
    }

    // 2. Initialize Layout Manager
    layoutManager = new LinearLayoutManager(me.context);
    recyclerView.setLayoutManager(layoutManager);

    // 3. Create Adapter & Glue Listeners
    adapter =
        ResultViewFactory.INSTANCE.createView(
            HighlightedVersesActivity.this.appContext,
            verses,
            references,
            HighlightedVersesActivity.this.emptyStateLayout,
            "Mark");

    // Listeners (Context Menu in Highlight Mode)
    adapter.setItemClickListener(
        (pos, view, holder) -> {
          // A plain tap also opens the context menu, opened for the RecyclerView.
          showRowMenu(pos, view, holder);
        });

    // Listeners (Long Click)
    adapter.setOnLongClickListener(
        (pos, view, holder) -> {
          return openContextMenu(pos, view, holder);
        });

    // 4. Assemble the List (Header + Data)
    RecyclerView.Adapter[] adapters = {headerAdapter, adapter};
    // The header comes first, so data row i sits at ConcatAdapter position i + 1.
    concatAdapter = new ConcatAdapter(adapters);
    recyclerView.setAdapter(concatAdapter);
    // This scroll covers the case where the posted scroll from onCreate ran before any data
    // existed.
    if (startVerse != 0) {
      scrollToStartVerse();
    }

    // 5. Finish Loading
    emptyStateLayout.setVisibility(View.GONE);
  }

  /**
   * Matches only the verse number, not the book or chapter, so the first row with that number
   * wins. Example: with startVerse 3 and rows for verses 7, 3 and 3, the match is at index 1,
   * which scrolls to position 2.
   */
  private void scrollToStartVerse() {

    HighlightedVersesActivity me = HighlightedVersesActivity.this;
    if (me.verses == null || me.layoutManager == null) return;
    for (int i = 0; i < me.verses.size(); i++) {
      if (((Verse) me.verses.get(i)).getVerse() == me.startVerse) {
        // Position 0 of the ConcatAdapter is the header row.
        recyclerView.scrollToPosition(i + 1);
        return;
      }
    }
  }

  /**
   * The dropdown adapter set in onResume holds strings, so the cast matches what was put into it.
   */
  private void onSuggestionSelected(AdapterView parent, View view, int position, long id) {
    // Runs when the user picks an entry from the dropdown
    String selectedText = (String) parent.getItemAtPosition(position);

    appUtils.openSearch(context, selectedText);
  }

  /**
   * Handles intents delivered to this existing instance. The action extra selects the case: 1
   * stores new note text in VerseCache and in the matching row, 2 clears the matching row's note.
   * Any other value only replaces the stored intent.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Loop counter shared by both cases; only one case runs, so it starts at 0 for whichever one
    // does.
    int index = 0;
    setIntent(intent);
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // 1. Read all the extras in one go
      int action = extras.getInt("rhwnzGotte", 0);
      // Book, chapter and verse each default to 1 when the extra is missing.
      int targetBook =
          extras.getInt("establishThereforeColores", 1);
      int targetChapter = extras.getInt("Chap", 1);
      int targetVerse = extras.getInt("Ver", 1);

      // --- CASE 1: NOTE CREATED OR UPDATED ---
      if (action == 1) {
        String newNoteText = extras.getString("vquickCounte", "");

        // Update the cached note, or add one to the cache
        VerseNote updatedNote = VerseCache.INSTANCE.get(
                targetBook, targetChapter, targetVerse);
        // An existing cached note is edited in place. Otherwise a cache entry is created with
        // background 0, a true flag and the new text. The lookup order here is (book, chapter,
        // verse).
        if (updatedNote != null) {
          updatedNote.setNote(newNoteText);
        } else {
          VerseCache.INSTANCE.update(targetBook,
                  targetChapter, targetVerse, 0, true, newNoteText, "");
        }
        // Loop through your data list to find the matching verse
        if (verses != null) {
          // Stops at the first row with the same book, chapter and verse, so only that row is
          // refreshed.
          for (; index < verses.size(); index++) {
            Verse item = (Verse) verses.get(index);
            if (item.getBook() == targetBook
                && item.getChapter() == targetChapter
                && item.getVerse() == targetVerse) {
              // A. Update the data source
              item.setNote(newNoteText);

              // B. Tell the adapter to refresh ONLY this row
              if (adapter != null) {
                // index is an inner adapter position, the same index used in verses.
                adapter.notifyItemChanged(index);
              }
              break; // Stop looping once found
            }
          }
        }
        messenger.showSnackbar(
            context,
            rootView,
            String.valueOf(getResources().getText(StringIds.noteSaved)),
            "LONG",
            2);
      }

      // --- CASE 2: NOTE DELETED ---
      else if (action == 2) {
        // In the delete case the cache is not touched, only the row that is displayed.
        if (verses != null) {
          for (; index < verses.size(); index++) {
            Verse item = (Verse) verses.get(index);
            if (item.getBook() == targetBook
                && item.getChapter() == targetChapter
                && item.getVerse() == targetVerse) {
              item.setNote("");

              if (adapter != null) {
                adapter.notifyItemChanged(index);
              }
              break;
            }
          }
        }
        messenger.showSnackbar(
            context,
            rootView,
            String.valueOf(getResources().getText(StringIds.noteDeleted)),
            "LONG",
            2);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Each handled item returns true, and unknown ids go to the superclass. Screens are opened
   * through startActivityThrottled, except the mail chooser, which uses startActivity directly.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == ViewIds.bookmark) {
      Intent favIntent = new Intent(this, FavoritesActivity.class);
      appUtils.startActivityThrottled(this, favIntent);
    } else if (itemId == ViewIds.notes) {
      Intent notesIntent = new Intent(this, NotesActivity.class);
      appUtils.startActivityThrottled(this, notesIntent);
    } else if (itemId == ViewIds.feedback) {
      // The message/rfc822 type narrows the chooser to mail handlers. The catch reports a failure
      // to start the chooser.
      try {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(
            Intent.EXTRA_EMAIL,
            new String[] {
              getResources().getString(StringIds.supportEmail)
            });
        i.putExtra(
            Intent.EXTRA_SUBJECT,
            getResources().getString(StringIds.feedbackSubject)
                + ": "
                + getPackageName());
        i.setType("message/rfc822");
        startActivity(
            Intent.createChooser(i, getResources().getString(StringIds.sendEmail)));
      } catch (android.content.ActivityNotFoundException ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
      }
    } else if (itemId == ViewIds.mainScreen) {
      Intent mainIntent = new Intent(this, SearchActivity.class);
      // The shared search term is cleared before the search screen opens.
      BibleApplication.searchTerm = "";
      appUtils.startActivityThrottled(this, mainIntent);
    } else if (itemId == ViewIds.intro) {
      Intent introSeen = new Intent(this, SettingsActivity.class);
      appUtils.startActivityThrottled(this, introSeen);
    } else if (itemId == ViewIds.str) {
      appUtils.openUrlInApp(context, "str");
    } else if (itemId == ViewIds.vid) {
      appUtils.openUrlInApp(context, "vid");
    } else if (itemId == ViewIds.removeAds) {
      if (analytics != null) {
        analytics.trackEvent("High menu", "Click", "Remove ads");
      }
      // An empty removeAdsKey string makes this item do nothing beyond logging the analytics event
      // above.
      if (!context.getResources().getString(StringIds.removeAdsKey).isEmpty()) {
        Intent purchaseIntent = new Intent(this, SubscriptionActivity.class);
        appUtils.startActivityThrottled(this, purchaseIntent);
      }
    } else if (itemId == ViewIds.updates) {
      Intent updatesIntent = new Intent(this, WonderfOccasio.class);
      appUtils.startActivityThrottled(this, updatesIntent);
    } else if (itemId == android.R.id.home) {
      // The home arrow goes through the back dispatcher, so the callback registered in onCreate
      // handles it.
      this.getOnBackPressedDispatcher().onBackPressed();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Saves the scroll state for onResume and closes any info dialog still showing, so it does not
   * outlive the paused window.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Save the list position
    if (layoutManager != null) {
      savedLayoutState = layoutManager.onSaveInstanceState();
    }
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog.cancel();
      dialog = null;
    }
  }

  /**
   * Verse selection callbacks are accepted and ignored on this screen.
   */
  @Override
  public void onVerseChanged(int bookId, String chapter, String verse) {}

  /**
   * Shuts the worker down so no new load can start. A load already running still posts to
   * showVerses, which checks isDestroyed first. Detaching the adapter and clearing the holder and
   * dialog drops their references to this instance's views.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (executor != null && !executor.isShutdown()) {
      executor.shutdown();
    }

    // Clean up Adapter
    if (adapter != null) {
      adapter = null;
    }

    if (recyclerView != null) {
      recyclerView.setAdapter(null);
    }

    this.selectedHolder = null;

    if (dialog != null) {
      try {
        if (dialog.isShowing()) {
          dialog.dismiss();
          dialog.cancel();
        }
      } catch (Exception ignored) {
      }
      dialog = null;
    }
  }

  /**
   * Each time the window gains focus, the status bar icons are set to the light style. Any
   * exception from that call is ignored.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      WindowInsetsControllerCompat insetsController =
          new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
      try {
        insetsController.setAppearanceLightStatusBars(false);
      } catch (Exception ignored) {
      }
    }
  }
}
