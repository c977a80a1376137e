/*
 * Decides whether the network is fast enough and caches the answer in static fields. probe() sends
 * a ping, and its RttProbeCallback goes on to a download test, then writes connectionFast,
 * rttMillis and bandwidthKbps and schedules the next probe 30 s out. probeInFlight lets only one
 * probe run at a time, and isConnectionFast() reads the cache, starting a probe when one is due.
 */
package ads2;

import android.os.SystemClock;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kjv.bible.with.concordance.BibleApplication;

public abstract class ConnectionSpeedProbe {
    /**
     * Automatic retry is off because the callbacks do their own retry on SocketException;
     * callTimeout caps a whole request at 12 s.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(2000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .callTimeout(12000, TimeUnit.MILLISECONDS)
            .build();

    private static final AtomicBoolean probeInFlight = new AtomicBoolean(false);

    private static volatile long nextProbeAtMillis = 0L;

    public static volatile boolean connectionFast = false;
    public static volatile long rttMillis = 0L;
    public static volatile long bandwidthKbps = 0L;

    static OkHttpClient getHttpClient() {
        return httpClient;
    }

    static AtomicBoolean getProbeInFlight() {
        return probeInFlight;
    }

    static void setNextProbeAtMillis(long value) {
        nextProbeAtMillis = value;
    }

    // Measures the round-trip time first, then the download bandwidth.
    public static void probe() {
        // Returns without moving nextProbeAtMillis, so the probe is tried again on the next call
        // once the network validates.
        if (BibleApplication.networkStateKnown && !BibleApplication.networkValidated) return;
        if (SystemClock.elapsedRealtime() < nextProbeAtMillis) return;
        // Set here and cleared in RttProbeCallback.recordResult when the probe finishes.
        if (!probeInFlight.compareAndSet(false, true)) return;

        long rttStart = SystemClock.elapsedRealtime();

        // The rnd parameter and no-cache headers keep any cache from answering the ping.
        Request rttReq = new Request.Builder()
                .url("https://www.google.com/generate_204?rnd=" + SystemClock.elapsedRealtime())
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .build();

        final boolean[] socketRetried = {false};

        httpClient.newCall(rttReq).enqueue(new RttProbeCallback(socketRetried, rttStart));
    }

    /**
     * When a probe is due, networkValidated is returned instead of a measured answer.
     */
    public static boolean isConnectionFast() {
        // Being due includes the very first call, when nextProbeAtMillis is still 0.
        if (SystemClock.elapsedRealtime() >= nextProbeAtMillis) {
            probe();
            return BibleApplication.networkValidated;
        }
        if (nextProbeAtMillis == 0L) {
            return BibleApplication.networkValidated;
        }
        return connectionFast;
    }
}
