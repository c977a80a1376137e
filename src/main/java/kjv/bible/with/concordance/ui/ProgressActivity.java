/*
 * Shows a progress screen while a repository update runs on a background thread, and mirrors its
 * callbacks on screen. onCreate binds the views and then starts BibleRepository's update on a new
 * thread, passing this activity as the ProgressCallbacks. Each callback posts its work to a
 * main-looper Handler, so every view change runs on the UI thread. Progress, status and error
 * callbacks update the bar and labels, while either completion callback sets the application flags
 * and finishes the activity. Posts still pending are dropped in onDestroy.
 */
package kjv.bible.with.concordance.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.BaseActivity;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

import callbacks.ProgressCallbacks;

import ads2.AnalyticsTracker;
import ads2.AppUtils;
import ads2.BibleRepository;

public class ProgressActivity extends BaseActivity implements ProgressCallbacks {

    // UI components for progress indication
    private LinearProgressIndicator progressBar;
    private TextView statusText;
    private TextView percentText;

    // Handler for posting UI updates to the main thread
    private final Handler handler = new Handler(Looper.getMainLooper());

    public final AnalyticsTracker controller = AnalyticsTracker.INSTANCE;

    /**
     * Updates the progress bar and status text on the UI thread.
     */
    private void updateProgress(int progress, String step) {
        // Posted runnables can run after the activity has started finishing, so they skip the
        // views of a dead window.
        if (isFinishing() || isDestroyed()) return;
        progressBar.setProgress(progress);
        // The value is shown unchanged, so progress 45 displays "45%".
        percentText.setText(progress + "%");
        statusText.setText(step);
    }

    /**
     * Called when the work is finished.
     */
    private void onDone() {
        // The flags are set before the lifecycle check, so the application records completion even
        // when the activity is already gone.
        BibleApplication.consentRequired = false;
        BibleApplication.initialized = true;

        if (isFinishing() || isDestroyed()) return;

        String msg = getString(StringIds.progress_done) + "\n\n" + getString(StringIds.progress_done_hint);
        statusText.setText(msg);

        AppUtils.INSTANCE.finishSafely(this);
    }

    /**
     * Starts the update in the repository.
     */
    private void startWork() {
        BibleRepository.INSTANCE.startUpdate(this);
    }

    /**
     * Updates the status text to show the current stage.
     */
    private void showStep(String step) {
        if (isFinishing() || isDestroyed()) return;
        statusText.setText(getResources().getString(StringIds.progress_step_prefix) + " " + step);
    }

    @Override
    public void onComplete() {
        // onComplete and onUpdateFinished both end in onDone, so either signal closes the screen.
        handler.post(this::onDone);
    }

    @Override
    public void onProgress(int progress, String step) {
        handler.post(() -> updateProgress(progress, step));
    }

    @Override
    public void onStatus(String step) {
        handler.post(() -> showStep(step));
    }

    @Override
    public void onUpdateFinished() {
        handler.post(this::onDone);
    }

    @Override
    public void onError(String message) {
        // Errors take the same path as status steps, so the message is shown after the step
        // prefix.
        handler.post(() -> showStep(message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_progress);
        progressBar = findViewById(ViewIds.progress_bar);
        statusText = findViewById(ViewIds.status_text);
        percentText = findViewById(ViewIds.percent_text);

        if (controller != null) {
            controller.trackScreen(this, "Search");
        }

        // Run the work on a background thread
        new Thread(this::startWork).start();
    }

    @Override
    protected void onDestroy() {
        // Remove callbacks to prevent memory leaks
        if (handler != null) {
            // A null token removes every pending runnable, so no queued update or onDone runs
            // against destroyed views.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
