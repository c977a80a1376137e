package kjv.bible.with.concordance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ads2.ProbeGate;

import kjv.bible.with.concordance.activity.ChaptersActivity;
import kjv.bible.with.concordance.rhtqitkd.BelongAnswere;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs the app from its launcher as Android does: each activity the app starts is created on top
 * of the stack, a finished one is destroyed and the one below it resumed. Time passes in steps of
 * one second of main-looper time, with a short real pause for the app's worker threads.
 */
public final class AppRun {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app started for other apps (browser, store, share ...), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the launcher activity and runs until the home screen shows. */
    public static AppRun toHome() {
        // AppUtils.startActivityThrottled drops a start of the same screen within 500 ms of the
        // last one (real time, kept across a class's tests): the splash's start of home too.
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AppRun run = new AppRun();
        run.online();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(run.app.getPackageName());
        List<ResolveInfo> found = run.app.getPackageManager().queryIntentActivities(launcher, 0);
        run.start(launcher.setClassName(run.app, found.get(0).activityInfo.name));
        run.until(WonderfOccasio.class, 120);
        return run;
    }

    /** The device's network passes validation, and the system tells the app's network callbacks. */
    public void online() {
        ProbeGate.close();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts an activity with the intent the app sends, on top of the stack. */
    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return top();
    }

    /** Lets the given seconds of app time pass, following the activities the app starts. */
    public void pass(int seconds) {
        for (int i = 0; i < seconds; i++) step();
    }

    /** Lets time pass until an activity of the given type is on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T until(Class<T> type, int seconds) {
        for (int i = 0; i < seconds && !type.isInstance(top()); i++) step();
        if (!type.isInstance(top())) throw new AssertionError("on top: " + top().getClass().getName());
        return (T) top();
    }

    /** Home's first book, then its first chapter in the grid: the reader. */
    public BelongAnswere openFirstChapter() {
        RecyclerView books = top().findViewById(R.id.recycler_view);
        pass(1);
        books.findViewHolderForAdapterPosition(0).itemView.performClick();
        RecyclerView grid = until(ChaptersActivity.class, 10).findViewById(R.id.recycler_view);
        pass(2);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        return until(BelongAnswere.class, 10);
    }

    /** The top activity goes to the background and comes back, as when the user leaves and returns. */
    void pauseResumeTop() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
    }

    /** Prints the visible texts under a view, for reading a screen. */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private void step() {
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        for (ActivityController<? extends Activity> c : stack) {
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            if (i != null) next = i;
        }
        boolean topStopped = false;
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app.getPackageName())) {
            stack.get(stack.size() - 1).pause().stop();
            start(next);
        } else if (next != null) {
            outside.add(next);
        }
        for (int k = stack.size() - 1; k >= 0 && stack.size() > 1; k--) {
            if (!stack.get(k).get().isFinishing()) continue;
            boolean wasTop = k == stack.size() - 1;
            ActivityController<? extends Activity> done = stack.remove(k);
            if (wasTop) done.pause().stop();
            done.destroy();
            if (wasTop) topStopped = true;
        }
        if (topStopped) stack.get(stack.size() - 1).restart().resume();
    }
}
