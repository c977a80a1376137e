// Stand-in for the Fetch2 download library (com.tonyodev.fetch2, not served): the priority of a request.
package com.tonyodev.fetch2;

public enum Priority {
    LOW, NORMAL, HIGH
}
