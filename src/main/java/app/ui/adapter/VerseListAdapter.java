/*
 * Binds a list of verses to RecyclerView rows and adds each verse's user data (bookmark, colour,
 * note) and its book name. It also routes taps to listeners or opens the chapter. Book details are
 * looked up first in detailCache and user records first in the shared VerseCache, before
 * BibleRepository is asked. Display settings are static: the first adapter loads them and they
 * stay until resetSettings. setResults supplies parallel search results, a hint view and a mode
 * string ("Search", "Note" or another) that decide which parts of a row show. Verse text is laid
 * out ahead on a single background thread until the adapter is detached.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resids.ColorRes;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import ads.AlarmScheduler;

import model.BookInfo;
import model.Verse;
import model.VerseNote;

import ads2.AppUtils;
import ads2.BibleRepository;
import ads2.VerseCache;

public class VerseListAdapter
	extends RecyclerView.Adapter
{
	private final Context context;
	private final ArrayList items;
	private final ExecutorService executor = 
		Executors.newSingleThreadExecutor();
	private final AppUtils utils = AppUtils.INSTANCE;
	private final BibleRepository dataStore = BibleRepository.INSTANCE;
	/**
	 * These are shared by all instances and filled once by loadSettings. Changed resources take
	 * effect only after resetSettings and a new adapter.
	 */
	private static int normalColor;
	private static int defaultBackground;
	private static int textSize;
	private static int textColor;
	private static int highlightColor;
	private static boolean showNotes;
	private static boolean highlightEnabled;
	/**
	 * Parallel to items by position. An entry's note is shown as an italic excerpt under the
	 * verse.
	 */
	private ArrayList searchResults;
	private Typeface typeface;
	private OnItemClickListener itemClickListener;
	private OnVerseClickListener verseClickListener;
	private OnItemLongClickListener longClickListener;
	private static boolean initialized;
	/**
	 * Maps a book id to its BookInfo, so each book is fetched once per adapter while the lookup
	 * succeeds.
	 */
	private final SparseArray detailCache = new SparseArray();
	private RelativeLayout hintView;
	private String mode;

	public VerseListAdapter(
		Context context,
		ArrayList items)
	{
		this.context = context;
		this.items = items;
		typeface = utils.getTypeface(context);
		loadSettings();
	}
	
	@Override
	public int getItemCount()
	{
		if (items != null) return items.size();
		else return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((VerseHolder) holder, position);
	}

	@Override
	public void onDetachedFromRecyclerView(
		RecyclerView recyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView);
		// After shutdown, bindHolder sets text directly instead of precomputing it.
		if (executor != null && !executor.isShutdown())
			executor.shutdown();
	}
	
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		unbindHolder((VerseHolder) holder);
	}
	
	public void bindHolder(
		VerseHolder holder,
		final int position)
	{
		final Verse verse = (Verse) items.get(position);
		if (verse == null) return;
		holder.book = verse.getBook();
		// The holder keeps the verse number in chapter and the chapter in verse, and the book in
		// verseId; the screens read it that way.
		holder.chapter = verse.getVerse();
		holder.note = verse.getNote();
		holder.text = verse.getSpannedText();
		holder.verseId = verse.getBook();
		holder.verse = verse.getChapter();
		// These locals keep the holder's naming. The cache and repository take book id,
		// verseNumber, chapterNumber in that order.
		final int chapterNumber = holder.chapter;
		final int verseNumber = holder.verse;
		final int verseId = holder.verseId;
		// In Search mode the icon and note are hidden. The note branch below also checks the mode,
		// so they stay hidden.
		if (mode != null && mode.equals("Search")) {
			holder.highlightIcon.setVisibility(View.GONE);
			holder.noteTextView.setVisibility(View.GONE);
		}
		BookInfo info = (BookInfo) detailCache.get(verseId);
		if (info == null) {
			info = dataStore.getBookInfoById(context, verseId);
			if (info != null) detailCache.put(verseId, info);
		}
		// Without book info, the row shows an empty book name and a tap passes book number 1.
		int bookNumber = 1;
		String bookName = "";
		if (info != null) {
			bookNumber = info.getBookNumber();
			bookName = info.getName();
		}
		final int finalBookNumber = bookNumber;
		final String finalBookName = bookName;
		final VerseCache cache = VerseCache.INSTANCE;
		VerseNote record;
		// A missing record is not cached, so it is queried again on the next bind.
		if (cache.contains(verseId,
				verseNumber, chapterNumber))
			record = cache.get(verseId,
				verseNumber, chapterNumber);
		else {
			record = dataStore.loadUserRecord(
				verseId, verseNumber, chapterNumber);
			if (record != null)
				cache.put(verseId, verseNumber,
					chapterNumber, record);
		}
		boolean bookmark = false;
		int color = 0;
		String note = "";
		String updated = "";
		// A null record means no bookmark, colour 0 (the default background) and no note.
		if (record != null) {
			bookmark = record.isFav();
			color = record.getBg();
			note = record.getNote();
			if (note == null) note = "";
			updated = record.getFavedOn();
		}
		// The text is cleared first so a recycled row does not show the previous verse while the
		// future completes.
		holder.textView.setText("");
		final int styleFlags = bookmark ?
			Typeface.ITALIC : Typeface.NORMAL;
		holder.textView.setTypeface(typeface, styleFlags);
		// Text layout is precomputed on the executor while it is running
		if (!executor.isShutdown()) {
			// getTextFuture submits work to the executor. If that submit fails, for example
			// because the executor was shut down, the catch sets the text at once.
			try {
				holder.textView.setTextFuture(
					PrecomputedTextCompat.getTextFuture(
						holder.text,
						TextViewCompat.getTextMetricsParams(holder.textView),
						executor));
			} catch (Exception e) {
				holder.textView.setText(
					holder.text);
			}
		} else
			holder.textView.setText(
				holder.text);
		holder.verseNumberView.setText(
			String.valueOf(holder.chapter));
		holder.bookNameView.setText(bookName);
		// The label is verseNumber followed by a colon, so 3 gives "3:".
		holder.labelView.setText(
			String.format("%s:", verseNumber));
		// Only a search result at the same position with a non-null note shows a highlight line.
		// All other rows blank it, because views are recycled.
		if (searchResults != null
			&& position < searchResults.size())
		{
			if (((Verse) searchResults.get(position))
					.getNote() != null) {
				holder.highlightTextView.setVisibility(
					View.VISIBLE);
				String highlight = 
					((Verse) searchResults.get(position))
						.getNote();
				if (!executor.isShutdown()) {
					try {
						holder.highlightTextView.setText("");
						holder.highlightTextView.setTypeface(typeface,
							Typeface.ITALIC);
						holder.highlightTextView.setTextFuture(
							PrecomputedTextCompat.getTextFuture(
								highlight, 
								TextViewCompat.getTextMetricsParams(holder.highlightTextView),
								executor));
					} catch (Exception e) {
						holder.highlightTextView.setText(
							highlight);
					}
				} else
					holder.highlightTextView.setText(
						highlight);
			} else
				holder.highlightTextView.setText("");
		} else
			holder.highlightTextView.setText("");
		// A non-zero colour value is turned into a key by keyForIndex, and the colour cached under
		// that key becomes the background.
		if (color != 0)
			holder.itemView.setBackgroundColor(
				ads.AppUtils.INSTANCE.getCachedValue(
					context,
					ads.AppUtils.INSTANCE.keyForIndex(color)));
		else
			holder.itemView.setBackgroundColor(
				defaultBackground);
		// The highlight tint on the icon and labels needs both a colour and the highlight setting.
		if (color != 0 && highlightEnabled) {
			holder.highlightIcon.setColorFilter(
				highlightColor);
			holder.labelView.setTextColor(
				highlightColor);
			holder.verseNumberView.setTextColor(
				highlightColor);
			holder.bookNameView.setTextColor(
				highlightColor);
		} else {
			holder.highlightIcon.setColorFilter(
				normalColor);
			holder.labelView.setTextColor(
				textColor);
			holder.verseNumberView.setTextColor(
				textColor);
			holder.bookNameView.setTextColor(
				textColor);
		}
		// A note shows only with the showNotes setting, a non-empty note and a mode other than
		// Search. Note mode adds the record's faved time, formatted by AlarmScheduler.
		if (showNotes) {
			if (!note.isEmpty()
				&& !(mode != null && mode.equals("Search"))) {
				holder.noteTextView.setVisibility(View.VISIBLE);
				holder.noteTextView.setText(note);
				if (mode != null
					&& mode.equals("Note")) {
					final String formatted = "("
						+ AlarmScheduler.INSTANCE.formatDateTime(
							String.valueOf(updated)) + ")";
					holder.noteHeader.setVisibility(View.VISIBLE);
					holder.noteHeader.setText(formatted);
				}
			} else {
				holder.noteTextView.setVisibility(View.GONE);
				holder.noteHeader.setVisibility(View.GONE);
			}
		} else {
			holder.noteTextView.setVisibility(View.GONE);
			holder.noteHeader.setVisibility(View.GONE);
		}
		final int finalVerseNumber = verseNumber;
		final int finalChapterNumber = chapterNumber;
		final int finalVerseId = verseId;
		// Listeners are rebuilt on each bind so they capture this verse's values, not those of a
		// recycled row.
		holder.noteTextView.setOnClickListener(
			(View v) -> {
				onNoteClick(holder, finalVerseId,
					finalVerseNumber, finalChapterNumber, v);
			});
		holder.itemView.setOnClickListener(
			(View v) -> {
				onVerseItemClick(holder, finalBookName,
					finalVerseNumber, finalBookNumber,
					finalChapterNumber, v);
			});
		holder.highlightIcon.setOnClickListener(
			(View v) -> {
				onHighlightClick(holder, v);
			});
		// Any bind outside Search mode hides the hint view.
		if (mode != null && !mode.equals("Search")
			&& hintView != null)
			hintView.setVisibility(View.INVISIBLE);
		// These null checks allow a layout that lacks some of these views.
		if (holder.verseNumberView != null)
			holder.verseNumberView.setTypeface(typeface,
				Typeface.BOLD_ITALIC);
		if (holder.bookNameView != null)
			holder.bookNameView.setTypeface(typeface,
				Typeface.BOLD_ITALIC);
		if (holder.labelView != null)
			holder.labelView.setTypeface(typeface,
				Typeface.BOLD_ITALIC);
		if (holder.headerView != null)
			holder.headerView.setTypeface(typeface,
				Typeface.BOLD_ITALIC);
		if (holder.subtitleView != null)
			holder.subtitleView.setTypeface(typeface);
		if (holder.noteTextView != null)
			holder.noteTextView.setTypeface(typeface);
		if (holder.extraView != null)
			holder.extraView.setTypeface(typeface);
		if (holder.noteHeader != null)
			holder.noteHeader.setTypeface(typeface);
	}
	
	@Override
	public VerseHolder onCreateViewHolder(
		ViewGroup parent,
		int type) {
		final View view =
			LayoutInflater.from(context)
			.inflate(LayoutIds.verseItem, parent, false);
		return new VerseHolder(view);
	}
	
	public void unbindHolder(VerseHolder holder)
	{
		// Recycled rows drop their text so off-screen verses do not keep their spans and layouts.
		super.onViewRecycled(holder);
		holder.textView.setText(null);
		if (holder.highlightTextView != null)
			holder.highlightTextView.setText(null);
	}
	
	public void setOnLongClickListener(
		OnItemLongClickListener listener)
	{
		this.longClickListener = listener;
	}
	
	public void refreshItem(int index)
	{
		// Out-of-range indexes are ignored.
		if (index >= 0 && index < getItemCount())
			notifyItemChanged(index);
	}
	
	public void setResults(
		ArrayList results,
		RelativeLayout view,
		String modeValue)
	{
		this.searchResults = results;
		this.hintView = view;
		this.mode = modeValue;
	}
	
	public void setItemClickListener(
		OnItemClickListener listener)
	{
		itemClickListener = listener;
	}
	
	public void setTypeface(Typeface typeface)
	{
		this.typeface = typeface;
		// Every row is rebound so the new typeface applies at once.
		notifyDataSetChanged();
	}
	
	public void setVerseClickListener(
		OnVerseClickListener listener)
	{
		verseClickListener = listener;
	}

	public interface OnVerseClickListener {
		void onVerseClick(
			int position,
			int verseId,
			int verse,
			int chapter);
	}
	
	public interface OnItemClickListener {
		void onItemClick(
			int position,
			View view,
			VerseHolder holder);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(
			int position,
			View view,
			VerseHolder holder);
	}

	public class VerseHolder
		extends RecyclerView.ViewHolder
	{
		public AppCompatTextView textView;
		public TextView bookNameView;
		public TextView verseNumberView;
		public TextView noteTextView;
		public TextView labelView;
		public AppCompatTextView highlightTextView;
		public TextView subtitleView;
		public TextView headerView;
		public ImageView highlightIcon;
		public ConstraintLayout container;
		public TextView noteHeader;
		public TextView extraView;
		public String note;
		public CharSequence text;
		public int verseId, book, chapter, verse;
		
		public VerseHolder(View view)
		{
			super(view);
			textView = view.findViewById(ViewIds.textView);
			labelView = view.findViewById(ViewIds.labelView);
			bookNameView = view.findViewById(ViewIds.bookNameView);
			verseNumberView = view.findViewById(ViewIds.verseNumberView);
			subtitleView = view.findViewById(ViewIds.subtitleView);
			noteTextView = view.findViewById(ViewIds.noteTextView);
			highlightIcon = view.findViewById(ViewIds.highlightIcon);
			container = view.findViewById(ViewIds.container);
			noteHeader = view.findViewById(ViewIds.noteHeader);
			highlightTextView = view.findViewById(ViewIds.highlightTextView);
			headerView = view.findViewById(ViewIds.headerView);
			extraView = view.findViewById(ViewIds.extraView);
			if (noteTextView != null)
				noteTextView.setBackgroundColor(
					getTextSize());
			// The long-click listener is read at press time, so one set after this holder was
			// created still applies.
			view.setOnLongClickListener((View v) -> onLongClick(v));
		}

		private boolean onLongClick(View v)
		{
			if (getLongClickListener(VerseListAdapter.this) != null) {
				// -1 is RecyclerView.NO_POSITION, given while the item is being removed or the
				// layout is pending; such presses return false.
				final int position = getBindingAdapterPosition();
				if (position != -1)
					return getLongClickListener(VerseListAdapter.this).onItemLongClick(position, v, this);
			}
			return false;
		}
	}

	static OnItemLongClickListener getLongClickListener(VerseListAdapter param) {
		return param.longClickListener;
	}
	
	static int getTextSize() {
		return textSize;
	}

	private void loadSettings()
	{
		// Runs once until resetSettings. Later adapters reuse these values even when built with
		// another context.
		if (!initialized) {
			normalColor = utils.getThemeColor(context,
				"kbymqdZbx");
			textSize = utils.getThemeColor(context,
				"txyqaCbak");
			defaultBackground = ContextCompat.getColor(context,
				ColorRes.background);
			textColor = ContextCompat.getColor(context,
				ColorRes.text);
			highlightColor = ContextCompat.getColor(context,
				ColorRes.highlight);
			// Notes are on only when the string resource is exactly "1".
			showNotes = context.getResources().getString(
				StringIds.showNotesSetting).equals("1");
			final SharedPreferences prefs = utils.getPreferences(
				context.getApplicationContext());
			// Highlighting is on only when preferences exist and modType is 2; a missing key
			// counts as 1.
			highlightEnabled = prefs != null
				&& prefs.getInt("modType", 1) == 2;
			initialized = true;
		}
	}

	private void onNoteClick(VerseHolder holder,
		final int verseId, final int verseNumber,
		final int chapterNumber, final View v)
	{
		// Reports the note tap with the values captured at bind time. The position may be -1 if
		// the item is gone.
		if (verseClickListener != null)
			verseClickListener.onVerseClick(
				holder.getBindingAdapterPosition(),
				verseId, verseNumber, chapterNumber);
	}

	private void onVerseItemClick(VerseHolder holder,
		final String bookName, final int verseNumber,
		final int bookNumber, final int chapterNumber,
		final View v)
	{
		if (holder.getBindingAdapterPosition() == -1)
			return;
		// Opens the chapter view with the book's name and number, the two numbers in the holder's
		// naming, the book's verse count from the repository, and the current mode.
		utils.openChapter(
			context, bookName, verseNumber,
			bookNumber, chapterNumber,
			dataStore.getVerseCount(context, bookNumber),
			0, mode);
	}

	private void onHighlightClick(VerseHolder holder, View v)
	{
		final int position = holder.getBindingAdapterPosition();
		if (position != -1 && itemClickListener != null)
			itemClickListener.onItemClick(position, v, holder);
	}

	/**
	 * Makes the next adapter reload the static settings.
	 */
	public static void resetSettings()
	{
		initialized = false;
	}
}
