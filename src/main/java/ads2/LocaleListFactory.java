/*
 * Builds an Android LocaleList from the given locales by calling its constructor directly.
 */
package ads2;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListFactory {
    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
