/*
 * Binds a list of Verse objects into RecyclerView rows, each showing the verse text indented past
 * a bold verse number, with optional compare text, heading and subheading, chapter title and
 * subtitle, bookmark label and highlight colors. Theme colors, spacings and feature switches are
 * loaded once into static fields when the first adapter is built, and every instance reuses them
 * until resetPrefs(). The margin widths for the numbers are measured once from the first holder
 * created. Callers set display options and listeners on the adapter, and bindVerse reads that
 * state on each bind. Long texts are laid out on a single-thread executor through
 * PrecomputedTextCompat futures, with a fallback to plain setText once that executor is shut down
 * on detach.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ads.AppUtils;
import ads2.VerseCache;
import ads2.VerseLinkMovement;
import kjv.bible.with.concordance.BibleApplication;
import model.Verse;
import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

/**
 * Items in verses and compareVerses are held in raw ArrayLists and cast to Verse when read, so any
 * other element type fails at bind time.
 */
public class VerseAdapter extends RecyclerView.Adapter
{

    /**
     * Feature switches read from string resources in loadResources; each is on only when its
     * resource equals "1". They are static, so all instances share them.
     */
    private static boolean showCompare;
    private static boolean showBookmarkIcon;
    private static boolean showHeadings;
    /**
     * setTypeface clears this, but new widths are taken only when onCreateViewHolder next builds a
     * holder.
     */
    private static boolean widthsMeasured = false;

    /**
     * primaryColor and backgroundColor come from theme lookups through styleHelper; the other
     * colors come from color resources.
     */
    private static int primaryColor;
    private static int backgroundColor;
    private static int normalBackground;
    private static int normalTextColor;
    private static int highlightColor;
    private static int secondaryTextColor;
    private static int tertiaryTextColor;
    /**
     * Pixel values from dpToPxCached for 16, 10 and 10 dp. They feed both the number margins and
     * the fallback margin used when numbers are hidden.
     */
    private static int baseIndent;
    private static int verticalSpacing;
    private static int horizontalSpacing;

    /// Leading margins that leave room for a bold verse number of 1, 2 or 3 digits
    private static int width1Digit; /// "0"
    private static int width2Digits; /// "00"
    private static int width3Digits; /// "000"
    /**
     * Each adapter has one drawable of each kind, and every row that shows a bookmark or title
     * reuses it. Both are tinted backgroundColor, which must already be loaded when they are
     * built.
     */
    private final GradientDrawable bookmarkBackground;
    private final GradientDrawable titleBackground;
    /**
     * Positions in this list are the adapter positions; getItemCount treats a null list as empty.
     */
    private final ArrayList verses;
    private final Context context;
    private final Activity activity;
    /**
     * Turns a nonzero verse status into a background color in the non-selected color branch of
     * bindVerse.
     */
    private final AppUtils colorPalette = AppUtils.INSTANCE;
    private final ads2.AppUtils styleHelper = ads2.AppUtils.INSTANCE;
    /**
     * The field is final, so after onDetachedFromRecyclerView shuts it down, every later bind
     * takes the synchronous setText branches.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(); /// runs the PrecomputedText work
    private Typeface typeface;
    /**
     * The holders read these at click time, because VerseViewHolder is an inner class. A listener
     * set after the holders exist still takes effect, and a null listener makes the matching click
     * do nothing.
     */
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private ActionClickListener actionListener;
    private SelectToggleListener longPressListener;
    private SelectLongClickListener selectionListener;
    private VerseRefClickListener chapterListener;
    private ContextMenuListener contextMenuListener;
    /**
     * Set together by setVerseDisplayOptions. Changing them does not rebind rows; the caller must
     * notify the adapter.
     */
    private boolean showTitles;
    private boolean showBookmarkTag;
    private boolean showVerseNumbers;
    private boolean hideExtras;
    private boolean hideNotes;
    /**
     * When this is 1, the verse whose number equals highlightVerse gets inverted colors.
     */
    private int displayMode;
    private int highlightVerse;
    private int highlightStyle;
    /**
     * bindVerse only compares this with the literal "Search" to choose the second inverted-color
     * branch.
     */
    private String searchQuery;
    private CharSequence titleText;
    private CharSequence subtitleText;

    /**
     * Indexed by verse number minus one. A row uses an entry only when that entry's own verse
     * number matches the row's.
     */
    private ArrayList compareVerses;

