/*
 * Checks the shared verse cache against a verse cached with no note, then updated.
 */
package ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.VerseNote;

@RunWith(RobolectricTestRunner.class)
public class VerseCacheTest {

    @Test
    public void cachedNoNoteIsKnownAndChangesMarkTheCacheDirty() {
        VerseCache cache = VerseCache.INSTANCE;
        // Drains any dirty flag left by earlier use of the singleton, so the asserts below see
        // only this put.
        cache.consumeDirty();
        // Caching null records the verse as known with no note: contains is true while get returns
        // null.
        cache.put(1, 2, 3, null);
        assertTrue(cache.contains(1, 2, 3));
        assertNull(cache.get(1, 2, 3));
        assertTrue(cache.consumeDirty());
        assertFalse(cache.consumeDirty());

        cache.update(1, 2, 3, 4, true, "note", "today");
        VerseNote note = cache.get(1, 2, 3);
        assertEquals("note", note.getNote());
        assertFalse(cache.contains(1, 3, 2));
    }
}
