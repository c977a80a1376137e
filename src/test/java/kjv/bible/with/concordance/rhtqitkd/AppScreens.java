package kjv.bible.with.concordance.rhtqitkd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ads2.ProbeGate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's activity stack as Android would run it: starts the launcher, starts each activity of
 * the app that a screen starts (bringing a running one forward for REORDER_TO_FRONT or CLEAR_TOP),
 * drops finished screens and resumes the one below. Intents for other apps are kept in sent. The
 * connection-speed probe stays closed (it calls outside addresses).
 */
final class AppScreens {

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Intent> sent = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app from its launcher and runs until the home screen shows. */
    static AppScreens launch() {
        ProbeGate.close();
        AppScreens screens = new AppScreens();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(screens.app.getPackageName());
        List<ResolveInfo> launchers = screens.app.getPackageManager().queryIntentActivities(intent, 0);
        screens.start(intent.setClassName(screens.app, launchers.get(0).activityInfo.name));
        screens.waitFor(kjv.bible.with.concordance.WonderfOccasio.class);
        return screens;
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper (and lets worker threads run) until a screen of this type is on top. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T waitFor(Class<T> type) {
        for (int i = 0; i < 200; i++) {
            settle();
            if (type.isInstance(top())) {
                settle();
                return (T) top();
            }
        }
        throw new AssertionError("not shown: " + type.getSimpleName() + ", on top: " + top().getClass().getSimpleName());
    }

    /** One step: runs what is due on the main looper, follows started screens and finished ones. */
    void settle() {
        for (int round = 0; round < 3; round++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                } else {
                    sent.add(next);
                }
            }
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                }
            }
            while (stack.size() > 1 && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().start().resume().postResume().visible();
            }
        }
    }

    /** Ends every screen, as when the app's process ends. */
    void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (i == stack.size() - 1) controller.pause();
            controller.stop().destroy();
        }
        stack.clear();
        for (int i = 0; i < 20; i++) {
            settle();
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        int flags = intent.getFlags();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> running = stack.get(i);
            boolean reuse = (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                    || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (reuse && running.get().getClass().getName().equals(name) && !running.get().isFinishing()) {
                boolean onTop = i == stack.size() - 1;
                if (!onTop) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    while (stack.size() - 1 > i) {
                        stack.remove(stack.size() - 1).destroy();
                    }
                } else {
                    stack.remove(i);
                    stack.add(running);
                }
                if (onTop) {
                    running.pause();
                } else {
                    running.restart().start();
                }
                running.newIntent(intent).resume().postResume();
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
