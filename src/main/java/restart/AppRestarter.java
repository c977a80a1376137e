package restart;

import android.content.Context;

import com.jakewharton.processphoenix.ProcessPhoenix;

/**
 * Restarts the app's process.
 */
public final class AppRestarter {

    private AppRestarter() {
    }

    public static void restart(Context context) {
        ProcessPhoenix.triggerRebirth(context);
    }
}
