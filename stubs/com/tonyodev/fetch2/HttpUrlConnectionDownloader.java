// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): the Downloader over java.net.HttpURLConnection.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The downloader type is ignored: PARALLEL still reads each file as one stream, unlike Fetch2's
 * split downloads.
 */
public class HttpUrlConnectionDownloader implements Downloader {

    private final FileDownloaderType fileDownloaderType;

    public HttpUrlConnectionDownloader(FileDownloaderType fileDownloaderType) {
        this.fileDownloaderType = fileDownloaderType;
    }

    @Override
    public HttpURLConnection connect(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }
}
