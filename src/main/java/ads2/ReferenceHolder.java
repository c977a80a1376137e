/*
 * Keeps a weak reference to one CustomTabsSession in a static field; getReference returns null
 * until one is set or after it is garbage-collected.
 */
package ads2;

import java.lang.ref.WeakReference;

import androidx.browser.customtabs.CustomTabsSession;

public enum ReferenceHolder {

    INSTANCE;

    private static WeakReference reference = null;

    public static CustomTabsSession getReference() {
        return reference == null ? null : (CustomTabsSession) reference.get();
    }

    public void setReference(CustomTabsSession ref) {
        reference = new WeakReference(ref);
    }
}
