// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): the settings of a Fetch instance.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

/**
 * Fetch.Impl never reads the context, whereas Fetch2 uses it to open its download database.
 */
public class FetchConfiguration {

    final Context context;
    final boolean loggingEnabled;
    final Downloader httpDownloader;
    final int concurrentLimit;

    FetchConfiguration(Builder builder) {
        this.context = builder.context;
        this.loggingEnabled = builder.loggingEnabled;
        this.httpDownloader = builder.httpDownloader;
        this.concurrentLimit = builder.concurrentLimit;
    }

    public static class Builder {
        private final Context context;
        private boolean loggingEnabled;
        private Downloader httpDownloader = new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.SEQUENTIAL);
        private int concurrentLimit = 1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableLogging(boolean enabled) {
            this.loggingEnabled = enabled;
            return this;
        }

        public Builder setHttpDownloader(Downloader httpDownloader) {
            this.httpDownloader = httpDownloader;
            return this;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            this.concurrentLimit = limit;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
