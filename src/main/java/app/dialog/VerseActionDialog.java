/*
 * Shows a dialog for one verse with its book name, chapter, number and text, plus an editable
 * personal note loaded from storage, and lets the user save or clear that note. The context must
 * unwrap to an activity that is both an AppCompatActivity and a VerseSelectionListener; otherwise
 * nothing happens. After the dialog is shown, one Intent is prepared whose target screen depends
 * on the from tag. Saving a non-empty note or clearing it writes through BibleRepository, notifies
 * the listener with onVerseChanged and then opens that screen.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;
import kjv.bible.with.concordance.activities.FavoritesActivity;
import kjv.bible.with.concordance.activities.HighlightedVersesActivity;
import kjv.bible.with.concordance.rhtqitkd.NotesActivity;
import kjv.bible.with.concordance.activities.SearchActivity;

import ads.AlarmScheduler;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.MenuIds;
import app.resids.ViewIds;
import ads2.AppUtils;
import ads2.BibleRepository;
import model.BookInfo;
import model.Verse;
import model.VerseNote;
import callbacks.VerseSelectionListener;

/**
 * lastBookId and chapterNumber live on the singleton, so they keep their values between calls.
 */
public enum VerseActionDialog {
    INSTANCE;

    int lastBookId = 1;
    /**
     * Sent as the "Chap" extra. It is updated only when the verse record loads, so after a failed
     * lookup it still holds an earlier call's chapter, or 1 on the first call.
     */
    int chapterNumber = 1;

    /**
     * Affiche un dialog avec les options d'action pour un verset.
     *
     */
    public void showVerseDialog(Context context, int bookFrom, int chapterFrom, int verseFrom, String from) {
        // A null context ends the call before any lookup or unwrapping.
        if (context == null )return;

            AppUtils appUtils = AppUtils.INSTANCE;
            Context baseContext = context;
            // Walks the wrapper chain until a context is both an AppCompatActivity and a
            // VerseSelectionListener; the two checks below return silently when the chain ends
            // without one.
            while (!((baseContext instanceof AppCompatActivity &&
                    baseContext instanceof VerseSelectionListener)) && baseContext instanceof ContextWrapper)
                baseContext = ((ContextWrapper) baseContext).getBaseContext();

            if (!(baseContext instanceof VerseSelectionListener)) return;
            final VerseSelectionListener activity = (VerseSelectionListener)baseContext;
            if (!(baseContext instanceof AppCompatActivity)) return;
            final AppCompatActivity componentActivity = (AppCompatActivity)baseContext;

            BibleRepository db = BibleRepository.INSTANCE;

            // Charger les données du verset
            String verset = "";
            String associatedVerses = "";
            // When no verse is found, the text stays empty, no book info is fetched, and the book
            // name and number fall back to "" and 0.
            Verse verse = db.loadVerseRecord(context, bookFrom, chapterFrom, verseFrom, "", null);

            BookInfo bookInfo = null;


            // Créer le dialog
            Dialog dialog = new Dialog(context, MenuIds.dialog_theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            LayoutInflater inflater = LayoutInflater.from(context);
            int layoutRes = LayoutIds.verse_note_dialog;
            LinearLayout layout = (LinearLayout) inflater.inflate(layoutRes, null);
            // The minimum height is 3000 divided by scaledDensity, so at scaledDensity 2.0 it is
            // 1500 px; denser screens get a smaller pixel minimum.
            int minHeightDp = 3000;
            float density = context.getResources().getDisplayMetrics().scaledDensity;
            layout.setMinimumHeight((int) (minHeightDp / density));

            if (verse != null) {
                bookInfo = db.getBookInfoById(context, verse.getBook());
                chapterNumber = verse.getChapter();
                verset = verse.getText();
            }

            int bookIdNumber = 0;
            String bookName = "";
            if (bookInfo != null) {
                bookIdNumber = bookInfo.getBookNumber();
                bookName = bookInfo.getName();
                lastBookId = bookInfo.getId();
            }
            // Keys used by both save and clear: the book info's id and the verse's chapter when
            // found, otherwise the book and chapter passed in.
            final int noteBookTarget = bookInfo != null ? bookInfo.getId() : bookFrom;
            final int noteChapterTarget = verse != null ? verse.getChapter() : chapterFrom;

            // Récupérer les composants de la vue
            int colorCustom = appUtils.getThemeColor(context, "kbymqdZbx");

            // load UserRecord
            VerseNote userRecord = db.loadUserRecord( bookFrom, chapterFrom, verseFrom);
            // The stored note is looked up by the requested book, chapter and verse. With no
            // record the note stays empty, so the date is hidden and the clear button is disabled
            // below.
            String notes = "";
            if (userRecord != null) {
                notes = userRecord.getNote();
            }

            // Initial le layout
            TextView tvVerset = (TextView) layout.findViewById(ViewIds.verse_text);
            TextView tvVerseNumber = (TextView) layout.findViewById(ViewIds.verse_number);
            TextView tvChapter = (TextView) layout.findViewById(ViewIds.chapter_number);
            TextView tvBookName = (TextView) layout.findViewById(ViewIds.book_name);
            EditText etUserNotes =  layout.findViewById(ViewIds.note_input);
            TextView tvDate = (TextView) layout.findViewById(ViewIds.note_date);

            // Méthode de déplacement qui ignore les IndexOutOfBoundsException au toucher
            ArrowKeyMovementMethod tsdfs = new ArrowKeyMovementMethod(){
                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    try {
                        return super.onTouchEvent(widget, buffer, event);
                    } catch (IndexOutOfBoundsException e) {
                        // Ignorer l'erreur et consommer l'événement
                        return true;
                    }
                }
            };
            // One movement-method instance is shared by all five read-only labels, so each gets
            // the guarded touch handling.
            tvVerset.setMovementMethod(tsdfs);
            tvVerseNumber.setMovementMethod(tsdfs);
            tvChapter.setMovementMethod(tsdfs);
            tvBookName.setMovementMethod(tsdfs);
            tvDate.setMovementMethod(tsdfs);



            Button saveNote = (Button) layout.findViewById(ViewIds.save_button);
            Button done = (Button) layout.findViewById(ViewIds.cancel_button);
            Button clearNoteBtn = (Button) layout.findViewById(ViewIds.clear_button);


            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            ImageView closeButton = (ImageView) layout.findViewById(ViewIds.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });


