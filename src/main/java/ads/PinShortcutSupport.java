package ads;

import androidx.annotation.RequiresApi;

/**
 * Not instantiable; it only holds the static ensureSupported hook.
 */
public final class PinShortcutSupport {
    private PinShortcutSupport() {}

    // No-op; called before a pinned shortcut is built.
    @RequiresApi(26)
    public static void ensureSupported() {
    }

}
