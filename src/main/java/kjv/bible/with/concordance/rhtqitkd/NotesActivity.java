/*
 * Shows the user's verse notes in a list and lets each note be bookmarked, colored, copied,
 * shared, annotated or opened in detail. onCreate starts loadNotes on a single-thread executor,
 * which reads the notes from the repository and hands them back to the UI thread, where showNotes
 * builds the adapter behind a title header. A tap or long press stores the row's holder in
 * selectedHolder and opens the context menu; onCreateContextMenu and onContextItemSelected look up
 * the VerseNote in VerseCache first and then in the repository. Picking a color goes through
 * showColorPicker, which writes the verse to preferences and shows a bottom sheet whose actions
 * reach onActionButtonClick, and that method reads those preferences back. onNewIntent and
 * onResume keep the loaded list and the cache in step after a note is edited or deleted elsewhere.
 */
package kjv.bible.with.concordance.rhtqitkd;

import android.app.Activity;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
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

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.WonderfOccasio;
import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.activities.HighlightedVersesActivity;
import kjv.bible.with.concordance.activities.SearchActivity;
import kjv.bible.with.concordance.ui.SettingsActivity;

import app.resids.AnimatorIds;
import app.resids.BaseActivity;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import app.dialog.VerseActionDialog;

import app.ui.adapter.SingleViewAdapter;
import app.ui.adapter.VerseListAdapter;

import model.BookInfo;
import model.Verse;
import model.VerseNote;

import callbacks.VerseSelectionListener;

import ads2.InfoDialogs;
import ads2.ResultViewFactory;
import ads2.SnackbarHelper;
import ads2.VerseCache;

/**
 * Implements VerseSelectionListener with an empty onVerseChanged; all list interaction is wired
 * through adapter lambdas in showNotes.
 */
public class NotesActivity extends BaseActivity implements VerseSelectionListener {

