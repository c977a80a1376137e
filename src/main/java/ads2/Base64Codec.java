/*
 * Decodes Base64 text, turning the platform's IllegalArgumentException for malformed input into a
 * checked IOException, and encodes bytes as one unwrapped line.
 */
package ads2;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 over android.util.Base64.
 */
public enum Base64Codec {
    INSTANCE;

    public byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
