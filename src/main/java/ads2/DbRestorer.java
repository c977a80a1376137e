/*
 * Prepares the app's data files on first launch: zip archives listed by AppUtils are copied from
 * assets into a "temp" folder under the files directory, the package archive's checksum is
 * optionally checked, and each archive is then opened with a password built from the decoded token
 * and its qualifying entries are extracted into the files directory. Progress is reported as a
 * percentage of all qualifying entries, which countEntries counts up front with the same filter
 * used during extraction. On success the version code is stored and the large-realm flag is
 * cleared. Whatever the outcome, a delayed background task removes the temp folder.
 */
package ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.resids.StringIds;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import kjv.bible.with.concordance.BibleApplication;

import callbacks.ProgressCallbacks;

/**
 * Single-constant enum used as a singleton; its only fields are references to the two AppUtils
 * singletons.
 */
public enum DbRestorer {
    INSTANCE;

    private final AppUtils settings = AppUtils.INSTANCE;
    private final ads.AppUtils zipChecker = ads.AppUtils.INSTANCE;

    // ===================== PUBLIC API =====================

    /**
     * تهيئة قاعدة البيانات (نسخ + فك تشفير).
     *
     * تنفّذ المراحل:
     *   1) نسخ الأرشيفات من assets إلى المجلد المؤقت temp (مع مسح المجلد بعد الانتهاء)
     *   2) التحقق من المجموع الاختباري لأرشيف الحزمة (إن وُجدت قيمة متوقعة)
     *   3) فك الضغط المشفّر ثم حفظ رقم الإصدار
     *
     * @param callbacks استدعاءات التقدم/الخطأ (قد يكون null).
     */
    public void prepareDatabase(ProgressCallbacks callbacks) {
        // (0) Idempotent short-circuit
        if (BibleApplication.initialized) {
            // The only place onComplete is called, so callers get no completion signal from a full
            // run, only progress and error callbacks.
            if (callbacks != null) callbacks.onComplete();
            return;
        }

        final Context ctx = BibleApplication.getAppContext();

        String filesDirPath = BibleApplication.getFilesDirPath();
        // Guarantees a separator before "temp" and before extraction, e.g. "/data/files" becomes
        // "/data/files/" and the temp folder "/data/files/temp".
        if (!filesDirPath.endsWith("/")) filesDirPath += "/";
        final File tempDir = new File(filesDirPath + "temp");

        try {
            // (1) Prepare temp dir
            // (1) إعداد المجلد المؤقت
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                if (callbacks != null) callbacks.onError("Can't create temp directory: " + tempDir.getAbsolutePath());
                FirebaseCrashlytics.getInstance().log("Can't create temp directory: " + tempDir.getAbsolutePath());
                // Returning inside try still runs the finally block, so cleanup is scheduled even
                // on this early exit.
                return;
            }

            // (2) Copy assets
            final List<String> zipAssets = settings.listZipAssets(ctx);
            for (String entryName : zipAssets) {
                // copyAsset swallows its own IOExceptions, so a failed copy only shows up later as
                // a missing or invalid archive.
                copyAsset(ctx, entryName, new File(tempDir, entryName));
            }

            // Verify checksum: بعد نسخ ملفات البيانات إلى المجلد المؤقت
            {
                String expected = ctx.getString(StringIds.zipChecksum);
                // An empty expected value skips verification entirely; otherwise the archive named
                // after the package must be present in temp.
                if (!expected.isEmpty()) {
                    String pkgZip = ctx.getPackageName() + ".zip";
                    File zipFile = new File(tempDir, pkgZip);
                    if (!zipFile.exists()) {
                        if (callbacks != null) callbacks.onError("Zip file not found: " + pkgZip);
                        FirebaseCrashlytics.getInstance().log("Zip file not found: " + pkgZip);
                        return;
                    }
                    boolean ok = zipChecker.verifyChecksum(zipFile, expected);
                    if (!ok) {
                        FirebaseCrashlytics.getInstance().log("ZIP checksum mismatch: " + pkgZip);
                        // The mismatching archive is deleted before the error is reported, so
                        // nothing from it is extracted.
                        zipFile.delete();
                        if (callbacks != null) callbacks.onError("Checksum verification failed");
                        return;
                    }
                }
            }

            // (4) Extract + decrypt
            final int total = countEntries(tempDir, zipAssets);
            int processed = 0;

            final String token = settings.getDecryptedToken();
            String decodedToken = settings.decodeBase64Utf8(token);

            char[] passwordChars = decodedToken.toCharArray();

            for (String entryName : zipAssets) {
                if (callbacks != null) {
                    // Reported before each archive is opened, e.g. with 8 entries in total and 2
                    // already extracted this gives 25.
                    int percent = (processed * 100) / total;
                    callbacks.onProgress(percent, ctx.getString(StringIds.progressOpening));
                }

                File zipFile = new File(tempDir, entryName);
                try (ZipFile za = new ZipFile(zipFile, passwordChars)) {
                    if (!za.isValidZipFile()) {
                        throw new IOException("Corrupted file: " + entryName);
                    }
                    for (FileHeader e : za.getFileHeaders()) {
                        String name = e.getFileName();
                        // Must stay identical to the filter in countEntries, or the percentages
                        // will not line up with the total.
                        if (e.isDirectory() || name.contains("user") || name.contains("zip")) continue;

                        // Entries go into the files directory itself, outside temp, so the later
                        // cleanup of temp leaves them in place.
                        za.extractFile(e, filesDirPath);
                        processed++;

                        if (callbacks != null) {
                            int percent = (processed * 100) / total;
                            callbacks.onProgress(percent, ctx.getString(StringIds.progressExtracting));
                        }
                    }
                } catch (Exception zipEx) {
                    // A failing archive is reported, but the loop continues with the next one, and
                    // the version is still saved afterwards.
                    FirebaseCrashlytics.getInstance().recordException(zipEx);
                    if (callbacks != null) callbacks.onError(zipEx.getMessage());
                }
            }

            // (5) Persist app version
            SharedPreferences sp = settings.getPreferences(ctx);
            if (sp != null) {
                sp.edit().putInt("vyearsHighest", zipChecker.getVersionCode(ctx)).apply();
            }

            settings.clearLargeRealmFlag();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (callbacks != null) callbacks.onError(e.getMessage());
        } finally {
            // (6) Cleanup always
            try {
                // A fresh executor is created for each call and is shut down by the task it runs,
                // so no thread outlives the cleanup.
                ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor();
                cleaner.schedule(() -> cleanupTemp(tempDir, cleaner), 10, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    // ===================== INTERNAL HELPERS =====================

    /** Deletes the temp dir and shuts down the executor that ran this task. */
    private void cleanupTemp(File tempDir, ScheduledExecutorService svc) {
        // Runs about 10 seconds after prepareDatabase returns, on the executor's thread.
        clearDirectory(tempDir);
        svc.shutdown();
    }

    /** Counts the extractable entries of all archives; returns at least 1. */
    private int countEntries(File tempDir, List<String> archives) {
        int total = 0;
        try {
            int counted = 0;
            for (String name : archives) {
                File zipFile = new File(tempDir, name);
                // Opened without a password because only the file headers are read for counting.
                try (ZipFile za = new ZipFile(zipFile)) { // بدون كلمة مرور للعد
                    for (FileHeader e : za.getFileHeaders()) {
                        String n = e.getFileName();
                        if (!e.isDirectory() && !n.contains("user") && !n.contains("zip")) {
                            counted++;
                        }
                    }
                }
            }
            total = counted;
        } catch (Exception ignored) { /* نُبقي total = 0 لو فشل العد */ }
        // Any failure while counting, or zero qualifying entries, yields 1.
        return Math.max(total, 1);
    }

    /** Copies an asset to a file, using NIO on API 26+; resources are closed automatically. */
    private void copyAsset(Context ctx, String name, File out) {
        if (ctx == null) return;
        // Assets are streamed through a 64 KiB buffer instead of being read into memory whole.
        final byte[] buf = new byte[64 * 1024];
        // Files.newOutputStream needs API 26, so older devices fall back to FileOutputStream; both
        // streams are closed by try-with-resources.
        try (InputStream in = ctx.getAssets().open(name);
             OutputStream os = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                     ? Files.newOutputStream(out.toPath())
                     : new FileOutputStream(out)) {
            int len;
            while ((len = in.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
        } catch (IOException e) {
            // The error is tracked and swallowed; the caller is not told, and the target file may
            // be partial or missing.
            AnalyticsTracker.INSTANCE.trackEvent("DB Helper", "Copy db file", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** Deletes the files directly inside dir and then dir itself, logging failures. */
    private void clearDirectory(File dir) {
        try {
            if (dir == null || !dir.exists()) return;
            // listFiles returns null when dir is not a directory or cannot be read, in which case
            // only the final delete is attempted.
            File[] files = dir.listFiles();
            if (files != null) {
                // Only direct children are removed; a non-empty subfolder makes the later
                // dir.delete() fail, which is only logged.
                for (File f : files) {
                    if (!f.delete()) {
                        FirebaseCrashlytics.getInstance().log("Can't delete temp file: " + f.getAbsolutePath());
                    }
                }
            }
            if (!dir.delete()) {
                FirebaseCrashlytics.getInstance().log("Can't delete temp dir: " + dir.getAbsolutePath());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