    /**
     * loadResources must run before the drawables are tinted, because on the first construction
     * backgroundColor is still 0 until it is loaded.
     */
    public VerseAdapter(Context context, Activity activity, ArrayList verses)
    {
        this.context = context;
        this.activity = activity;
        this.verses = verses;
        this.typeface = styleHelper.getTypeface(context);

        loadResources();
        // The same VerseLinkMovement instance is installed by each holder as the movement method
        // for its views that carry links.
        VerseLinkMovement.getInstance().attach(context, activity);

        bookmarkBackground = styleHelper.createRoundedDrawable(context);
        bookmarkBackground.setColor(backgroundColor);

        titleBackground = styleHelper.createRoundedDrawable(context);
        titleBackground.setColor(backgroundColor);
    }

    /**
     * This only clears the flag. Values reload the next time an adapter is constructed, and that
     * reload overwrites the statics seen by every instance. widthsMeasured is not reset here.
     */
    public static void resetPrefs()
    {
        VerseAdapter.prefsLoaded = false;
    }

    /**
     * Each width is the bold glyph width plus baseIndent plus horizontalSpacing. For example, if
     * "00" measures 20 px and the spacings convert to 32 and 20 px, width2Digits is 72. baseIndent
     * and horizontalSpacing must already be loaded.
     */
    private void measureNumberWidths(TextView sampleTextView)
    {
        if (widthsMeasured || sampleTextView == null)
            return;

        Paint paint = sampleTextView.getPaint();
        if (paint == null)
            return;

        // Measures in bold to match the label, which applyTypeface draws with Typeface.BOLD. The
        // change stays on that label's paint.
        paint.setFakeBoldText(true);

        width1Digit = (int) paint.measureText("0") + baseIndent + horizontalSpacing;
        width2Digits = (int) paint.measureText("00") + baseIndent + horizontalSpacing;
        width3Digits = (int) paint.measureText("000") + baseIndent + horizontalSpacing;

        widthsMeasured = true;
    }

    /**
     * Reads from the context of the adapter that triggers the load, and all instances then share
     * the results.
     */
    private void loadResources()
    {
        // Loaded once and shared by all adapters until resetPrefs()
        if (!prefsLoaded)
        {
            // Theme colors are looked up by key through styleHelper.
            primaryColor = styleHelper.getThemeColor(context, "kbymqdZbx");
            backgroundColor = styleHelper.getThemeColor(context, "txyqaCbak");

            // Cache resource lookups
            normalBackground = ContextCompat.getColor(context, ColorRes.normal_background);
            normalTextColor = ContextCompat.getColor(context, ColorRes.normal_text);
            highlightColor = ContextCompat.getColor(context, ColorRes.highlight);
            secondaryTextColor = ContextCompat.getColor(context, ColorRes.secondary_text);
            tertiaryTextColor = ContextCompat.getColor(context, ColorRes.tertiary_text);

            // Pre-calculate spacing
            baseIndent = styleHelper.dpToPxCached(context, 16.0f);
            verticalSpacing = styleHelper.dpToPxCached(context, 10.0f);
            horizontalSpacing = styleHelper.dpToPxCached(context, 10.0f);

            // Only the exact string "1" enables a switch; any other value, including "true",
            // leaves it off.
            showCompare = context.getString(StringIds.show_compare).equals("1");
            showBookmarkIcon = context.getString(StringIds.show_bookmark_icon).equals("1");
            showHeadings = context.getString(StringIds.show_headings).equals("1");

            prefsLoaded = true;
        }
    }

