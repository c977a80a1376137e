/*
 * Supplies the app's picture helpers through a single enum instance: choosing a random image id,
 * loading the drawable for an id, rendering views or drawables into bitmaps, and writing a bitmap
 * into shared picture storage. pickRandomImageId builds its candidate list once through
 * collectImageIds and keeps it in the static imageIdCache until clearImageIdCache empties it. Each
 * pick is also pushed into the shared BibleApplication.pendingCounts array, so later picks can
 * steer away from it. Caught errors are reported to Crashlytics, and in places to analytics,
 * instead of being rethrown.
 */
package ads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import ads2.AnalyticsTracker;
import ads2.AppUtils;
import kjv.bible.with.concordance.BibleApplication;
import app.resids.DrawableRes;
import app.resids.StringIds;

public enum ImageUtils {
    /**
     * The sole instance; callers reach every method through ImageUtils.INSTANCE.
     */
    INSTANCE;

    /**
     * Null means the list has not been built yet, so the next pickRandomImageId call rescans the
     * files directory; volatile makes a list stored by one thread visible to others.
     */
    private static volatile ArrayList imageIdCache = null;

    /**
     * The id is the last underscore segment of the part of a file name before its first dot, so
     * "kjv_bible_with_concordance_img_42.jpg" becomes "kjv_bible_with_concordance_img_42" and then
     * 42. A name whose last segment is not a number is logged and skipped. Duplicates are kept, so
     * an id found both on disk and in the fixed list appears twice and is drawn twice as often.
     */
    private ArrayList collectImageIds(Context ctx) {
        ArrayList ids = new ArrayList();
        if (ctx == null) {
            ctx = BibleApplication.getAppContext();
        }
        // With no context at all the list comes back empty, without even the fixed ids.
        if (ctx == null) {
            return ids;
        }

        final File filesDir = ctx.getFilesDir();

        if (filesDir != null) {
            final String baseFilename = "kjv_bible_with_concordance_img_";
            // list returns null if the directory cannot be read, which the next check guards
            // against.
            final String[] fileList = filesDir.list((dir, name) -> name.startsWith(baseFilename) && (name.endsWith(".jpg") || name.endsWith(".nomedia")));

            if (fileList != null) {
                for (String filename : fileList) {
                    try {
                        final String[] baseSplit = filename.split("[.]", 0);

                        if (baseSplit.length > 0) {
                            final String[] split = baseSplit[0].split("_", 0);
                            if (split.length > 0) {
                                ids.add(Integer.parseInt(split[split.length - 1]));
                            }

                        }
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }

        // These ids are appended whether or not any file matched, so with a context the list is
        // never empty.
        final List<Integer> mergeList = Arrays.asList(139, 147, 155, 163, 167, 218, 23, 264, 272, 36, 37, 50, 59, 1);
        ids.addAll(new ArrayList(mergeList));
        return ids;
    }

    /**
     * Returns null for a null view or one with zero width or height, such as a view that has not
     * been laid out yet. The background, or a theme colour when there is none, is painted first,
     * so transparent parts of the view get a fill before view.draw paints the content on top.
     */
    public Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }

        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

            // RGB_565 uses 2 bytes per pixel instead of 4, halving memory, but it has no alpha
            // channel.
            if (BibleApplication.legacyMode) {
                bitmapConfig = Bitmap.Config.RGB_565;
            }

            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), bitmapConfig);
            final Canvas canvas = new Canvas(bitmap);