            if (etUserNotes != null) {
                // IME_ACTION_DONE together with a plain-text raw input type makes the keyboard
                // offer a Done action; setRawInputType changes only the content type given to the
                // keyboard, not the view's other state.
                etUserNotes.setImeOptions(EditorInfo.IME_ACTION_DONE);
                etUserNotes.setRawInputType(InputType.TYPE_CLASS_TEXT);

                Drawable background = etUserNotes.getBackground();
                // Only a GradientDrawable background is recolored: the fill takes one theme color
                // and the border a 1 dp stroke in the accent color, for example 3 px at density
                // 3.0.
                if (background instanceof GradientDrawable) {
                    GradientDrawable drawable = (GradientDrawable) background;
                    int fillColor = appUtils.getThemeColor(context, "txyqaCbak");
                    drawable.setColor(fillColor);
                    float density1  = context.getResources().getDisplayMetrics().density;
                    int strokeWidth = (int)(1 * density1);
                    drawable.setStroke(strokeWidth, colorCustom);
                }
            }

            // 2) Ajuster la vue
            tvBookName.setText(bookName);
            tvBookName.setTextColor(colorCustom);

            // Shows the requested chapter, not chapterNumber; chapter 5 becomes "5:".
            String chapterText = String.format("%s:", chapterFrom);
            tvChapter.setText(chapterText);
            tvChapter.setTextColor(colorCustom);

            String verseText = String.valueOf(verseFrom);
            tvVerseNumber.setText(verseText);
            tvVerseNumber.setTextColor(colorCustom);

            tvVerset.setText(verset);

            if (!notes.isEmpty()) {
                // Only the text before the first "|" goes into the editor. Split drops trailing
                // empty pieces, so a note made only of "|" characters gives zero parts and is
                // handled like no note. Otherwise the record's favedOn time is shown in
                // parentheses.
                String[] parts = notes.split("\\|");
                String userNote = "";
                if (parts.length > 0) {
                    userNote = parts[0];
                    if (etUserNotes != null) {
                        etUserNotes.setText(userNote);
                    }
                    String dateText = AlarmScheduler.INSTANCE.formatDateTime(userRecord.getFavedOn());
                    tvDate.setText("(" + dateText + ")");
                } else {
                    tvDate.setVisibility(View.GONE);
                    clearNoteBtn.setEnabled(false);
                    clearNoteBtn.setTextColor(ContextCompat.getColor(context,ColorRes.disabled_text));
                }
            } else {
                tvDate.setVisibility(View.GONE);
                clearNoteBtn.setEnabled(false);
                clearNoteBtn.setTextColor(ContextCompat.getColor(context,ColorRes.disabled_text));
            }