    public void setChapterListener(VerseRefClickListener listener)
    {
        this.chapterListener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every row, and bindVerse passes the new typeface to each
     * holder's applyTypeface and to the verse text style.
     */
    public void setTypeface(Typeface newTypeface)
    {
        this.typeface = newTypeface;
        widthsMeasured = false;
        notifyDataSetChanged();
    }

    /**
     * Does not notify; rows pick up the new list on their next bind.
     */
    public void setCompareVerses(ArrayList compareVerses)
    {
        this.compareVerses = compareVerses;
    }

    public void setItemClickListener(ItemClickListener listener)
    {
        this.itemClickListener = listener;
    }

    public void setSelectionListener(SelectLongClickListener listener)
    {
        this.selectionListener = listener;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so RecyclerView binds nothing.
        return (verses != null) ? verses.size() : 0;
    }

    public void setContextMenuListener(ContextMenuListener listener)
    {
        this.contextMenuListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever creates VerseViewHolder.
        bindVerse((VerseViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // shutdown still runs layout tasks already queued, but submissions after this throw.
        // bindVerse checks isShutdown first and catches the failure otherwise.
        if (executor != null && !executor.isShutdown())
        {
            executor.shutdown();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        // clearViewHolder makes the super call itself, so it is not repeated here.
        clearViewHolder((VerseViewHolder) holder);
    }

    public void setLongPressListener(SelectToggleListener listener)
    {
        this.longPressListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener)
    {
        this.itemLongClickListener = listener;
    }

    /**
     * position is one above the adapter position. For example, position 5 refreshes adapter item 4
     * and is passed to the cache as 5. The Verse in verses is not replaced; the rebind reads
     * whatever that entry holds. A null updatedVerse skips the cache but still rebinds, and an
     * out-of-range position does nothing.
     */
    public void updateVerse(int position, Verse updatedVerse)
    {
        int adapterPosition = position - 1;
        if (adapterPosition >= 0 && adapterPosition < getItemCount())
        {
            if (updatedVerse != null)
            {
                VerseCache.INSTANCE.update(
                        updatedVerse.getBook(), updatedVerse.getChapter(), position, updatedVerse.getStatus(),
                        updatedVerse.isBookmarked(), updatedVerse.getNote(), updatedVerse.getNoteDate()
                );
            }
            notifyItemChanged(adapterPosition);
        }
    }

    /**
     * Replaces every display option at once and does not rebind.
     */
    public void setVerseDisplayOptions(
            boolean showTitles,
            boolean showBookmarkTag,
            boolean showVerseNumbers,
            boolean hideNotes,
            int displayMode,
            int highlightVerse,
            int highlightStyle,
            String searchQuery,
            boolean hideExtras,
            CharSequence titleText,
            CharSequence subtitleText)
    {
        this.showTitles = showTitles;
        this.showBookmarkTag = showBookmarkTag;
        this.showVerseNumbers = showVerseNumbers;
        this.hideNotes = hideNotes;
        this.displayMode = displayMode;
        this.highlightVerse = highlightVerse;
        this.highlightStyle = highlightStyle;
        this.searchQuery = searchQuery;
        this.hideExtras = hideExtras;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * Like the other options, this applies only from the next bind onward.
     */
    public void setHideExtras(boolean hideExtras)
    {
        this.hideExtras = hideExtras;
    }

    public void setActionListener(ActionClickListener listener)
    {
        this.actionListener = listener;
    }

    /**
     * Steps run in a fixed order: the verse text, then compare text, headings, compare variant,
     * title and subtitle, then colors, bookmark and number visibility. A recycled row carries
     * views left visible by its previous verse, so each branch sets the visibility it needs.
     */
    public void bindVerse(VerseViewHolder holder, int position)
    {
        // Simple bounds check
        if (verses == null || position >= verses.size())
            return;

        // Any position at or past the end, or a null element, leaves the holder showing whatever
        // it showed before.
        Verse verse = (Verse) verses.get(position);
        if (verse == null)
            return;

        // applyTypeface returns early when the holder already uses this same non-null typeface, so
        // rebinding does not restyle every view.
        holder.applyTypeface(typeface);

        int verseNum = verse.getVerse();
        holder.numberLabel.setText(String.valueOf(verseNum));

        CharSequence content = verse.getSpannedText();

        // Update holder data
        holder.bookId = verse.getBook();
        // Copied onto the holder so its click handlers can report the bound verse without looking
        // it up in the list again.
        holder.chapterNumber = verse.getChapter();
        holder.verseNumber = verse.getVerse();
        holder.bookName = verse.getText();
        holder.verseIndex = verse.getStatus();
        holder.highlighted = verse.isBookmarked();
        holder.bookmarkLabel = verse.getNote();
        holder.referenceLabel = verse.getNoteDate();
        holder.contentText = verse.getSpannedExtra();
        holder.headingText = verse.getCrossReference();
        // For example, verse 3 reads compareVerses[2], and that entry's cross reference becomes
        // the subheading only if its verse number is also 3.
        if (compareVerses != null && holder.verseNumber - 1 < compareVerses.size()) {
            Verse compareVerse = (Verse) compareVerses.get(holder.verseNumber - 1);
            if (compareVerse != null && compareVerse.getVerse() == holder.verseNumber) {
                holder.subheadingText = compareVerse.getCrossReference();
            } else {
                holder.subheadingText = null;
            }
        } else {
            holder.subheadingText = null;
        }
        // Bookmarked verses are drawn in italic. The same style is applied before text layout so
        // that the precomputed params match the view.
        int style = holder.highlighted ? Typeface.ITALIC : Typeface.NORMAL;

        if (content != null)
        {
            // Indent the text past the verse number
            int startMargin = 0;
            // Verse 7 takes width1Digit, verse 42 width2Digits, and any verse of 100 or more
            // width3Digits. With numbers hidden, the fixed baseIndent plus horizontalSpacing is
            // used instead.
            if (showVerseNumbers)
            {
                int textWidth;
                if (verseNum < 10)
                {
                    textWidth = width1Digit;
                }
                else if (verseNum < 100)
                {
                    textWidth = width2Digits;
                }
                else
                {
                    textWidth = width3Digits;
                }
                startMargin = textWidth;
            }
            else
            {
                startMargin = baseIndent + horizontalSpacing;
            }

            // The text is copied into a new SpannableString, so the margin span is added to the
            // copy and not to the verse's own spanned text.
            SpannableString sp = new SpannableString(content);
            // The first line is indented by startMargin so it clears the number, and wrapped lines
            // are indented by verticalSpacing only.
            sp.setSpan(new LeadingMarginSpan.Standard(startMargin, verticalSpacing), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (executor != null && !executor.isShutdown())
            {
                try
                {
                    // Clears the old verse so a recycled row does not show it while the future is
                    // pending.
                    holder.verseText.setText("");

                    // Typeface and style are set before the metrics are read, so the precomputed
                    // text matches the view when the future is used.
                    holder.verseText.setTypeface(typeface, style);

                    // Lay out the text off the main thread
                    PrecomputedTextCompat.Params params = TextViewCompat.getTextMetricsParams(holder.verseText);
                    // If the executor rejects the task, the catch below sets the text directly on
                    // the main thread.
                    Future<PrecomputedTextCompat> preciseParams = PrecomputedTextCompat.getTextFuture(sp, params, executor);
                    holder.verseText.setTextFuture(preciseParams);

                }
                catch (Exception e)
                {
                    holder.verseText.setText(sp);
                }
            }
            else
            {
                holder.verseText.setText(sp);
            }
        }
        else
        {
            // This path is used when there is no spanned text. It shows the plain text with no
            // margin span and no background layout.
            holder.verseText.setTypeface(typeface, style);
            holder.verseText.setText(verse.getText());
        }

        // The status value is used by the color logic below: a nonzero value marks a colored
        // verse.
        final int currentVerseNum = holder.verseNumber;
        final int currentChapterNum = holder.chapterNumber;
        final int lastVerseNum = holder.verseIndex;

        // This tint is overwritten later in the method by the final color choice.
        holder.iconView.setColorFilter(primaryColor);

        // Apply compare verse text if available
        String noteText = "";
        // noteText stays empty unless a matching compare verse with non-empty text exists. It is
        // stored on the holder and handed to contextMenuListener when the tag is clicked.
        if (compareVerses != null && currentVerseNum - 1 < compareVerses.size())
        {
            // The tag is hidden first, so a row with no usable compare text stays hidden.
            holder.tagView.setVisibility(View.GONE);
            holder.tagView.setText("");
            try {
                Verse compareVerse = (Verse) compareVerses.get(currentVerseNum - 1);
                // A verse-number mismatch means the compare list is not aligned with this verse,
                // so nothing is shown.
                if (compareVerse != null && compareVerse.getVerse() == currentVerseNum)
                {
                    String compareText = compareVerse.getText();
                    if (compareText != null && !compareText.isEmpty())
                    {
                        noteText = compareText;
                        // Compare text always uses the base indent
                        SpannableString sp = new SpannableString(compareText);
                        sp.setSpan(
                                new LeadingMarginSpan.Standard(baseIndent + horizontalSpacing, verticalSpacing),
                                0,
                                sp.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        // tagView is made visible before its future is set, so layout reserves the
                        // row's space.
                        if (executor != null && !executor.isShutdown())
                        {
                            try
                            {
                                // clear existing text and show tagView for compare text
                                holder.tagView.setText("");
                                holder.tagView.setVisibility(View.VISIBLE);
                                PrecomputedTextCompat.Params params = TextViewCompat.getTextMetricsParams(holder.tagView);
                                Future<PrecomputedTextCompat> preciseParams = PrecomputedTextCompat.getTextFuture(sp, params, executor);
                                holder.tagView.setTextFuture(preciseParams);
                            }
                            catch (Exception e)
                            {
                                holder.tagView.setText(sp);
                            }
                        }
                        else
                        {
                            holder.tagView.setText(sp);
                            holder.tagView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch(Exception e) {
                // Errors here, such as a failed cast, are only reported to Crashlytics. They do
                // not stop the bind, and the rest of the row is still set up.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else
        {
            // No compare verse, reset tagView if used for compare
            holder.tagView.setVisibility(View.GONE);
            holder.tagView.setText("");
        }
        // Set even when empty, so a recycled holder never reports the previous verse's compare
        // text.
        holder.noteText = noteText;

        // The static showHeadings switch gates both the heading and the subheading. When it is
        // off, both are hidden whatever text the verse carries.
        if(showHeadings)
        {
            // Apply heading if available
            if (holder.headingText != null && !holder.headingText.isEmpty())
            {
                holder.headingView.setVisibility(View.VISIBLE);
                holder.headingView.setText(holder.headingText);
            }
            else
            {
                holder.headingView.setVisibility(View.GONE);
            }

            // Apply subheading if available
            if (holder.subheadingText != null && !holder.subheadingText.isEmpty())
            {
                holder.subheadingView.setVisibility(View.VISIBLE);
                holder.subheadingView.setText(holder.subheadingText);
            }
            else
            {
                holder.subheadingView.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.headingView.setVisibility(View.GONE);
            holder.subheadingView.setVisibility(View.GONE);
        }

        // Compare text, title and subtitle need both the resource switch and the showTitles
        // option; otherwise all three are hidden below.
        if (showCompare && showTitles)
        {
            // Apply compare variant if available
            if (holder.contentText != null && holder.contentText.length() > 0)
            {
                // contentText holds the verse's spanned extra text, which is laid out through the
                // same future-or-fallback pattern.
                if (executor != null && !executor.isShutdown())
                {
                    try
                    {
                        holder.compareText.setText("");
                        PrecomputedTextCompat.Params params = TextViewCompat.getTextMetricsParams(holder.compareText);
                        Future<PrecomputedTextCompat> preciseParams = PrecomputedTextCompat.getTextFuture(holder.contentText, params, executor);
                        holder.compareText.setTextFuture(preciseParams);
                    }
                    catch (Exception e)
                    {
                        holder.compareText.setText(holder.contentText);
                    }
                }
                else
                {
                    holder.compareText.setText(holder.contentText);
                }
                holder.compareText.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.compareText.setVisibility(View.GONE);
            }

            // Title for the first verse of the first chapter
            if (titleText != null && titleText.length() > 0 &&
                    currentChapterNum == 1 && currentVerseNum == 1)
            {
                // The title needs non-empty titleText on chapter 1, verse 1. Any other row hides
                // it.
                if (executor != null && !executor.isShutdown())
                {
                    try
                    {
                        holder.titleView.setText("");
                        PrecomputedTextCompat.Params params = TextViewCompat.getTextMetricsParams(holder.titleView);
                        Future<PrecomputedTextCompat> preciseParams = PrecomputedTextCompat.getTextFuture(titleText, params, executor);
                        holder.titleView.setTextFuture(preciseParams);
                    }
                    catch (Exception e)
                    {
                        holder.titleView.setText(titleText);
                    }
                }
                else
                {
                    holder.titleView.setText(titleText);
                }
                // Every title row reuses the adapter's single titleBackground drawable.
                holder.titleView.setBackground(titleBackground);
                // When hideExtras is true, the title is filled but not made visible, and its
                // visibility from the last bind stays as it was.
                if (!hideExtras)
                    holder.titleView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.titleView.setVisibility(View.GONE);
            }

            // Subtitle for the first verse of any chapter
            if (subtitleText != null && subtitleText.length() > 0 && currentVerseNum == 1)
            {
                // The subtitle shows on verse 1 of every chapter, not only chapter 1.
                if (executor != null && !executor.isShutdown())
                {
                    try
                    {
                        holder.noteView.setText("");
                        PrecomputedTextCompat.Params params = TextViewCompat.getTextMetricsParams(holder.noteView);
                        Future<PrecomputedTextCompat> preciseParams = PrecomputedTextCompat.getTextFuture(subtitleText, params, executor);
                        holder.noteView.setTextFuture(preciseParams);
                    }
                    catch (Exception e)
                    {
                        holder.noteView.setText(subtitleText);
                    }
                }
                else
                {
                    holder.noteView.setText(subtitleText);
                }
                // As with the title, hideExtras only skips making the view visible; it does not
                // hide it.
                if (!hideExtras)
                    holder.noteView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.noteView.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.compareText.setVisibility(View.GONE);
            holder.noteView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.GONE);
        }

        // Colors: the selected verse is inverted, other verses may carry a highlight color
        boolean isHighlighted = false;
        // The color defaults below apply to rows that are neither selected nor colored by status.
        int bgColor = normalBackground;
        int textColor = normalTextColor;
        int accentColor = primaryColor;
        int iconTint = primaryColor;
        int headingColor = secondaryTextColor;
        int subheadingColor = tertiaryTextColor;
        // For example, with displayMode 1 and highlightVerse 5, verse 5 with status 0 is inverted.
        // A verse with a nonzero status falls to the last branch and keeps its status color even
        // when selected.
        if (displayMode == 1 && verseNum == highlightVerse && lastVerseNum == 0)
        {
            bgColor = primaryColor;
            textColor = normalBackground;
            accentColor = highlightColor;
            iconTint = highlightColor;
            headingColor = highlightColor;
            subheadingColor = highlightColor;
            isHighlighted = true;
        }
        else if (searchQuery != null && searchQuery.equals("Search") &&
                verseNum == highlightVerse && lastVerseNum == 0)
        {
            // Gives the same colors as the selected branch, but isHighlighted stays false. The tag
            // color still comes out as normalBackground through textColor.
            bgColor = primaryColor;
            textColor = normalBackground;
            accentColor = highlightColor;
            iconTint = highlightColor;
            headingColor = highlightColor;
            subheadingColor = highlightColor;
        }
        else
        {
            bgColor = normalBackground;
            textColor = normalTextColor;

            accentColor = primaryColor;

            iconTint = primaryColor;

            // A nonzero status picks the background color from colorPalette. Only highlightStyle 2
            // also switches the number, icon and heading colors to highlightColor.
            if (lastVerseNum != 0)
            {
                bgColor = colorPalette.getCachedValue(
                        context,
                        colorPalette.keyForIndex(lastVerseNum)
                );

                if (highlightStyle == 2)
                {
                    accentColor = highlightColor;
                    iconTint = highlightColor;
                    headingColor = highlightColor;
                    subheadingColor = highlightColor;
                }
            }
        }

        // Every color is applied on each bind, so a recycled row never keeps the previous verse's
        // highlight.
        holder.itemView.setBackgroundColor(bgColor);
        holder.verseText.setTextColor(textColor);
        holder.numberLabel.setTextColor(accentColor);
        holder.iconView.setColorFilter(iconTint); // iconView already gets primaryColor at start
        holder.headingView.setTextColor(headingColor);
        holder.subheadingView.setTextColor(subheadingColor);

        // The tag text color is set only when a compare list exists; otherwise the tag keeps its
        // last color.
        if(compareVerses != null)
            holder.tagView.setTextColor(isHighlighted ? normalBackground : textColor); // Same logic as main text

        // Bookmark
        if (showBookmarkIcon && showBookmarkTag &&
                holder.bookmarkLabel != null && !holder.bookmarkLabel.isEmpty())
        {
            // The label shows only when the static switch, the showBookmarkTag option and a
            // non-empty label all hold. Clicking it calls chapterListener.
            holder.bookmarkView.setVisibility(View.VISIBLE);
            holder.bookmarkView.setText(holder.bookmarkLabel);
            holder.bookmarkView.setBackground(bookmarkBackground);
        }
        else
        {
            holder.bookmarkView.setVisibility(View.GONE);
        }


        // INVISIBLE keeps the label's layout space, while GONE would remove it.
        if (!showVerseNumbers)
            holder.numberLabel.setVisibility(View.INVISIBLE);
        else
            holder.numberLabel.setVisibility(View.VISIBLE);

        // This runs last, so when notes are shown and extras are enabled it hides tagView even
        // after compare text made it visible above.
        if(!hideNotes && BibleApplication.extrasEnabled)
            holder.tagView.setVisibility(View.GONE);

    }

    @Override
    public VerseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(context)
                .inflate(LayoutIds.item_verse, parent, false);

        // The holder constructor applies the adapter typeface, so the measuring step below uses
        // the label's current font.
        VerseViewHolder holder = new VerseViewHolder(view);

        // First-time only
        measureNumberWidths(holder.numberLabel);

        return holder;
    }

    /**
     * Clears the text views of a recycled holder.
     */
    public void clearViewHolder(VerseViewHolder holder)
    {
        // Called from onViewRecycled. Setting the text to null drops the spans and precomputed
        // text held by recycled rows.
        super.onViewRecycled(holder);
        holder.verseText.setText(null);
        if (holder.tagView != null)
        {
            holder.tagView.setText(null);
        }
        if (holder.compareText != null)
        {
            holder.compareText.setText(null);
        }
        if (holder.titleView != null)
        {
            holder.titleView.setText(null);
        }
        if (holder.noteView != null)
        {
            holder.noteView.setText(null);
        }
    }

    /**
     * Inner class, so it reads the adapter's listeners, typeface and static colors directly.
     */
    public class VerseViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * bindVerse uses every one of these views without null checks, so the item layout must
         * provide them all. The null checks in the constructor only guard listener and style
         * setup.
         */
        public AppCompatTextView verseText;
        public TextView numberLabel;
        public TextView bookmarkView;
        public TextView headingView;
        public TextView subheadingView;
        public ImageView iconView;
        public AppCompatTextView noteView;
        public AppCompatTextView titleView;
        public AppCompatTextView tagView;

        // Values of the bound verse
        public CharSequence contentText;
        public int chapterNumber;
        public int verseNumber;
        public int bookId;
        /**
         * Holds the verse status, and the color logic uses it to tell colored verses apart.
         */
        public int verseIndex;
        /**
         * Holds the bookmark flag from the verse, and bindVerse turns it into an italic style.
         */
        public boolean highlighted;
        public String bookName;
        public String referenceLabel;
        public String bookmarkLabel;
        public String headingText;
        public String subheadingText;
        /**
         * Holds the compare text, or an empty string, that onNoteClick hands to
         * contextMenuListener.
         */
        public String noteText;
        public AppCompatTextView compareText;
        /**
         * Remembered so that applyTypeface can skip restyling when the same typeface is passed
         * again.
         */
        private Typeface currentTypeface;

        public VerseViewHolder(View view)
        {
            super(view);

            this.verseText = view.findViewById(ViewIds.verse_text);
            this.numberLabel = view.findViewById(ViewIds.verse_number);
            this.compareText = view.findViewById(ViewIds.compare_text);
            this.bookmarkView = view.findViewById(ViewIds.bookmark_label);
            this.headingView = view.findViewById(ViewIds.heading);
            this.subheadingView = view.findViewById(ViewIds.subheading);
            this.iconView = view.findViewById(ViewIds.action_icon);
            this.noteView = view.findViewById(ViewIds.note_text);
            this.titleView = view.findViewById(ViewIds.title_text);
            this.tagView = view.findViewById(ViewIds.tag_text);

            // These views use the shared link movement so spans in their text respond to taps, and
            // their links take primaryColor.
            if (compareText != null)
            {
                compareText.setMovementMethod(VerseLinkMovement.getInstance());
                compareText.setLinkTextColor(primaryColor);
            }

            if (noteView != null)
            {
                noteView.setMovementMethod(VerseLinkMovement.getInstance());
                noteView.setLinkTextColor(primaryColor);
            }

            if (titleView != null)
            {
                titleView.setMovementMethod(VerseLinkMovement.getInstance());
                titleView.setLinkTextColor(primaryColor);
            }

            if (bookmarkView != null)
            {
                // This is the initial color; bindVerse replaces it with the rounded
                // bookmarkBackground whenever a bookmark is shown.
                bookmarkView.setBackgroundColor(backgroundColor);
            }

            if (activity != null)
            {
                // With the item view registered for a context menu, a long click that returns
                // false opens that menu.
                activity.registerForContextMenu(view);
            }

            // Each lambda forwards to a private handler that reads the adapter's listener at click
            // time.
            view.setOnClickListener(v -> this.onItemClick(v));
            view.setOnLongClickListener(v -> this.onItemLongClick(v));
            if (iconView != null)
                iconView.setOnClickListener(v -> this.onActionClick(v));
            if (bookmarkView != null)
                bookmarkView.setOnClickListener(v -> this.onChapterClick(v));
            if (tagView != null)
            {
                tagView.setOnClickListener(v -> this.onNoteClick(v));
                tagView.setOnLongClickListener(v -> this.onContextItemLongClick(v));
            }
            if (compareText != null)
                compareText.setOnLongClickListener(v -> this.onSelectLongClick(v));
            if (titleView != null)
                titleView.setOnLongClickListener(v -> this.onSelectOn(v));
            if (noteView != null)
                noteView.setOnLongClickListener(v -> this.onSelectOff(v));

            // Styles the views at creation time, so onCreateViewHolder measures the numbers in the
            // right font.
            this.applyTypeface(typeface);
        }

        /**
         * The position is NO_POSITION while the row is being removed or rebound, and the click is
         * dropped in that case.
         */
        private void onItemClick(View view)
        {
            if (itemClickListener != null)
            {
                final int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                {
                    itemClickListener.onItemClick(pos, view, this);
                }
            }
        }

        /**
         * Returning false leaves the long click unconsumed, so the registered context menu can
         * open.
         */
        private boolean onItemLongClick(View view)
        {
            if (itemLongClickListener != null)
            {
                final int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                {
                    return itemLongClickListener.onItemLongClick(pos, view, this);
                }
            }
            return false;
        }

        /**
         * Passes the holder itself, so the listener can read the bound verse's values from its
         * fields.
         */
        private void onActionClick(View view)
        {
            if (actionListener != null)
            {
                actionListener.onActionClick(view, this);
            }
        }

        /**
         * Reports the book, chapter and verse copied at the last bind.
         */
        private void onChapterClick(View view)
        {
            if (chapterListener != null)
            {
                chapterListener.onVerseRefClick(bookId, chapterNumber, verseNumber);
            }
        }

        /**
         * Sends the adapter position with the verse values and the compare text stored by the last
         * bind.
         */
        private void onNoteClick(View view)
        {
            if (contextMenuListener != null)
            {
                final int position = getBindingAdapterPosition();
                contextMenuListener.onContextMenuAction(
                    position,
                    this.itemView,
                    this.bookId,
                    this.chapterNumber,
                    this.verseNumber,
                    this.noteText
                );
            }
        }

        /**
         * Returns the listener's result, so returning false lets the long click fall through to
         * the context menu.
         */
        private boolean onContextItemLongClick(View view)
        {
            if (contextMenuListener != null)
            {
                return contextMenuListener.onContextItemLongClick(view, this);
            }
            return false;
        }

        /**
         * Long click on the compare text; false means nothing consumed it.
         */
        private boolean onSelectLongClick(View view)
        {
            if (selectionListener != null)
            {
                return selectionListener.onSelectLongClick(view, this);
            }
            return false;
        }

        /**
         * A title long click calls the toggle with isStart true, and a subtitle long click calls
         * it with false.
         */
        private boolean onSelectOn(View view)
        {
            if (longPressListener != null)
            {
                return longPressListener.onSelectToggle(view, true, this);
            }
            return false;
        }

        private boolean onSelectOff(View view)
        {
            if (longPressListener != null)
            {
                return longPressListener.onSelectToggle(view, false, this);
            }
            return false;
        }

        /**
         * A null typeface is reapplied on every call, while a non-null one is skipped when it
         * equals the current one. For example, binding twice with font A styles the views once.
         */
        public void applyTypeface(Typeface typeface)
        {
            // skip if the typeface is unchanged
            if (typeface == null || !typeface.equals(currentTypeface))
            {
                currentTypeface = typeface;

                if (numberLabel != null)
                    numberLabel.setTypeface(typeface, Typeface.BOLD);
                if (headingView != null)
                    headingView.setTypeface(typeface, Typeface.BOLD_ITALIC);
                if (subheadingView != null)
                    subheadingView.setTypeface(typeface, Typeface.BOLD_ITALIC);
                if (compareText != null)
                    compareText.setTypeface(typeface);
                if (bookmarkView != null)
                    bookmarkView.setTypeface(typeface);
                if (noteView != null)
                    noteView.setTypeface(typeface);
                if (titleView != null)
                    titleView.setTypeface(typeface);
                if (tagView != null)
                    tagView.setTypeface(typeface, Typeface.ITALIC);

                // verseText typeface is handled in bindVerse() with style calculation
                // as it needs to consider highlighted state (ITALIC vs NORMAL)
            }
        }
    }


    /**
     * Context menu listener interface
     */
    public interface ContextMenuListener
    {
        /**
         * note is the holder's noteText, which is empty when no compare text was shown.
         */
        void onContextMenuAction(int position, View itemView, int bookId, int chapterNumber, int verseNumber, String note);
        boolean onContextItemLongClick(View itemView, VerseViewHolder holder);
    }

    public interface ItemClickListener
    {
        void onItemClick(int position, View itemView, VerseViewHolder holder);
    }

    public interface ItemLongClickListener
    {
        boolean onItemLongClick(int position, View itemView, VerseViewHolder holder);
    }

    public interface ActionClickListener
    {
        void onActionClick(View view, VerseViewHolder holder);
    }

    public interface SelectToggleListener
    {
        /**
         * isStart is true when the title was long-clicked and false when the subtitle was.
         */
        boolean onSelectToggle(View view, boolean isStart, VerseViewHolder holder);
    }

    public interface SelectLongClickListener
    {
        boolean onSelectLongClick(View view, VerseViewHolder holder);
    }

    public interface VerseRefClickListener
    {
        void onVerseRefClick(int bookId, int chapterNumber, int verseNumber);
    }

    /**
     * Declared last, but static initializers run before any constructor, so it is still false when
     * the first adapter calls loadResources.
     */
    private static boolean prefsLoaded = false;
}
