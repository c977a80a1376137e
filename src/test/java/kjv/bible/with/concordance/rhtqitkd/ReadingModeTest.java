package kjv.bible.with.concordance.rhtqitkd;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The reader's reading-mode item stores the other mode and restarts the app
 * through the splash, which opens in that mode. A class of its own: the restart runs the
 * application's start again, as in a new process with no screens of earlier tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrecomputedTextParams.class, ShadowNullTextToSpeech.class})
public class ReadingModeTest {

    @Test
    public void readingModeRestartsTheAppThroughTheSplashInNightMode() throws Exception {
        BelongAnswere reader = ReaderTest.openGenesis1();
        ReaderTest.popupItem(reader, 2);
        Intent restart;
        do {
            restart = ReaderTest.nextStarted(reader);
        } while (restart.getComponent() == null || !restart.getComponent().getClassName().endsWith("PhoenixActivity"));
        assertEquals(2, ReaderTest.prefs().getInt("modType", 0));
        Intent relaunch = restart.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("Verses", relaunch.getStringExtra("Action"));
        // The new process starts the application again; the splash then reopens the reader.
        RuntimeEnvironment.getApplication().onCreate();
        BelongAnswere again = ReaderTest.openReader(ReaderTest.nextStarted(ReaderTest.toHome(relaunch)), "In the beginning");
        assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
