package kjv.bible.with.concordance.push;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.FrameLayout;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.R;

/**
 * A network that comes back validated makes the app refresh its listeners: the
 * open reader shows a new banner (the network watch starts once per process, so one test here).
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
    public void validatedNetworkRefreshesTheReader() throws InterruptedException {
        AppRun run = AppRun.toHome();
        FrameLayout slot = run.openFirstChapter().findViewById(R.id.ad_container);
        for (int i = 0; i < 20 && slot.getChildCount() == 0; i++) run.pass(1);
        View banner = slot.getChildAt(0);

        // The network drops, then comes back validated (the web banner is shown at most every 10 s).
        Thread.sleep(10_000);
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities validated = cm.getNetworkCapabilities(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(network);
        run.pass(3);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, validated);
        }
        run.pass(3);
        assertNotSame(banner, slot.getChildAt(0));
    }
}
