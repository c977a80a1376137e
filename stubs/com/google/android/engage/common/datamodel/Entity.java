// Stand-in for the Google Engage SDK (com.google.android.engage, not served): an item that a cluster shows.
package com.google.android.engage.common.datamodel;

public abstract class Entity {
}
