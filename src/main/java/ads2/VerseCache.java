/*
 * Caches one VerseNote per book, chapter and verse in a LongSparseArray. Each write sets a dirty
 * flag, which consumeDirty reads and clears.
 */
package ads2;

import android.util.LongSparseArray;

import model.VerseNote;

public enum VerseCache {

    INSTANCE;

    private final LongSparseArray<VerseNote> entries = new LongSparseArray<>();
    /**
     * Stored when put receives null, so contains can report a verse known to have no note while
     * get still returns null.
     */
    private final static VerseNote EMPTY_NOTE = new VerseNote(0, false, "", "");
    private volatile boolean dirty = false;

    private long key(int b, int c, int v) {
        // Each part is masked to 16 bits and packed into its own field; book 1, chapter 2, verse 3
        // gives 4295098371. Values of 65536 and above wrap around and share keys with smaller
        // ones.
        return ((long) (b & 0xFFFF) << 32) | ((c & 0xFFFFL) << 16) | (v & 0xFFFFL);
    }

    public void remove(int book, int chapter, int verse) {
        entries.remove(key(book, chapter, verse));
        dirty = true;
    }

    public boolean consumeDirty() {
        boolean d = dirty;
        dirty = false;
        return d;
    }

    public VerseNote get(int book, int chapter, int verse) {
        VerseNote note = entries.get(key(book, chapter, verse));
        return note == EMPTY_NOTE ? null : note;
    }

    public boolean contains(int book, int chapter, int verse) {
        return entries.indexOfKey(key(book, chapter, verse)) >= 0;
    }

    public void put(int book, int chapter, int verse, VerseNote note) {
        entries.put(key(book, chapter, verse), note == null ? EMPTY_NOTE : note);
        dirty = true;
    }

    public void update(int book, int chapter, int verse, int bg, boolean fav, String note, String favedOn) {
        long k = key(book, chapter, verse);
        VerseNote note_obj = entries.get(k);
        // An existing note is changed in place, so anyone holding that object sees the new values;
        // a missing or empty entry is replaced with a new note.
        if (note_obj != null && note_obj != EMPTY_NOTE) {
            note_obj.setBg(bg);
            note_obj.setFav(fav);
            note_obj.setNote(note);
            note_obj.setFavedOn(favedOn);
        } else {
            note_obj = new VerseNote(bg, fav, note, favedOn);
            entries.put(k, note_obj);
        }
        dirty = true;
    }
}
