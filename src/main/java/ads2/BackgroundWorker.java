package ads2;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public abstract class BackgroundWorker {


    private final ExecutorService executor;
    private final Handler mainHandler;
    private final int threadPriority;

    protected BackgroundWorker() {
        this(Thread.NORM_PRIORITY);
    }

    /**
     * Priority must lie within Thread.MIN_PRIORITY..MAX_PRIORITY (1 to 10); an invalid value
     * throws IllegalArgumentException only when the first thread is created. The threads are
     * daemon threads, so they do not keep the process alive.
     */
    protected BackgroundWorker(int priority) {
        this.threadPriority = priority;
        this.executor =
                Executors.newSingleThreadExecutor(
                        new ThreadFactory() {

                            public Thread newThread(final Runnable runnable) {
                                Thread thread = new Thread(runnable);
                                thread.setDaemon(true);
                                thread.setPriority(priority);
                                return thread;
                            }
                        });
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void start2(){
        execute(null);
    }

    /**
     * Operation to be executed in a background thread.  Must be overridden.
     *
     * @param param Parameter value
     * @return object or params to be passed to postExecute
     */
    protected abstract Object doInBackground(Object param);

    /**
     * Operation to be executed on the main thread.  Must be overridden.
     *
     * @param result return value of doInBackground()
     */
    protected abstract void onPostExecute(Object result);

    /**
     * Posts the task to the main thread, which hands it to the background thread; the result is delivered back on the handler.
     *
     * @param param Parameter to pass to doInBackground
     */
    public void execute(final Object param) {
        // Posting through the main handler makes onPreExecute always run on the main thread, even
        // when execute is called from another thread.
        getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        executeTask(param);
                    }
                });
    }

    private void executeTask(final Object param) {
        // Once cancel has shut the executor down, later executions are dropped silently and
        // onPostExecute is never called.
        if (isStopped()) return;

        onPreExecute();

        try {
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            runBackground(param);
                        }
                    });
        } catch (RejectedExecutionException executionException) {
            // A task submitted after shutdown is rejected and only recorded; no result is
            // delivered for it.
            FirebaseCrashlytics.getInstance().recordException(executionException);
        }
    }

    private void runBackground(final Object param) {
        Object result = null;

        // An exception from doInBackground is recorded and null is delivered instead, so
        // onPostExecute must accept null.
        try {

            result = doInBackground(param);

        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().recordException(error);
        }
        final Object finalResult = result;
        // The result is posted even when cancel interrupted the task mid-run.
        getHandler()
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                deliverResult(finalResult);
                            }
                        });
    }

    private void deliverResult(final Object result) {
        onPostExecute(result);
    }

    public boolean isStopped() {
        return this.executor == null || this.executor.isTerminated() || this.executor.isShutdown();
    }

    protected void onPreExecute() {}

    public Handler getHandler() {
        return mainHandler;
    }

    /** Cancels/interrupts the background thread. */
    public void cancel() {
        if (this.executor != null) {
            // shutdownNow interrupts the running task and discards queued ones. The executor
            // cannot be restarted, so each instance is single-use.
            this.executor.shutdownNow();
        }
    }


}
