/*
 * Returns a new ShortcutInfo.Builder for the given context and shortcut id; callers must run on
 * API 26 or later.
 */
package ads;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ShortcutInfoFactory {
    private ShortcutInfoFactory() {}

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ShortcutInfo.Builder createBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

}
