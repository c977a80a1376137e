/*
 * Finishes a connection probe by timing a response body download and reporting through
 * RttProbeCallback.recordResult, which ends the probe. The RTT already measured by the ping
 * arrives in startedAt and is reported unchanged on every path. A first SocketException schedules
 * a fresh download test instead of a failure.
 */
package ads2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class BandwidthProbeCallback implements Callback {
    final RttProbeCallback rttCallback;
    final boolean[] socketRetried;
    final long startedAt;

    BandwidthProbeCallback(RttProbeCallback rttCallback, boolean[] socketRetried, long startedAt) {
        this.rttCallback = rttCallback;
        this.socketRetried = socketRetried;
        this.startedAt = startedAt;
    }

    private void retryBandwidthTest(long cachedRtt) {
        rttCallback.startDownloadTest(cachedRtt);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only a socket-level error is retried; timeouts and other IOExceptions end the probe as
        // slow.
        if (!socketRetried[0] && e instanceof SocketException) {
            socketRetried[0] = true;
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> retryBandwidthTest(startedAt), 3000L);
        } else {
            long rtt = startedAt;
            rttCallback.recordResult(false, rtt, 0L,
                    "BW fail:" + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Timing starts once headers have arrived, so only the body transfer counts toward
        // bandwidth.
        long t1Read = SystemClock.elapsedRealtime();
        if (call.isCanceled()) {
            long rtt = startedAt;
            rttCallback.recordResult(false, rtt, 0L, "BW canceled");
            return;
        }
        ResponseBody body = null;
        InputStream in = null;
        try {
            body = response.body();
            in = body.byteStream();
            byte[] buf = new byte[4096];
            long read = 0;
            int n;
            // Stops after 65536 bytes even though 131072 are requested; with a 4096-byte buffer,
            // read can pass 65536 by up to 4095 bytes.
            while (read < 65536 && !call.isCanceled() && (n = in.read(buf)) != -1) {
                read += n;
            }
            if (call.isCanceled()) {
                long rtt = startedAt;
                rttCallback.recordResult(false, rtt, 0L, "BW canceled during read");
                return;
            }

            long dtMs = Math.max(1L, SystemClock.elapsedRealtime() - t1Read);
            // Bits over milliseconds gives kilobits per second: 65536 bytes in 500 ms is 524288 /
            // 500 = 1048 kbps.
            long kbps = (read * 8L) / dtMs;
            // At 65536 bytes, reaching 300 kbps means the body must finish within 1747 ms.
            boolean ok = (response.code() == 200 || response.code() == 206)
                    && kbps >= 300L;
            rttCallback.recordResult(ok, startedAt, kbps,
                    "RTT " + startedAt + "ms BW " + kbps + "kbps");
        } catch (IOException e) {
            long rtt = startedAt;
            rttCallback.recordResult(false, rtt, 0L,
                    "BW ex:" + e.getClass().getSimpleName() + " " + e.getMessage());
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored) {} }
            if (body != null) { try { body.close(); } catch (Exception ignored) {} }
        }
    }
}
