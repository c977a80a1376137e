// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): one block of a download split into parts; this downloader reads each file whole, so it makes none.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
