// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): a small downloader that fetches each request over HTTP into its file, reporting to its listeners on the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Impl runs each request as one plain GET on a fixed thread pool, rewriting its file from the
 * start, and keeps downloads in memory only until their run ends. Unlike Fetch2, it has no
 * download database, ignores priority and network type, never resumes a partial file, and never
 * calls onWaitingNetwork, onPaused, onResumed, onDeleted or onDownloadBlockUpdated.
 */
public interface Fetch {

    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    Fetch cancelAll();

    void close();

    class Impl implements Fetch {

        private final FetchConfiguration config;
        private final ExecutorService executor;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
        private final Map<Integer, Download> active = new ConcurrentHashMap<>();
        private volatile boolean closed;

        private Impl(FetchConfiguration config) {
            this.config = config;
            this.executor = Executors.newFixedThreadPool(Math.max(1, config.concurrentLimit));
        }

        public static Fetch getInstance(FetchConfiguration config) {
            return new Impl(config);
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
            Download download = new Download(request);
            if (active.putIfAbsent(request.getId(), download) != null) {
                mainHandler.post(() -> func2.call(Error.REQUEST_ALREADY_EXIST));
                return this;
            }
            log("enqueue " + request.getUrl() + " -> " + request.getFile());
            mainHandler.post(() -> {
                func.call(request);
                for (FetchListener l : listeners) l.onAdded(download);
                for (FetchListener l : listeners) l.onQueued(download, false);
            });
            executor.execute(() -> run(request, download));
            return this;
        }

        private void run(Request request, Download download) {
            HttpURLConnection connection = null;
            try {
                if (download.cancelled) return;
                connection = config.httpDownloader.connect(request.getUrl(), request.getHeaders());
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    fail(download, Error.REQUEST_NOT_SUCCESSFUL, new IOException("HTTP " + code));
                    return;
                }
                long total = connection.getContentLengthLong();
                download.progress = total > 0 ? 0 : -1;
                post(l -> l.onStarted(download, Collections.emptyList(), 1));
                File file = new File(request.getFile());
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                long started = System.currentTimeMillis();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (download.cancelled) break;
                        out.write(buffer, 0, n);
                        done += n;
                        int progress = total > 0 ? (int) (done * 100 / total) : -1;
                        if (progress != download.progress) {
                            download.progress = progress;
                            long perSecond = done * 1000 / Math.max(1, System.currentTimeMillis() - started);
                            long eta = total > 0 && perSecond > 0 ? (total - done) * 1000 / perSecond : -1;
                            post(l -> l.onProgress(download, eta, perSecond));
                        }
                    }
                }
                if (download.cancelled) return;
                download.progress = 100;
                log("completed " + request.getFile() + " (" + done + " bytes)");
                post(l -> l.onCompleted(download));
            } catch (SocketTimeoutException e) {
                fail(download, Error.CONNECTION_TIMED_OUT, e);
            } catch (IOException e) {
                fail(download, Error.UNKNOWN, e);
            } finally {
                if (connection != null) connection.disconnect();
                if (download.cancelled) post(l -> l.onCancelled(download));
                active.remove(request.getId());
            }
        }

        private void fail(Download download, Error error, Throwable throwable) {
            download.error = error;
            log("error " + download.getFile() + ": " + error + " " + throwable);
            post(l -> l.onError(download, error, throwable));
        }

        private void post(Func<FetchListener> event) {
            mainHandler.post(() -> {
                if (closed) return;
                for (FetchListener l : listeners) event.call(l);
            });
        }

        private void log(String message) {
            if (config.loggingEnabled) Log.d("Fetch", message);
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            listeners.add(listener);
            return this;
        }

        @Override
        public Fetch removeListener(FetchListener listener) {
            listeners.remove(listener);
            return this;
        }

        @Override
        public Fetch cancelAll() {
            for (Download download : active.values()) download.cancelled = true;
            return this;
        }

        @Override
        public void close() {
            closed = true;
            listeners.clear();
            executor.shutdown();
        }
    }
}