    /**
     * Bottom sheet from showColorPicker; onActionButtonClick, onPause and onDestroy dismiss it and
     * set it to null.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Built in showNotes and left null when the loaded list is empty, so each use below checks it
     * for null first.
     */
    private VerseListAdapter notesAdapter;
    private ConcatAdapter concatAdapter;
    /**
     * Holds titleView as the single row before the notes, which is why scrollToVerse adds one to a
     * note's index.
     */
    private SingleViewAdapter headerAdapter;
    private ViewGroup contentView;
    private RecyclerView recyclerView;
    private AutoCompleteTextView searchField;
    private LinearLayoutManager layoutManager;
    /**
     * Verse from the Ver extra; 0 means no extras arrived, and then no scroll is attempted.
     */
    private int verseNumber;
    /**
     * Scroll state saved from layoutManager in onPause and handed back to it in onResume.
     */
    private Parcelable listState;
    private AlertDialog dialog;
    /**
     * Replaced from BibleApplication in onCreate and onResume; onCreate falls back to context when
     * that returns null.
     */
    private Context appContext;
    private AppCompatActivity activity;
    /**
     * Lists from loadNotes; notes holds Verse items, and onNewIntent and onResume edit or remove
     * entries in place and notify notesAdapter at the same index.
     */
    private ArrayList notes, secondaryNotes;
    private final SnackbarHelper snackbar = SnackbarHelper.INSTANCE;
    private Typeface typeface;
    /**
     * Theme accent read in onCreate; onResume recreates the activity when the current theme value
     * differs from it.
     */
    private int accentColor;
    private TextView titleView;
    /**
     * Reference color for deciding whether a row carries a highlight, by comparing the row's
     * background against it.
     */
    private int defaultBackgroundColor;
    /**
     * Row last tapped or long-pressed; the context menu callbacks read its fields and fall back
     * early when it is null.
     */
    private VerseListAdapter.VerseHolder selectedHolder;
    /**
     * Record for the selected row, looked up again on each context menu build and item selection;
     * it stays null when neither the cache nor the repository has one.
     */
    private VerseNote selectedNote;
    private RelativeLayout emptyLayout;
    /**
     * Font name at creation; onResume compares it with the current setting to decide whether to
     * restyle the text.
     */
    private String fontName;
    /**
     * One worker thread, so repository reads run in order off the main thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    @Override
    public void onVerseChanged(int book, String chapter, String verse) {

    }

    /**
     * Runs on the UI thread after loadNotes and does nothing once the activity is finishing or
     * destroyed. With an empty notes list it shows the B message, hides the loading layout and
     * returns without setting any adapter. Otherwise it builds notesAdapter through
     * ResultViewFactory, wires its callbacks, places it after headerAdapter in a ConcatAdapter and
     * posts a scroll when a verse was requested.
     */
    private  void showNotes(ArrayList notes, ArrayList secondaryNotes) {
        if (isFinishing()||isDestroyed()) return;
        this.notes = notes;
        this.secondaryNotes = secondaryNotes;
        if (this.notes.isEmpty()) {
            snackbar.showSnackbar(this.context, contentView, String.valueOf(getResources().getText(StringIds.B)), "LONG", 0);
            emptyLayout.setVisibility(View.INVISIBLE);
            return;
        }

        // A new layout manager on each call; onPause saves its state into listState.
        layoutManager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(layoutManager);

        notesAdapter = ResultViewFactory.INSTANCE.createView(appContext, this.notes, this.secondaryNotes, emptyLayout, "Note");

        // A tap and a long press both lead to the row context menu; the verse callback opens the
        // note dialog for that verse.
        notesAdapter.setItemClickListener((position, view, holder) -> onNoteClick(position, view, holder));
        notesAdapter.setOnLongClickListener((position, view, holder) -> onNoteLongClick(position, view, holder));

        notesAdapter.setVerseClickListener((position, bookId, chapterId, verse) -> {
            onVerseNoteRequested(position, bookId, chapterId, verse);
        });

        // Header with the title first, then the notes
        RecyclerView.Adapter[] adapters = new RecyclerView.Adapter[]{headerAdapter, notesAdapter};
        // The header comes first, so note index p inside notesAdapter sits at list position p + 1.
        concatAdapter = new ConcatAdapter(adapters);
        recyclerView.setAdapter(concatAdapter);

        // Posted so the scroll runs after the new adapter has been attached and laid out.
        if (verseNumber != 0) {
            recyclerView.post(() -> scrollToVerse());
        }

        // The loading layout is hidden only after the list has an adapter.
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * This runs on the single-thread executor, so repository reads stay off the main thread.
     * dataSecond stays null unless BibleApplication.extrasEnabled is set.
     */
    private void loadNotes() {
        // Returns without posting anything when context is null, which leaves the loading layout
        // from onCreate on screen.
        if ((this.context == null)) return;
        // Called once with an empty string and, when extras are enabled, a second time with the g0
        // resource string.
        ArrayList dataFirst = this.bibleRepository.loadFamilyVerses(context, "");
        ArrayList dataSecond = null;
        if (BibleApplication.extrasEnabled) {
            dataSecond = this.bibleRepository.loadFamilyVerses(context, context.getResources().getString(StringIds.g0));
        }

        // Copied into an effectively final local so the lambda below can capture it.
        ArrayList finalDataSecond = dataSecond;
        // Hands both lists back to the main thread, because showNotes changes views.
        runOnUiThread(() -> showNotes(dataFirst, finalDataSecond));
    }

    /**
     * Scrolls to the first note of verse verseNumber, which comes from the "Ver" extra.
     */
    private void scrollToVerse() {
        // Nothing is loaded yet, as when the scroll posted from onCreate runs before loadNotes has
        // finished.
        if (notes == null) return;
        for (int i = 0; i < notes.size(); i++) {
            // Matches on the verse number alone, so the first note with that number in list order
            // wins. Example: verseNumber 5 with index 0 at verse 3 and index 1 at verse 5 picks
            // index 1 and scrolls to position 2.
            if (((Verse) notes.get(i)).getVerse() == verseNumber) {
                // Position 0 of the ConcatAdapter is the header row.
                recyclerView.scrollToPosition(i + 1);
                return;
            }
        }
    }

    /**
     * Opens a search for the suggestion chosen from the history dropdown that onResume attaches to
     * searchField.
     */
    private void onSearchSuggestionClick(AdapterView parent, View view, int position, long id) {
        String suggestion = (String) parent.getItemAtPosition(position);
        appUtils.openSearch(context, suggestion);
    }

    /**
     * Stores the verse being colored in preferences and shows the color bottom sheet;
     * onActionButtonClick later reads those keys back, so both methods must use the same key
     * names. Book id and chapter are each written under two keys, and the sheet is shown only
     * while activity is set and not finishing.
     */
    private void showColorPicker(int position, int defaultColor, int verse, String verseText, String bookName, int chapterNumber, int bookId) {

        // Runs on the UI thread because it inflates a layout and shows a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Save necessary data for later
                SharedPreferences.Editor preference = prefs.edit();
                preference.putInt("ver_position_color", position);
                preference.putInt("ver_prior_color", defaultColor);
                preference.putInt("ver_capitulo", chapterNumber);
                preference.putInt("obashanUnderstber", verse);
                preference.putString("ver_text", verseText);
                preference.putString("ver_nombre_libro", bookName);
                preference.putInt("establishThereforeColores", bookId);
                preference.putInt("ver_id_libro", bookId);
                preference.putInt("yourselveMultitudeColores", chapterNumber);
                // apply updates the in-memory preferences at once, so onActionButtonClick sees the
                // values even before they reach disk.
                preference.apply();

                // Inflated with a null parent because the bottom sheet becomes its host.
                View view = getLayoutInflater().inflate(LayoutIds.H, null);
                bottomSheet = new BottomSheetDialog(NotesActivity.this);
                bottomSheet.setContentView(view);
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    /**
     * A plain tap also opens the context menu, which works only because onCreate registered
     * recyclerView for context menus.
     */
    private void onNoteClick(int position, View view, VerseListAdapter.VerseHolder holder) {

        selectedHolder = holder;
        recyclerView.showContextMenu();
    }

    /**
     * Returns true so the long press counts as handled and no click follows.
     */
    private boolean onNoteLongClick(int position, View view, VerseListAdapter.VerseHolder holder) {
        this.selectedHolder = holder;
        openContextMenu(view);
        return true;
    }

    /**
     * Opens the note dialog for the tapped verse; position is not used.
     */
    private void onVerseNoteRequested(int position, int bookId, int chapterId, int verse) {
        VerseActionDialog.INSTANCE.showVerseDialog(context, bookId, chapterId, verse, "Note");
    }

    /**
     * Handles the bottom sheet actions, choosing one by the tapped view's id. It first closes the
     * sheet, then rebuilds the verse from the preference keys that showColorPicker wrote.
     */
    public void onActionButtonClick(View view) {

        if (this.bottomSheet != null && this.bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // When a key is absent, verse, book and chapter fall back to 1, and position, chapter
        // number and id fall back to 0.
        int c = prefs.getInt("obashanUnderstber", 1);
        int bookId = prefs.getInt("establishThereforeColores", 1);
        int chapter = prefs.getInt("yourselveMultitudeColores", 1);
        String vt = prefs.getString("ver_text", "");
        String vn = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        int chapNum = prefs.getInt("ver_capitulo", 0);
        int id = prefs.getInt("ver_id_libro", 0);
        // Built before the branches, though only the share branch uses it.
        String messageText = this.appUtils.buildShareText(this.context, "Other", vn, String.valueOf(chapNum), String.valueOf(c), vt);

        int flag = 0;

        int viewId = view.getId();

        // A non-null key means the tapped view is one of the color choices; every other id falls
        // through to the action branches below.
        String colorKey = appHelper.keyForId(viewId);
        if (colorKey != null) {
            if (this.selectedNote != null) {
                int colorValue = appHelper.getKeyId(colorKey);
                // Only an uncolored verse takes the new color
                if (this.selectedNote.getBg() == 0) {
                    // Example: a note with bg 0 and a color value of 5 gets flag 5 and shows the
                    // E1 message; a note that already has a color leaves flag at 0, so its bg is
                    // set to 0 and no message shows.
                    flag = colorValue;
                }
                bibleRepository.setVerseFlag(bookId, chapter, c, colorValue);
                this.selectedNote.setBg(flag);
                if (notesAdapter != null) {
                    // Redraws only the row at the stored position.
                    notesAdapter.refreshItem(position);
                }
                if (flag != 0) {
                    snackbar.showSnackbar(context, contentView, String.valueOf(getResources().getText(StringIds.E1)), "SHORT", 3);
                }
            }
        } else {
            // Each action below accepts either of two view ids.
            if (viewId == ViewIds.h || viewId == ViewIds.I1) {
                if (this.selectedNote != null) {
                    // The old state is read first, so the local flag and the message both follow
                    // the toggle made in the repository.
                    boolean bookMark = this.selectedNote.isFav();
                    this.bibleRepository.toggleVerseBookmark(bookId, chapter, c);
                    this.selectedNote.setFav(!bookMark);
                    if (!bookMark) {
                        snackbar.showSnackbar(context, contentView, getString(StringIds.X), "SHORT", 1);
                    } else {
                        snackbar.showSnackbar(context, contentView, getString(StringIds.V), "SHORT", 1);
                    }
                    if (notesAdapter != null) {
                        notesAdapter.notifyItemChanged(position);
                    }
                }
            } else if (viewId == ViewIds.L0 || viewId == ViewIds.X) {
                VerseActionDialog.INSTANCE.showVerseDialog(this.context, bookId, chapter, c, "Note");
            } else if (viewId == ViewIds.w || viewId == ViewIds.F) {
                // With no clipboard service the copy is skipped silently, and a
                // NullPointerException while copying is swallowed as well.
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Activity.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    try {
                        // Copies the stored verse text only, not the share message.
                        ClipData clip = ClipData.newPlainText(this.getResources().getText(StringIds.e), vt);
                        clipboard.setPrimaryClip(clip);
                        snackbar.showSnackbar(context, contentView, String.valueOf(this.getResources().getText(StringIds.u)), "SHORT", 0);
                    } catch (NullPointerException ignored) {
                    }
                }
            } else if (viewId == ViewIds.Q || viewId == ViewIds.o0) {
                // Catching the exception keeps a device without a matching share target from
                // crashing.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(StringIds.j));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, this.getResources().getString(StringIds.M1)));
                } catch (ActivityNotFoundException ignored) {
                }
            } else if (viewId == ViewIds.n || viewId == ViewIds.C1) {
                // Opens the verse detail with the verse count for id and a random image id from
                // themeHelper.
                appUtils.openVerseDetail(
                    this.context,
                        "Verse",
                        bibleRepository.getVerseCount(this.context, id),
                    vt,
                        vn,
                        c,
                        chapNum,
                        id,
                        themeHelper.pickRandomImageId(this.context)
                );
            }
        }

        // Marks the tapped view as selected in every branch, including ids that matched nothing.
        view.setSelected(true);
    }

    /**
     * Runs the chosen context menu action for selectedHolder and defers to the superclass when
     * there is no holder. The verse text and book name come from the row's own text views. It
     * returns true unless no id matched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (this.selectedHolder == null) {
            return super.onContextItemSelected(item);
        }
        // Position inside notesAdapter, not the ConcatAdapter, so it already leaves out the header
        // row when used for row refreshes.
        int position = this.selectedHolder.getBindingAdapterPosition();
        // The holder fields are read into bookId, chapter and verse in this order; every cache and
        // repository call below uses these three locals.
        int bookId = this.selectedHolder.verseId;
        int chapter = this.selectedHolder.verse;
        int verse = this.selectedHolder.chapter;

        // Cache first; a repository record is cached only when one exists, so a missing record is
        // looked up again next time.
        VerseCache cache = VerseCache.INSTANCE;
        if (cache.contains(bookId, chapter, verse)) {
            this.selectedNote = cache.get(bookId, chapter, verse);
        } else {
            this.selectedNote = this.bibleRepository.loadUserRecord(bookId, chapter, verse);
            if (this.selectedNote != null) {
                cache.put(bookId, chapter, verse, this.selectedNote);
            }
        }
        String chapterNumber = String.valueOf(this.selectedHolder.chapter);
        TextView textView = this.selectedHolder.textView;
        String c = String.valueOf(chapter);
        // Strips any colon so c can be parsed as a number further down.
        c = c.replace(":", "");
        String vt = String.valueOf(textView.getText());
        TextView textViewBook = this.selectedHolder.bookNameView;
        String vn = String.valueOf(textViewBook.getText());
        // Stays empty when there is no record, so copying the note then puts an empty string on
        // the clipboard.
        String vtNote = "";
        if (this.selectedNote != null) {
            vtNote = String.valueOf(this.selectedNote.getNote());
        }

        int viewId = item.getItemId();

        // The same bookmark toggle as in onActionButtonClick, keyed by the holder's values instead
        // of preferences.
        if (viewId == ViewIds.A0) {
            if (this.selectedNote != null) {
                boolean bookMark = this.selectedNote.isFav();
                this.bibleRepository.toggleVerseBookmark(bookId, chapter, verse);
                this.selectedNote.setFav(!bookMark);
                if (!bookMark) {
                    snackbar.showSnackbar(context, contentView, getString(StringIds.X), "SHORT", 1);
                } else {
                    snackbar.showSnackbar(context, contentView, getString(StringIds.V), "SHORT", 1);
                }
                if (notesAdapter != null) {
                    notesAdapter.notifyItemChanged(position);
                }
            }
        } else if (viewId == ViewIds.Q1) {
            // Missing resources are recorded to Crashlytics instead of being thrown.
            try {
                String messageText = this.appUtils.buildShareText(this.context, "Other", vn, c, chapterNumber, vt);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(StringIds.j));
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, this.getResources().getString(StringIds.M1)));
            } catch (Resources.NotFoundException exception) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(exception);
            }
        } else if (viewId == ViewIds.C) {
            // When the app is not installed this branch does nothing; onCreateContextMenu also
            // hides the item in that case.
            boolean isAppInstalled = appHelper.isWhatsAppInstalled(this.context);
            if (isAppInstalled) {
                try {
                    String messageText = this.appUtils.buildShareText(this.context, "WA", vn, c, chapterNumber, vt);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // setPackage limits the intent to that one app, so no chooser appears.
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    sendIntent.setType("text/plain");
                    this.appUtils.startActivityThrottled(this, sendIntent);
                } catch (ActivityNotFoundException exception) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(exception);
                }
            }
        } else if (viewId == ViewIds.k) {
            try {
                String messageText = this.appUtils.buildShareText(this.context, "FB", vn, c, chapterNumber, vt);
                // The referrer value is percent-encoded, so its own equals and ampersand signs
                // stay inside a single query parameter.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + this.getPackageName());
                ShareLinkContent content = new ShareLinkContent.Builder().setQuote(messageText).setContentUrl(uri).build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content);
            } catch (Exception exception) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(exception);
            }
        } else if (viewId == ViewIds.O0) {
            VerseActionDialog.INSTANCE.showVerseDialog(this.context, bookId, chapter, verse, "Note");
        } else if (viewId == ViewIds.d0) {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Activity.CLIPBOARD_SERVICE);
            // This copy uses the full share text, unlike the note copy below, which copies only
            // the note.
            String messageText = this.appUtils.buildShareText(this.context, "Other", vn, c, chapterNumber, vt);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(this.getResources().getText(StringIds.e), messageText);
                clipboard.setPrimaryClip(clip);
                snackbar.showSnackbar(context, contentView, String.valueOf(this.getResources().getText(StringIds.u)), "SHORT", 0);
            }
        } else if (viewId == 6496) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(this.getResources().getText(StringIds.e), vtNote);
                clipboard.setPrimaryClip(clip);
                snackbar.showSnackbar(context, contentView, String.valueOf(this.getResources().getText(StringIds.u)), "SHORT", 0);
            }
        } else if (viewId == ViewIds.o1) {
            // Chooses between adding and clearing a color. With bg 0 it opens the picker and
            // passes the row's current background color, or defaultBackgroundColor when the
            // background is not a plain color; otherwise it sets the flag to 0 in the repository
            // and on the note.
            int colorX = defaultBackgroundColor;
            VerseListAdapter.VerseHolder selected = this.selectedHolder;
            Drawable drawable = selected.itemView.getBackground();
            if (drawable instanceof ColorDrawable) {
                colorX = ((ColorDrawable) drawable).getColor();
            }
            VerseNote v = this.selectedNote;
            int colorValue = 0;
            if (v != null)
                colorValue = v.getBg();
            if (colorValue == 0) {
                // c, the colon-free chapter string, goes through parseIntOrDefault with 1 as the
                // default argument before it is stored as the chapter number.
                this.showColorPicker(position, colorX, verse, vt, vn, this.appUtils.parseIntOrDefault(c, 1), bookId);
            } else {
                this.bibleRepository.setVerseFlag(bookId, chapter, verse, 0);
                if (this.selectedNote != null) {
                    this.selectedNote.setBg(0);
                    if (notesAdapter != null) {
                        notesAdapter.refreshItem(position);
                    }
                    snackbar.showSnackbar(context, contentView, String.valueOf(getResources().getText(StringIds.Q)), "SHORT", 3);
                }
            }
        } else if (viewId == ViewIds.n1) {
            // Keeps the returned dialog so onPause and onDestroy can dismiss it.
            AlertDialog builder = InfoDialogs.INSTANCE.createInfoDialog(this.context, this.activity, vt, this.typeface);
            dialog = builder;
        } else if (viewId == ViewIds.A1) {
            // Falls back to book index 1 when no BookInfo exists for bookId.
            int bookIndex = 1;
            BookInfo bookInfo = this.bibleRepository.getBookInfoById(this.context, bookId);
            if (bookInfo != null) {
                bookIndex = bookInfo.getId();
            }
            appUtils.openVerseDetail(
                this.context,
                    "Verse",
                    bibleRepository.getVerseCount(this.context, bookIndex),
                vt,
                    vn,
                    this.appUtils.parseIntOrDefault(chapterNumber, 1),
                    this.appUtils.parseIntOrDefault(c, 1),
                    bookIndex,
                    themeHelper.pickRandomImageId(this.context)
            );
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen, starts the background load and wires search, back handling and insets.
     * The order matters: emptyLayout and headerAdapter exist before the load is queued, and the
     * recycler is registered for context menus before any row can be tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops early if the activity was finished during super.onCreate.
        if (isFinishing()) return;
        // The window draws behind the system bars; the inset listeners below add the needed
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.n);
        activity = this;
        appContext = BibleApplication.getAppContext();
        // Fills defaultPrefs only when the base class has left it null.
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        fontName = this.appUtils.getFontType(this);

        Toolbar toolbar = findViewById(ViewIds.w1);
        setSupportActionBar(toolbar);
        // Tints the overflow icon white; both checks guard against a missing toolbar or icon.
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The title goes into the a0 text view instead of the action bar's own title.
            actionBar.setDisplayShowTitleEnabled(false);

            TextView textView = findViewById(ViewIds.a0);
            if (textView != null) {
                textView.setText(getResources().getString(StringIds.R0));
            }
        }

        // Track event when activity is visited
        if (analytics != null) {
            analytics.trackScreen(this, "Notes");
        }

        // Kept so onResume can detect a theme change by comparing against it.
        accentColor = this.appUtils.getThemeColor(this, "kbymqdZbx");
        int colorPadding = this.appUtils.getThemeColor(this, "prabshakForbo");
        this.defaultBackgroundColor = ContextCompat.getColor(this.context, ColorRes.h);

        contentView = findViewById(android.R.id.content);
        this.typeface = this.appUtils.getTypeface(this.context);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // With extras present but no Ver key, verseNumber becomes 1; with no extras at all it
            // stays 0.
            verseNumber = extras.getInt("Ver", 1);
        }

        // Findings views
        this.recyclerView = (RecyclerView) findViewById(ViewIds.p);
        this.appUtils.setEdgeColor(this.recyclerView, accentColor);
        CoordinatorLayout contenedor = findViewById(ViewIds.E);
        AppBarLayout barra = findViewById(ViewIds.c);


        if (contenedor != null) {
            // Takes the larger of the system bar and cutout insets on each side. Example: system
            // bars left 0 and cutout left 88 give a left padding of 88; top and bottom padding are
            // kept.
            ViewCompat.setOnApplyWindowInsetsListener(contenedor, (v, windowInsets) -> {
                Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets displayCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(systemInsets.left, displayCutoutInsets.left);
                int right = Math.max(systemInsets.right, displayCutoutInsets.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return windowInsets;
            });
        }
        if (this.recyclerView != null) {
            // Bottom padding equal to the system bar bottom inset lets the last row scroll clear
            // of the bar; returning CONSUMED stops the insets at the list.
            ViewCompat.setOnApplyWindowInsetsListener(this.recyclerView, (v, windowInsets) -> {
                Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemInsets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (barra != null) {
            this.appUtils.setGradientBackground(barra, accentColor, colorPadding);
            // Only the top padding changes, to the status bar height, because the window draws
            // under the status bar.
            ViewCompat.setOnApplyWindowInsetsListener(barra, (v, windowInsets) -> {
                Insets statusInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), statusInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                return windowInsets;
            });
        }

        // Layout shown while notes load; it is added to the content root only while the activity
        // is still alive.
        this.emptyLayout = this.appUtils.createLoadingLayout(this.context, this.activity);
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.contentView.addView(this.emptyLayout);
        }

        // Create TexView
        this.titleView = this.appUtils.createTextView(this.context, this.context.getResources().getString(StringIds.R0), 10);
        if (this.titleView != null) {
            this.titleView.setTypeface(this.typeface);
        }

        // Create new headerAdapter
        this.headerAdapter = new SingleViewAdapter(this.titleView);

        // Stays visible until showNotes hides it.
        this.emptyLayout.setVisibility(View.VISIBLE);

        // Evitar cargar cuando ya está muerto
        if (!executor.isShutdown()) {
            // The read runs on the worker; showNotes comes back through runOnUiThread.
            executor.execute(this::loadNotes);

            if (appContext == null) {
                appContext = this.context;
            }

            // Needed so showContextMenu and openContextMenu on list rows build the menu in
            // onCreateContextMenu.
            registerForContextMenu(recyclerView);

            if (verseNumber != 0) {
                // Posting defers the scroll until after onCreate returns. showNotes scrolls again
                // once the list has been attached.
                recyclerView.post(() -> scrollToVerse());
            }

            // Back presses, including the home arrow that onOptionsItemSelected routes through the
            // dispatcher, end in finishSafely.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    appUtils.finishSafely(NotesActivity.this);
                }
            });

            ImageView img = findViewById(ViewIds.j2);
            this.searchField = (AutoCompleteTextView) findViewById(ViewIds.B0);
            if (this.searchField != null) {
                // Only the keyboard search action opens a search; other actions return false so
                // default handling runs.
                this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String text = String.valueOf(searchField.getText()).trim();
                            appUtils.openSearch(context, text);
                            searchField.dismissDropDown();
                            return true;
                        }
                        return false;
                    }
                });
            }

            // The search icon opens a search with the same trimmed field text.
            if (img != null) {
                img.setImageTintList(ColorStateList.valueOf(accentColor));
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = String.valueOf(searchField.getText()).trim();
                        appUtils.openSearch(context, text);
                    }
                });
            }
        }
    }

    /**
     * Inflates the row menu and adjusts it for selectedHolder. The note item hides when the a1
     * resource is "0", a copy-note item is added only for a non-empty note, the messaging share
     * shows only when that app is installed, and the favorite and mark titles follow the record's
     * state and the row color. Inflation happens before the null check, so with no holder the menu
     * shows unadjusted.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(
                menu,
                v,
                menuInfo
        );
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(AnimatorIds.a, menu);

        MenuItem removeFavorite = menu.findItem(ViewIds.A0);
        MenuItem removeMark = menu.findItem(ViewIds.o1);
        MenuItem whatsapp = menu.findItem(ViewIds.C);
        MenuItem noteMenuItem = menu.findItem(ViewIds.O0);
        MenuItem addNote = menu.findItem(ViewIds.n0);
        MenuItem removeNote = menu.findItem(ViewIds.M1);
        String vtNote = "";

        if (this.selectedHolder == null) {
            return;
        }

        // Use the cached record when available
        VerseCache cache = VerseCache.INSTANCE;
        // The same cache-then-repository lookup as onContextItemSelected, with the holder fields
        // in the same order, so both methods resolve the same record.
        if (cache.contains(selectedHolder.verseId, selectedHolder.verse, selectedHolder.chapter)) {
            this.selectedNote = cache.get(selectedHolder.verseId, selectedHolder.verse, selectedHolder.chapter);
        } else {
            this.selectedNote = this.bibleRepository.loadUserRecord(selectedHolder.verseId, selectedHolder.verse, selectedHolder.chapter);
            if (this.selectedNote != null) {
                cache.put(selectedHolder.verseId, selectedHolder.verse, selectedHolder.chapter, this.selectedNote);
            }
        }

        if (selectedNote != null) {
            vtNote = this.selectedNote.getNote();
        }
        // These two items are always hidden on this screen.
        removeNote.setVisible(false);
        addNote.setVisible(false);
        if (this.getResources().getString(StringIds.a1).equals("0")) {
            noteMenuItem.setVisible(false);
        } else {
            if (vtNote != null && !vtNote.isEmpty()) {
                noteMenuItem.setTitle(this.getResources().getText(StringIds.C1));
                // Order 9 sets where the added item sorts among the inflated ones; its id 6496 is
                // the one onContextItemSelected checks.
                menu.add(Menu.NONE, 6496, 9, context.getResources().getText(StringIds.r0));
            }
        }

        // Check if WhatsApp is installed
        boolean isAppInstalled = appHelper.isWhatsAppInstalled(this.context);
        whatsapp.setVisible(isAppInstalled);

        if (this.selectedNote != null) {
            if (this.selectedNote.isFav()) {
                removeFavorite.setTitle(this.getResources().getText(StringIds.b2));
            } else {
                removeFavorite.setTitle(this.getResources().getText(StringIds.S1));
            }
        }
        int colorX = defaultBackgroundColor;
        VerseListAdapter.VerseHolder selected = this.selectedHolder;
        Drawable drawable = selected.itemView.getBackground();
        if (drawable instanceof ColorDrawable) {
            colorX = ((ColorDrawable) drawable).getColor();
        }
        // A row whose background is not a ColorDrawable counts as unmarked, because colorX keeps
        // the default color.
        if (colorX == defaultBackgroundColor) {
            removeMark.setTitle(this.getResources().getText(StringIds.o));
        } else {
            removeMark.setTitle(this.getResources().getText(StringIds.v0));
        }
    }

    /**
     * The notes entry is always hidden on this screen, and store and videos show only when their
     * flags are on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(AnimatorIds.b, menu);
        MenuItem notes = menu.findItem(ViewIds.a1);
        MenuItem store = menu.findItem(ViewIds.e1);
        MenuItem videos = menu.findItem(ViewIds.u0);

        // Check if the menu option is enabled
        if (!appHelper.isFlagEnabled(context, "str")) {
            store.setVisible(false);
        }
        // Check if the menu option is enabled
        if (!appHelper.isFlagEnabled(context, "vid")) {
            videos.setVisible(false);
        }
        notes.setVisible(false);

        return true;
    }

    /**
     * Stops the worker so no new load can start; a load already running can still post showNotes,
     * which returns early once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Apagando ejecutor
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // Liberando recursos
        if (notesAdapter != null) {
            notesAdapter = null;
        }
        if ((RecyclerView) this.recyclerView != null) {
            // Detaching the adapter releases the rows and their holders.
            this.recyclerView.setAdapter(null);
        }
        if (this.selectedHolder != null) {
            this.selectedHolder = null;
        }

        if (this.dialog != null) {
            // Any exception while dismissing is ignored, and the reference is cleared either way.
            try {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                    this.dialog.cancel();
                }
            } catch (Exception ignored) {
            }
            this.dialog = null;
        }
        if (this.bottomSheet != null) {
            try {
                if (this.bottomSheet.isShowing()) {
                    this.bottomSheet.dismiss();
                    this.bottomSheet.cancel();
                }
            } catch (Exception ignored) {
            }
            this.bottomSheet = null;
        }
    }

    /**
     * Applies an edit reported through a new intent. The rhwnzGotte extra selects the case: 1
     * writes the new note text into the cache and the matching list row, 2 removes the matching
     * row and its cache entry, and any other value does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent instead of the one that started the
        // activity.
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int nativeActivity = extras.getInt("rhwnzGotte", 0);
            int verseId = extras.getInt("establishThereforeColores", 1);
            int chapterId = extras.getInt("Chap", 1);
            int verse = extras.getInt("Ver", 1);

            switch (nativeActivity) {
                case 1:
                    String noteContent = extras.getString("vquickCounte", "");
                    VerseCache cache = VerseCache.INSTANCE;
                    // A cached record gets the new text in place; otherwise cache.update is called
                    // with the note text.
                    VerseNote note = cache.get(verseId, chapterId, verse);
                    if (note != null) {
                        note.setNote(noteContent);
                    } else {
                        cache.update(verseId, chapterId, verse, 0, true, noteContent, "");
                    }
                    // Actualizando la lista local
                    if (this.notes != null) {
                        // Stops at the first row that matches book, chapter and verse.
                        for (int i = 0; i < this.notes.size(); i++) {
                            Verse v = (Verse) this.notes.get(i);
                            if (v.getBook() == verseId && v.getChapter() == chapterId && v.getVerse() == verse) {
                                v.setNote(noteContent);
                                if (notesAdapter != null) {
                                    notesAdapter.notifyItemChanged(i);
                                }
                                break;
                            }
                        }
                    }
                    snackbar.showSnackbar(context, contentView, String.valueOf(getResources().getText(StringIds.a2)), "LONG", 2);
                    break;
                case 2:
                    // Borrando de la lista local
                    if (this.notes != null) {
                        for (int i = 0; i < this.notes.size(); i++) {
                            Verse v = (Verse) this.notes.get(i);
                            if (v.getBook() == verseId && v.getChapter() == chapterId && v.getVerse() == verse) {
                                // Removing and notifying the same index keeps the adapter in step;
                                // ConcatAdapter moves the notification past the header row.
                                this.notes.remove(i);
                                if (notesAdapter != null) {
                                    notesAdapter.notifyItemRemoved(i);
                                }
                                VerseCache.INSTANCE.remove(verseId, chapterId, verse);
                                break;
                            }
                        }
                    }
                    snackbar.showSnackbar(context, contentView, String.valueOf(getResources().getText(StringIds.Y)), "LONG", 2);
                    break;
            }
        }
    }

    /**
     * Sends each options item to its screen or action, logging an analytics event first when
     * analytics exists; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int viewId = item.getItemId();
        if (viewId == ViewIds.A0) { // Favorites
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Favorites");
            }
            Intent favoritesIntent = new Intent(this, FavoritesActivity.class);
            this.appUtils.startActivityThrottled(this, favoritesIntent);
        } else if (viewId == ViewIds.o1) { // Marked
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Marked");
            }
            Intent marksIntent = new Intent(this, HighlightedVersesActivity.class);
            this.appUtils.startActivityThrottled(this, marksIntent);
        } else if (viewId == ViewIds.i) { // Feedback
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Feedback");
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                String feedbackEmail = getResources().getString(StringIds.B0);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
                String feedbackSubject = getResources().getString(StringIds.x1) + ": " + getPackageName();
                intent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
                // The message/rfc822 type limits the chooser to apps that handle email.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, this.getResources().getString(StringIds.e1)));
            } catch (ActivityNotFoundException ignored) {
                // No apps can handle email
            }
        } else if (viewId == ViewIds.k1) { // Settings
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Settings");
            }
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            this.appUtils.startActivityThrottled(this, settingsIntent);
        } else if (viewId == ViewIds.e1) { // Store
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Store");
            }
            this.appUtils.openUrlInApp(context,  "str");
        } else if (viewId == ViewIds.u0) { // Videos
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Video");
            }
            this.appUtils.openUrlInApp(context,  "vid");
        } else if (viewId == ViewIds.O1) { // Buscar
            if (analytics != null) {
                analytics.trackEvent("Home menu", "Click", "Search");
            }
            Intent searchIntent = new Intent(this, SearchActivity.class);
            // The shared search term is cleared before the search screen opens.
            BibleApplication.searchTerm = "";
            this.appUtils.startActivityThrottled(this, searchIntent);
        } else if (viewId == ViewIds.a) { // Remove ads
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Remove ads");
            }
            // Only when the resource string is set
            if (!context.getResources().getString(StringIds.J1).isEmpty()) {
               Intent removeAdIntent = new Intent(this, SubscriptionActivity.class);
                this.appUtils.startActivityThrottled(this, removeAdIntent);
            }
        } else if (viewId == ViewIds.f1) { // Home
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Home");
            }
            Intent goHomeIntent = new Intent(this, WonderfOccasio.class);
            this.appUtils.startActivityThrottled(this, goHomeIntent);
        } else if (viewId == android.R.id.home) { // Back arrow
            // Sends the arrow through the dispatcher so the callback registered in onCreate
            // handles it.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll position and closes any open dialog or bottom sheet; each reference is
     * cleared only if it was showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog.cancel();
                dialog = null;
            }
        }
        if (bottomSheet != null) {
            if (bottomSheet.isShowing()) {
                bottomSheet.dismiss();
                bottomSheet.cancel();
                bottomSheet = null;
            }
        }
    }

    /**
     * Refreshes the search history, restyles text if the font changed, recreates on a theme
     * change, restores the scroll position and drops rows whose cached note is now empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext = BibleApplication.getAppContext();
        if (prefs != null) {
            // Use a LinkedHashSet to preserve insertion order
            LinkedHashSet<String> history = new LinkedHashSet<>(prefs.getStringSet("dtiresEpj", new LinkedHashSet<>()));
            // The history reaches the dropdown as an array in the set's iteration order.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, history.toArray(new String[0]));

            if (searchField != null) {
                searchField.setAdapter(adapter);
                searchField.setOnItemClickListener((parent, view, position, id) -> onSearchSuggestionClick(parent, view, position, id));

            }
            // Clears the cdinahIuc preference every time the screen resumes.
            prefs.edit().putString("cdinahIuc", "").apply();

            if (prefs.getBoolean("mcriethNoy", false)) {
                // Verificando si las preferencias por defecto son nulas
                if (defaultPrefs == null) {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }

        String fontNameNow = this.appUtils.getFontType(context);
        // The adapter gets the new typeface only when getTypefaceByName returns one.
        if (!fontNameNow.equals(fontName)) {
            fontName = fontNameNow;
            Typeface tf = this.appUtils.getTypefaceByName(fontNameNow);

            if (notesAdapter != null && tf != null) {
                notesAdapter.setTypeface(tf);
            }
            if (this.titleView != null) {
                this.titleView.setTypeface(tf);
            }
        }

        int count = this.appUtils.getThemeColor(this, "kbymqdZbx");
        if (count != this.accentColor) {
            // recreate rebuilds the activity with the new theme, but the rest of this onResume
            // still runs first.
            this.recreate();
        }

        if (layoutManager != null) {
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
            }
        }
        if (this.notes != null) {
            if (!this.notes.isEmpty()) {
                // Walks backwards so removing index i leaves the lower, unvisited indices
                // unchanged. Example: with rows 0 to 3 where rows 3 and 1 are emptied, row 3 goes
                // first, then row 1, and rows 0 and 2 keep their places.
                for (int i = this.notes.size() - 1; i >= 0; i--) {
                    Verse v = (Verse) this.notes.get(i);
                    int bookId = v.getBook();
                    int chapterId = v.getChapter();
                    int verse = v.getVerse();
                    // Drop notes whose cached text was cleared
                    VerseCache cache = VerseCache.INSTANCE;
                    // Only rows with a cached record are checked; rows without one stay in the
                    // list.
                    if (cache.contains(bookId, chapterId, verse)) {
                        VerseNote note = cache.get(bookId, chapterId, verse);
                        if (note != null) {
                            String text = note.getNote();
                            if (text == null || text.isEmpty()) {
                                this.notes.remove(i);
                                if (notesAdapter != null) {
                                    notesAdapter.notifyItemRemoved(i);
                                }
                                cache.remove(bookId, chapterId, verse);
                            }
                        }
                    }
                }
                // Shows the same empty-list message as showNotes once the last row is gone.
                if (this.notes.isEmpty()) {
                    snackbar.showSnackbar(context, contentView, String.valueOf(getResources().getText(StringIds.B)), "LONG", 0);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity is no longer visible
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus it turns off the light status bar appearance, so the
        // status bar icons are drawn light; any exception is ignored.
        if (hasFocus) {
            View view = getWindow().getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), view);
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception exception) {
                // Do nothing
            }
        }
    }
}
