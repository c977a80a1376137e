package ads2;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileHashing {

    /**
     * Creates a hex MD5 from the File object.
     *
     * @param updateFile the file to hash.
     * @return Returns a 32 character hex MD5 string, otherwise null.
     */
    public static String md5OfFile(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            // read() returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);// treat the digest as a positive number
            String output = bigInt.toString(16); //Convert the digest to its hex representation
            // BigInteger drops leading zeros, so a digest starting with byte 0x0f yields only 31
            // hex digits. Left-padding with '0' restores the full 32.
            output = String.format("%32s", output).replace(' ', '0');//pad hex values to 32 char
            return output;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

	/**
     * @param expectedMd5 - the expected MD5 hash to verify the update file against.
     * @param updateFile  - the file that contains the contents that needs to be verified.
     * @return Returns true if the file contents have matching md5 hash
     */
    public static boolean verifyMd5(String expectedMd5, File updateFile) {
        // An empty or null expected hash, a null file, or a file that cannot be hashed is treated
        // as a mismatch.
        if (TextUtils.isEmpty(expectedMd5) || updateFile == null)
            return false;//sanity checks

        String checksumComputedMD5 = md5OfFile(updateFile);//calculate MD5 manually
        if (checksumComputedMD5 == null)
            return false;

        // Case-insensitive, so an upper-case expected hash still matches the lower-case output.
        return checksumComputedMD5.equalsIgnoreCase(expectedMd5);
    }

    public static String md5Hex(final String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset. A null message throws
            // NullPointerException.
            byte[] thedigest = md.digest(message.getBytes());
            StringBuilder sha1Hash = new StringBuilder();

            for (byte b : thedigest) {
                // OR-ing with 0x100 forces three hex digits: byte 0x0a becomes "10a", and
                // substring(1, 3) keeps "0a".
                sha1Hash.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }

            return sha1Hash.toString();
        } catch (NoSuchAlgorithmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

}
