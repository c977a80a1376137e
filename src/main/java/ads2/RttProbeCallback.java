package ads2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import bg.e_2;
import bg.f0_2;
import bg.f_2;

import java.io.IOException;
import java.net.SocketException;

import kjv.bible.with.concordance.BibleApplication;

/**
 * Handles the ping. A good reply chains the download test; anything else records a slow result.
 */
class RttProbeCallback implements f_2 {
    final boolean[] socketRetried;
    final long startedAt;

    RttProbeCallback(boolean[] socketRetried, long startedAt) {
        this.socketRetried = socketRetried;
        this.startedAt = startedAt;
    }

    /**
     * Every probe ends here: it stores the figures, schedules the next probe 30 s later and frees
     * probeInFlight. warmStartDone follows fast, and loadInterstitial needs it true.
     */
    void recordResult(boolean fast, long rtt, long bw, String reason) {
        ConnectionSpeedProbe.connectionFast = fast;
        ConnectionSpeedProbe.rttMillis = rtt;
        ConnectionSpeedProbe.bandwidthKbps = bw;
        ConnectionSpeedProbe.setNextProbeAtMillis(SystemClock.elapsedRealtime() + 30000L);
        ConnectionSpeedProbe.getProbeInFlight().set(false);
        if (fast) {

            BibleApplication.warmStartDone = true;
        } else {

            BibleApplication.warmStartDone = false;
        }
    }

    void startDownloadTest(long rtt) {
        bg.d0_2 bwReq = new bg.d0_2.a_2()
                .r("https://speed.cloudflare.com/__down?bytes=131072&rnd="
                        + SystemClock.elapsedRealtime())
                .l("Cache-Control", "no-store")
                .l("Pragma", "no-cache")
                .b();

        final boolean[] bwRetried = {false};
        // The value passed on is the measured RTT, not a start time; the bandwidth callback
        // reports it as the RTT.
        final long test1Start = rtt;

        ConnectionSpeedProbe.getHttpClient().a(bwReq).F(new BandwidthProbeCallback(this, bwRetried, test1Start));
    }

    @Override
    public void onFailure(e_2 call, IOException e) {
        // socketRetried is shared with the retry's callback, so a second SocketException falls
        // through to a slow result.
        if (!socketRetried[0] && e instanceof SocketException) {
            socketRetried[0] = true;
            // Retry the ping once while the probe stays marked in flight.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> {
                        long retryStart = SystemClock.elapsedRealtime();
                        bg.d0_2 retryReq = new bg.d0_2.a_2()
                                .r("https://www.google.com/generate_204?rnd=" + retryStart)
                                .l("Cache-Control", "no-store")
                                .l("Pragma", "no-cache")
                                .b();
                        ConnectionSpeedProbe.getHttpClient().a(retryReq).F(new RttProbeCallback(socketRetried, retryStart));
                    }, 2000L);
        } else {
            long rtt = SystemClock.elapsedRealtime() - startedAt;
            recordResult(false, rtt, 0L,
                    "RTT fail:" + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    @Override
    public void onResponse(e_2 call, f0_2 response) {
        if (call.n()) {
            recordResult(false, 0L, 0L, "RTT canceled");
            return;
        }
        try {
            long rtt = SystemClock.elapsedRealtime() - startedAt;
            // A fast ping is a 200 or 204 within 5000 ms; a 204 at 5200 ms is recorded as slow.
            boolean ok = (response.S() == 204 || response.S() == 200)
                    && rtt <= 5000L;
            if (ok) {
                startDownloadTest(rtt);
            } else {
                recordResult(false, rtt, 0L, "RTT code=" + response.S() + " rtt=" + rtt + "ms");
            }
        } finally {
            // Closed even when the download test starts, because that test uses its own call.
            try { response.close(); } catch (Exception ignored) {}
        }
    }
}
