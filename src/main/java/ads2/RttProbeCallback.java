/*
 * Runs the first stage of a connection probe: it times a ping to generate_204 and, when that is
 * quick enough, starts a download test handled by BandwidthProbeCallback. recordResult ends the
 * probe for both stages. It publishes the result into ConnectionSpeedProbe, schedules the next
 * probe and sets warmStartDone, which loadInterstitial requires before loading. A socket error on
 * the ping is retried once after 2 s, and the shared socketRetried array carries that flag into
 * the new callback.
 */
package ads2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketException;

import kjv.bible.with.concordance.BibleApplication;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

class RttProbeCallback implements Callback {
    final boolean[] socketRetried;
    /**
     * elapsedRealtime when this ping was sent; the RTT is measured from it.
     */
    final long startedAt;

    RttProbeCallback(boolean[] socketRetried, long startedAt) {
        this.socketRetried = socketRetried;
        this.startedAt = startedAt;
    }

    void recordResult(boolean fast, long rtt, long bw, String reason) {
        ConnectionSpeedProbe.connectionFast = fast;
        ConnectionSpeedProbe.rttMillis = rtt;
        ConnectionSpeedProbe.bandwidthKbps = bw;
        // Every result, fast or not, pushes the next probe 30 s out.
        ConnectionSpeedProbe.setNextProbeAtMillis(SystemClock.elapsedRealtime() + 30000L);
        ConnectionSpeedProbe.getProbeInFlight().set(false);
        if (fast) {

            BibleApplication.warmStartDone = true;
        } else {

            BibleApplication.warmStartDone = false;
        }
    }

    void startDownloadTest(long rtt) {
        Request bwReq = new Request.Builder()
                .url("https://speed.cloudflare.com/__down?bytes=131072&rnd="
                        + SystemClock.elapsedRealtime())
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .build();

        final boolean[] bwRetried = {false};
        // BandwidthProbeCallback receives the RTT, not a clock reading, in its startedAt field and
        // reports it.
        final long test1Start = rtt;

        ConnectionSpeedProbe.getHttpClient().newCall(bwReq).enqueue(new BandwidthProbeCallback(this, bwRetried, test1Start));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (!socketRetried[0] && e instanceof SocketException) {
            socketRetried[0] = true;
            // Retry the ping once while the probe stays marked in flight.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> {
                        // Timing restarts at the retry, so the reported RTT excludes the 2 s wait.
                        long retryStart = SystemClock.elapsedRealtime();
                        Request retryReq = new Request.Builder()
                                .url("https://www.google.com/generate_204?rnd=" + retryStart)
                                .header("Cache-Control", "no-store")
                                .header("Pragma", "no-cache")
                                .build();
                        ConnectionSpeedProbe.getHttpClient().newCall(retryReq).enqueue(new RttProbeCallback(socketRetried, retryStart));
                    }, 2000L);
        } else {
            long rtt = SystemClock.elapsedRealtime() - startedAt;
            recordResult(false, rtt, 0L,
                    "RTT fail:" + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (call.isCanceled()) {
            recordResult(false, 0L, 0L, "RTT canceled");
            return;
        }
        try {
            long rtt = SystemClock.elapsedRealtime() - startedAt;
            // Example: a 204 after 300 ms moves on to the download test; after 6000 ms, or with
            // any other status, the probe ends as slow with that RTT.
            boolean ok = (response.code() == 204 || response.code() == 200)
                    && rtt <= 5000L;
            if (ok) {
                startDownloadTest(rtt);
            } else {
                recordResult(false, rtt, 0L, "RTT code=" + response.code() + " rtt=" + rtt + "ms");
            }
        } finally {
            // The ping body is not needed, so it is closed even when the download test, a separate
            // call, has just been started.
            try { response.close(); } catch (Exception ignored) {}
        }
    }
}
