package base;

import android.app.Application;

/**
 * The application base of BibleApplication.
 */
public class BaseApplication extends Application {
}
