// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): the networks a request may use.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL, WIFI_ONLY
}
