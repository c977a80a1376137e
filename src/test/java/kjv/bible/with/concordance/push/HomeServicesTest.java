/*
 * Checks the rate prompt on a third launch. The stored run count is raised before the app starts,
 * the rate dialog's button is clicked, and the single intent sent outside the app must carry the
 * store's market link for this package.
 */
package kjv.bible.with.concordance.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.R;

/**
 * The third run offers the rate dialog, whose in-app review falls back to the
 * store link (the store page is tested in AppStartTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {

    private MockWebServer server;

    @Before
    public void serve() throws Exception {
        server = PushTest.storeDevice();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void thirdRunOffersRatingThatFallsBackToStore() {
        // numRun 2 is stored before the launch, so this start counts as the third run.
        ads2.AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("numRun", 2).commit();
        AppRun run = AppRun.toHome();
        // The latest dialog after home opens is taken to be the rate dialog.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btnRID).performClick();
        run.pass(5);
        // Exactly one outside intent is expected, so the fallback opens the store only once.
        assertEquals(1, run.outside.size());
        assertEquals("market://details?id=" + run.app.getPackageName(), run.outside.get(0).getDataString());
    }
}