            dialog.setContentView(layout);
            // Skipped while the activity is finishing; the intent and button handlers below are
            // still set up.
            if (!componentActivity.isFinishing()) {
                dialog.show();
            }

            // Déterminer les classes cible selon `from`
            int target = 4;
            switch (from){
                case "Mark":
                    target = 2;
                    break;
                case "Fav":
                    target = 1;
                    break;
                case "Note":
                    target = 3;
                    break;
                case "Search":
                    target = 0;
                    break;
            }

            final Intent whatActivity;

            switch (target){
                case 0:
                    whatActivity =  new Intent(context, SearchActivity.class);
                    // Only the search target resets BibleApplication.searchTerm.
                    BibleApplication.searchTerm = "";
                    break;
                case 1:
                    whatActivity =  new Intent(context, FavoritesActivity.class);
                    break;
                case 2:
                    whatActivity =  new Intent(context, HighlightedVersesActivity.class);
                    break;
                case 3:
                    whatActivity =  new Intent(context, NotesActivity.class);
                    break;
                case 4:
                    whatActivity =  new Intent(context, BelongAnswere.class);
                    break;
                default:
                    whatActivity =  new Intent(context, BelongAnswere.class);
                    break;
            }

            // Extras are filled once, when the dialog opens. "Book" carries the book number (0
            // without book info), "establishThereforeColores" carries bookFrom, and "ChapQuant"
            // comes from getVerseCount for that book number.
            whatActivity.putExtra("Book", bookIdNumber);
            whatActivity.putExtra("establishThereforeColores", bookFrom);
            whatActivity.putExtra("Chap", chapterNumber);
            int chapterQuantity = db.getVerseCount(context, bookIdNumber);
            whatActivity.putExtra("ChapQuant", chapterQuantity);
            whatActivity.putExtra("BookName", bookName);
            whatActivity.putExtra("Ver", verseFrom);
            // This string value is later replaced by the int 1 on save or 2 on clear, because
            // putExtra with the same key overwrites the earlier value.
            whatActivity.putExtra("rhwnzGotte", "FlamingChildr");

            if (saveNote != null) {
                saveNote.setTextColor(colorCustom);

                saveNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (etUserNotes != null) {
                            String contentNote = etUserNotes.getText().toString().trim();
                            // An empty or all-blank note saves nothing and opens nothing, though
                            // the dialog is still dismissed below.
                            if (!contentNote.isEmpty()) {
                                int versTarget = noteBookTarget;
                                int chapterTarget = noteChapterTarget;
                                int versFrom = verseFrom;

                                // Enregistrer la note dans la base de données
                                db.saveVerseNote(versTarget, chapterTarget, versFrom, contentNote, associatedVerses);

                                // Navigation is re-checked against a finishing or destroyed
                                // activity. setFlags replaces any earlier flags with
                                // REORDER_TO_FRONT, and the listener receives the verse and new
                                // note before the target screen starts through
                                // startActivityThrottled.
                                componentActivity.runOnUiThread(() -> {
                                    if (!componentActivity.isFinishing() && !componentActivity.isDestroyed()) {
                                        whatActivity.putExtra("rhwnzGotte", 1);
                                        whatActivity.putExtra("vquickCounte", contentNote);

                                        whatActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                        activity.onVerseChanged(versFrom, contentNote, "");

                                        appUtils.startActivityThrottled(componentActivity, whatActivity);
                                    }
                                });
                            }
                        }

                        // Runs right after the UI step is posted, so the dialog closes whether or
                        // not a note was saved.
                        if (dialog.isShowing()) dialog.dismiss();

                    }
                });
            }

            if (clearNoteBtn != null) {
                clearNoteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears by the same keys that save uses, with no confirmation step.
                        int versTarget = noteBookTarget;
                        int chapterTarget = noteChapterTarget;
                        int versFrom = verseFrom;
                        // Effacer la note dans la base de données
                        db.clearVerseNote(versTarget, chapterTarget, versFrom);
                        // Mise à jour ui
                        componentActivity.runOnUiThread(() -> {
                            if (!componentActivity.isFinishing() && !componentActivity.isDestroyed()) {
                                whatActivity.putExtra("rhwnzGotte", 2);
                                whatActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                activity.onVerseChanged(versFrom, "", "");
                                appUtils.startActivityThrottled(componentActivity, whatActivity);
                                // Here the dismissal sits inside the guarded block, so it happens
                                // only while the activity is neither finishing nor destroyed.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                    }
                });
            }

            if (done != null) {
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Done only closes the dialog; an edited but unsaved note is discarded.
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                });
            }
        }
    }
