package kjv.bible.with.concordance.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.BibleApplication;

/**
 * Issue 8, job 9: a network that comes back validated makes the app refresh its listeners, as the
 * verse card registers itself (the network watch starts once per process, so one test here).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkReturnTest {

    private MockWebServer server;

    @Before
    public void serve() throws Exception {
        server = PushTest.localServer();
        for (int i = 0; i < 30; i++) server.enqueue(new MockResponse().setBody("{}"));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void validatedNetworkRefreshesListeners() {
        AppRun run = AppRun.toHome();
        int[] refreshed = {0};
        BibleApplication.ReloadListener screen = () -> refreshed[0]++;
        BibleApplication.addListener(screen);

        // The network drops, then comes back validated: the app refreshes its listeners once.
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities validated = cm.getNetworkCapabilities(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(network);
        run.pass(3);
        assertEquals(0, refreshed[0]);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, validated);
        }
        run.pass(3);
        assertEquals(1, refreshed[0]);
    }
}
