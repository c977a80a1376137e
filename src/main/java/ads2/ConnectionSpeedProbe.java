package ads2;

import android.os.SystemClock;

import bg.b0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kjv.bible.with.concordance.BibleApplication;

public abstract class ConnectionSpeedProbe {
    /**
     * Timeouts of 2 s, 10 s and 12 s bound each probe request.
     */
    private static final b0_2 httpClient = new b0_2.a_2()
            .R(false)
            .f(2000, TimeUnit.MILLISECONDS)
            .Q(10000, TimeUnit.MILLISECONDS)
            .e(12000, TimeUnit.MILLISECONDS)
            .c();

    private static final AtomicBoolean probeInFlight = new AtomicBoolean(false);

    /**
     * Measured on the elapsedRealtime clock; 0 until the first result, then 30 s after each
     * result.
     */
    private static volatile long nextProbeAtMillis = 0L;

    public static volatile boolean connectionFast = false;
    public static volatile long rttMillis = 0L;
    public static volatile long bandwidthKbps = 0L;

    static b0_2 getHttpClient() {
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
        // Runs at most one probe at a time and none before nextProbeAtMillis.
        if (BibleApplication.pausedForAd && !BibleApplication.wasInBackground) return;
        if (SystemClock.elapsedRealtime() < nextProbeAtMillis) return;
        if (!probeInFlight.compareAndSet(false, true)) return;

        long rttStart = SystemClock.elapsedRealtime();

        bg.d0_2 rttReq = new bg.d0_2.a_2()
                .r("https://www.google.com/generate_204?rnd=" + SystemClock.elapsedRealtime())
                .l("Cache-Control", "no-store")
                .l("Pragma", "no-cache")
                .b();

        // A one-element array lets the ping callback and its retry share a single-retry flag.
        final boolean[] socketRetried = {false};

        httpClient.a(rttReq).F(new RttProbeCallback(socketRetried, rttStart));
    }

    /**
     * When a probe is due, wasInBackground is returned instead of a measured answer.
     */
    public static boolean isConnectionFast() {
        if (SystemClock.elapsedRealtime() >= nextProbeAtMillis) {
            probe();
            return BibleApplication.wasInBackground;
        }
        if (nextProbeAtMillis == 0L) {
            return BibleApplication.wasInBackground;
        }
        return connectionFast;
    }
}
