package kjv.bible.with.concordance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the app the way Android does, the
 * manifest's application, then the launcher activity, following each activity that the app starts
 * while the main looper runs (AppRun), and prints the screen that shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppRun run = AppRun.toHome();
        System.out.println("application: " + run.app.getClass().getName());
        System.out.println("on screen: " + run.top().getClass().getName());
        AppRun.print(run.top().getWindow().getDecorView());
    }
}
