// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): the state of one download, as the listener sees it.
package com.tonyodev.fetch2;

public class Download {

    private final Request request;
    volatile int progress;
    volatile Error error = Error.NONE;
    volatile boolean cancelled;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getFile() {
        return request.getFile();
    }

    /** Percent done, 0 to 100, or -1 while the size is unknown. */
    public int getProgress() {
        return progress;
    }

    public Error getError() {
        return error;
    }
}
