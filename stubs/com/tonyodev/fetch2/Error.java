// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): why a download failed.
package com.tonyodev.fetch2;

public enum Error {
    NONE, UNKNOWN, REQUEST_ALREADY_EXIST, REQUEST_NOT_SUCCESSFUL, CONNECTION_TIMED_OUT, FILE_NOT_CREATED
}
