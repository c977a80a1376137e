// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): the HTTP client that a Fetch instance downloads with.
package com.tonyodev.fetch2core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public interface Downloader {

    /** Opens a GET of url with the given headers; the caller reads the body and disconnects. */
    HttpURLConnection connect(String url, Map<String, String> headers) throws IOException;

    enum FileDownloaderType {
        SEQUENTIAL, PARALLEL
    }
}
