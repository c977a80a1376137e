package kjv.bible.with.concordance.rhtqitkd;

import static kjv.bible.with.concordance.rhtqitkd.ReaderTest.rowText;
import static kjv.bible.with.concordance.rhtqitkd.ReaderTest.waitFor;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.resids.ViewIds;
import kjv.bible.with.concordance.database.RealmManager;

/**
 * The concordance's references under their verses, and from the next start on their
 * texts. A class of its own: the next start reads the files of this run's install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrecomputedTextParams.class, ShadowNullTextToSpeech.class})
public class ReferencesTest {

    @Test
    public void referencesShowUnderTheirVerses() throws Exception {
        BelongAnswere reader = ReaderTest.openGenesis1();
        ((RecyclerView) reader.findViewById(ViewIds.verseList)).scrollToPosition(3);
        waitFor(() -> rowText(reader, 3, ViewIds.tag_text).equals("2 Corinthians 4:6"));
        assertTrue(rowText(reader, 3, ViewIds.verseText).startsWith("And God said, Let there be light"));
        // The next start (as the new process's application does) also opens the concordance's extras.
        RealmManager.INSTANCE.initRealms(RuntimeEnvironment.getApplication());
        BelongAnswere next = ReaderTest.openReader(reader.getIntent(), "In the beginning");
        waitFor(() -> rowText(next, 1, ViewIds.subheading).startsWith("In the beginning was the Word"));
    }
}