            final Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(AppUtils.INSTANCE.getThemeColor(view.getContext(), "kbymqdZbx"));
            }

            view.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Makes the next pickRandomImageId call rebuild the candidate list from the files directory.
     */
    public void clearImageIdCache() {
        imageIdCache = null;
    }

    /**
     * Tries three sources in order: a drawable resource named with the fixed prefix and the id,
     * then a file in the files directory named from the package name with dots turned into
     * underscores, then the fallback drawable. For package a.b and id 7, the file checked is
     * "a_b_img_7.nomedia". A null result at any step also ends on the fallback.
     */
    public Drawable loadImageDrawable(Context context, int imageId) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return null;
        }

        try {
            // getIdentifier returns 0 when no such resource exists, which sends the lookup to the
            // file branch.
            final int drawableId = context.getResources().getIdentifier("kjv_bible_with_concordance_img_" + imageId, "drawable", context.getPackageName());

            Drawable drawable;
            if (drawableId != 0) {
                drawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
            } else {
                final String baseFilename = context.getPackageName().replace(".", "_") + "_img_";

                final String cachedNameLegacy = baseFilename + imageId + ".nomedia";

                if (ads.AppUtils.INSTANCE.fileExists(context, cachedNameLegacy)) {
                    final Bitmap bmp = BitmapFactory.decodeFile(context.getApplicationContext().getFilesDir() + "/" + cachedNameLegacy);
                    // decodeFile returns null for unreadable or non-image data, and the check
                    // below swaps that null for the fallback.
                    drawable = bmp != null ? new BitmapDrawable(context.getResources(), bmp) : null;
                } else {
                    drawable = ResourcesCompat.getDrawable(context.getResources(), DrawableRes.fallbackImage, null);
                }
            }

            if (drawable == null) {
                drawable = ResourcesCompat.getDrawable(context.getResources(), DrawableRes.fallbackImage, null);
            }
            return drawable;
        } catch (Resources.NotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return ResourcesCompat.getDrawable(context.getResources(), DrawableRes.fallbackImage, null);
        }
    }

    /**
     * Converts a drawable into a bitmap
     */
    public Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own backing bitmap, so the caller shares it with the
        // drawable. Any other drawable is rendered onto a new ARGB_8888 bitmap at its intrinsic
        // size.
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        // Intrinsic sizes are -1 for drawables that have none, such as colour drawables. Clamping
        // to 1 keeps createBitmap from rejecting the size and gives a 1x1 bitmap.
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        // Create empty bitmap
        final Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Draw the drawable on the canvas
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The setBounds call above changes the drawable's own bounds, and that change remains
        // after this method returns.
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns the stored image's uri, or null when there is no context or no uri could be made.
     * From Android Q on, it returns the uri of an existing entry with display name displayName +
     * ".jpg" without rewriting it; otherwise it inserts a row and writes the JPEG. Before Q, it
     * works with a file under Pictures/<app name>: an existing file's FileProvider uri is returned
     * as is, otherwise the file is written and handed to the media scanner.
     */
    public Uri saveImageToGallery(Context context, Bitmap bitmap, boolean isNew, String title, String description, String displayName, String uniqueId) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return null;
        }

        String appname = context.getResources().getString(StringIds.appName);
        // uniqueId must not be null. An empty uniqueId becomes the package name, a hyphen and a
        // random number between 1 and 10000, for example "a.b-4821"; only the pre-Q file name uses
        // it.
        String finalUniqueId = uniqueId.isEmpty() ? context.getPackageName() + "-" + AppUtils.INSTANCE.randomInRange(1, 10000) : uniqueId;

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is in seconds, hence the division; DATE_TAKEN below is in milliseconds.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // bitmap must not be null; its size is read here before anything is written.
        values.put(MediaStore.Images.ImageColumns.WIDTH, bitmap.getWidth());
        values.put(MediaStore.Images.ImageColumns.HEIGHT, bitmap.getHeight());
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.ARTIST, appname);

        Uri url = null;
        String scanPath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.OWNER_PACKAGE_NAME, appname);
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, appname);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

            if (isNew) {
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/" + appname);
            }

            final Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            try {
                // MediaStore's _ID constants all name the same "_id" column, so this projection
                // works on the images table.
                final String[] projection = {MediaStore.Video.Media._ID};
                final String selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?";
                final String[] selectionArgs = new String[]{displayName + ".jpg"};

                try (final Cursor cursor = context.getContentResolver().query(collection,
                        projection,
                        selection,
                        selectionArgs,
                        null)) {

                    if (cursor != null && cursor.moveToFirst()) {
                        // An image with this name already exists: hand back its uri without rewriting it
                        final long existingImageId = cursor.getLong(0);
                        url = ContentUris.withAppendedId(collection, existingImageId);
                        return url;
                    }
                }

                // insert can return null, which skips the writing step below and makes null the
                // result.
                url = context.getContentResolver().insert(collection, values);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                AnalyticsTracker.INSTANCE.trackEvent("Utils", "Image final uri", "Error: " + e);
            }
        } else {
            File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + appname);

            // If the app folder neither exists nor can be created, the file goes straight into the
            // public Pictures directory.
            if (!imageDir.exists() && !imageDir.mkdirs()) {
                imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
            }

            final File imageFile = new File(imageDir, "/" + finalUniqueId + ".jpg");
            final String imageFileName = imageFile.getAbsolutePath();
            final String imageFilePath = imageFile.toString();
            final String authority = context.getApplicationContext().getPackageName() + ".provider";

            // A file that already exists under this name is returned without being rewritten, so a
            // reused uniqueId keeps the first bitmap.
            if (imageFile.exists()) {
                return FileProvider.getUriForFile(context, authority, imageFile);
            }

            values.put("_data", imageFileName);
            // getUriForFile throws IllegalArgumentException for a file outside the paths the
            // provider with this authority exposes, and nothing here catches it.
            url = FileProvider.getUriForFile(context, authority, imageFile);

            scanPath = imageFilePath;
        }

        if (url != null) {
            // The explicit close below finishes the file before the scanner is asked to read it;
            // try-with-resources closes the stream again on exit.
            try (final OutputStream imageOut = context.getContentResolver().openOutputStream(url)) {
                if (imageOut != null) {
                    // JPEG quality 90 on the 0–100 scale; any alpha in the bitmap is dropped.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);

                    final String[] mimeTypes = new String[]{"image/jpeg", "image/png"};
                    imageOut.close();

                    try {
                        // scanPath is set only on the pre-Q branch, where the file is written by
                        // path rather than through a MediaStore row.
                        if (scanPath != null) {
                            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{scanPath}, mimeTypes, null);
                        }
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        AnalyticsTracker.INSTANCE.trackEvent("Utils", "Media scanner", "Error: " + e);
                    }
                }
            } catch (Exception e) {
                // A failure while opening or writing the stream is reported, but the uri is still
                // returned, so its content may be incomplete.
                FirebaseCrashlytics.getInstance().recordException(e);
                AnalyticsTracker.INSTANCE.trackEvent("Utils", "Save image", "Error: " + e);
            }
        }

        return url;
    }

    /**
     * Makes one random draw, then up to ten more while the pick is 0 or already in pendingCounts;
     * if every retry hits a listed id, the last draw is kept. A final 0 becomes 1. The pick is
     * then pushed onto the front of pendingCounts and the oldest entry drops off, so [5, 9, 2]
     * with a pick of 7 becomes [7, 5, 9].
     */
    public int pickRandomImageId(Context ctx) {
        if (ctx == null) {
            ctx = BibleApplication.getAppContext();
        }
        if (ctx == null) {
            // With no context, the fixed id 1 is returned and pendingCounts is left untouched.
            return 1;
        }

        // The volatile field is read once, so the whole method uses one list even if
        // clearImageIdCache runs meanwhile.
        ArrayList imageIds = imageIdCache;

        if (imageIds == null) {
            imageIds = collectImageIds(ctx);
            imageIdCache = imageIds;
        }

        // Arrays.asList gives a view backed by the array, not a copy; the array only changes after
        // the retry loop has finished.
        final List pendingCounts = Arrays.asList(BibleApplication.pendingCounts);
        final int totalImages = imageIds.size();
        int imageId = 0;

        if ((totalImages != 0)) {
            final int tempRandomIndex = AppUtils.INSTANCE.randomInRange(0, totalImages - 1);

            // A null entry leaves imageId at 0, which the loop below treats as a miss and draws
            // again.
            if (imageIds.get(tempRandomIndex) != null) {
                imageId = (int) imageIds.get(tempRandomIndex);
            }
        }

        //- retry up to 10 times to avoid a recently used id
        int attempts = 0;

        while (((pendingCounts.contains(imageId)) || (imageId == 0)) && (attempts < 10)) {
            final int randomIndex = AppUtils.INSTANCE.randomInRange(0, totalImages - 1);

            if (imageIds.get(randomIndex) != null) {
                imageId = (int) imageIds.get(randomIndex);
            }

            attempts++;
        }

        if (imageId == 0) {
            //- just in case
            imageId = 1;
        }

        //- move the pending count array up
        for (int i = BibleApplication.pendingCounts.length - 1; i > 0; i--) {
            BibleApplication.pendingCounts[i] = (Integer) BibleApplication.pendingCounts[i - 1];
        }

        // The loop above copies from the end toward the front, so each entry is moved before it is
        // overwritten; index 0 then receives the newest pick.
        BibleApplication.pendingCounts[0] = imageId;

        return imageId;
    }
}
