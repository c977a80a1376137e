/*
 * Tracks whether the device has a validated network and publishes the result to BibleApplication's
 * static flags. The connectivity callbacks and the initial check in register all go through
 * updateConnected. Under a lock, updateConnected records that the state is known; on a change, it
 * stores the new value and resets the AppUtils network check. Only a change to connected schedules
 * the onChange runnable, which runs on the main thread 1.5 seconds later. The registered flag
 * guards register and unregister, so repeated calls have no further effect.
 */
package ads2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ads.AppUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kjv.bible.with.concordance.BibleApplication;

public final class NetworkMonitor {

    /**
     * Starts false, so a validated network found during register counts as a change and triggers
     * onChange.
     */
    private volatile boolean connected = false;
    private boolean registered = false;
    private final ReentrantLock lock = new ReentrantLock();

    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback callback;
    private final Runnable onChange;

    public NetworkMonitor(Context context, Runnable onChange) {
        this.onChange = onChange;
        // The application context is used so the monitor does not keep the caller's context.
        connectivityManager = (ConnectivityManager)
                context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                // A network counts as connected only when it reports VALIDATED, not merely when it
                // is available.
                boolean hasInternet = caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                updateConnected(hasInternet, "available");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                boolean internetCap = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                updateConnected(internetCap, "capabilities");
            }

            @Override
            public void onLost(Network network) {
                updateConnected(false, "lost");
            }

            @Override
            public void onUnavailable() {
                updateConnected(false, "unavailable");
            }
        };
    }

    /**
     * Exceptions thrown by onChange are swallowed so they cannot escape from the main-thread
     * Handler.
     */
    private void runCallback() {
        try {
            onChange.run();
        } catch (Exception ignored) {
        }
    }

    private void updateConnected(boolean value, String name) {
        lock.lock();
        try {
            BibleApplication.networkStateKnown = true;
            // Repeated reports of the same value leave the flags and the network check untouched.
            if (connected != value) {
                connected = value;
                BibleApplication.networkValidated = connected;
                AppUtils.INSTANCE.resetNetworkCheck();
                if (value && onChange != null) {
                    // onChange runs 1500 ms later on the main thread even if the state has flipped
                    // back in between; losing connectivity never schedules it.
                    new Handler(Looper.getMainLooper()).postDelayed(this::runCallback, 1500);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void register() {
        lock.lock();
        try {
            if (!registered) {
                // Before API 24, the callback listens to any network with INTERNET and VALIDATED;
                // from API 24, it follows the system default network.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    connectivityManager.registerNetworkCallback(builder.build(), callback);
                } else {
                    connectivityManager.registerDefaultNetworkCallback(callback);
                }
                // The active network is checked right away so the flags are set without waiting
                // for a callback.
                Network active = connectivityManager.getActiveNetwork();
                NetworkCapabilities caps = active != null ?
                        connectivityManager.getNetworkCapabilities(active) : null;
                updateConnected(caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED), "fufgdRaxqn");
                registered = true;
            }
        } finally {
            lock.unlock();
        }
    }

    public void unregister() {
        boolean acquired;
        try {
            // Waits at most 500 ms for the lock; on timeout or interruption it returns and the
            // callback stays registered.
            acquired = lock.tryLock(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return;
        }
        if (!acquired) return;
        try {
            if (registered) {
                connectivityManager.unregisterNetworkCallback(callback);
                registered = false;
            }
        } finally {
            lock.unlock();
        }
    }
}
