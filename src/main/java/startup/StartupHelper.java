package startup;

import android.app.Application;

/**
 * Start-up switch that the application turns on once it is initialized.
 */
public final class StartupHelper {

    private static StartupHelper instance;

    private volatile boolean enabled = false;

    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new StartupHelper();
        }
    }

    public static synchronized StartupHelper getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
