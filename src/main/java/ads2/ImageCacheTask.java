/*
 * Downloads up to imageLimit images named by the server and writes each one as a JPEG into the
 * app's private files directory. doImageWork calls requestImages, which POSTs to the base URL plus
 * "push/img/". On a new thread, the reply is re-encoded and passed to findNewImages, which keeps
 * only codes with no drawable or file yet. saveImages queues an ImageRequest for each kept code,
 * and every decoded bitmap is written by saveBitmap on another new thread. finish cancels the
 * executor after the first run, while the queued requests and threads go on without it.
 */
package ads2;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ads.AppUtils;
import ads.ImageUtils;

import app.resids.StringIds;

import kjv.bible.with.concordance.BibleApplication;
import kjv.bible.with.concordance.database.RealmManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

public class ImageCacheTask extends BackgroundWorker
{
    /**
     * Static, so every instance shares it; it is set again from BibleApplication before each use.
     */
    private static RequestQueue requestQueue;
    private final ads2.AppUtils settings = ads2.AppUtils.INSTANCE;
    private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
    private final AppUtils networkUtil = AppUtils.INSTANCE;
    private final Context context;
    /**
     * keepAlive2 true allows 1 image per run, false allows 2.
     */
    private final int imageLimit;
    
    public ImageCacheTask(Context context, boolean keepAlive2) {
        super();
        this.context = context;
        this.imageLimit = keepAlive2 ? 1 : 2;
    }

    private void requestImages(final Context context)
    {
        // With no context or no cached online state, no request is made, but the task still
        // finishes and cancels.
        if (context != null && networkUtil.isOnlineCached(context))
        {
            final String host = context.getResources().getString(StringIds.baseUrl);
            final String url = host + "push/img/";

            final Request jsonObjectRequest =
                    new StringRequest(
                            1,
                            url,
                            new Response.Listener() {
                                @Override
                                public void onResponse(final Object resultValue) {
                                    final String response = (String) resultValue;
                                    dispatch(response);
                                }

                                public void dispatch(final String response) {
                                    // Parsing and listing files happen on a new thread, not on the
                                    // thread where Volley delivers responses.
                                    new Thread(() -> saveFound(context, response)).start();
                                }

                                private void saveFound(final Context context, final String response) {
                                    try {
                                        final String responseJson = response;
                                        // Encoding as ISO-8859-1 and then decoding as UTF-8 reads
                                        // each character as a byte: "Ã©" becomes "%C3%A9", and
                                        // then "é".
                                        final String escaped = URLEncoder.encode(responseJson, "iso8859-1");
                                        final String decoded = URLDecoder.decode(escaped, "UTF-8");

                                        // Returns "img_"-prefixed codes, in the server's order.
                                        final ArrayList<String> imgCodes = findNewImages(context, decoded);
                                        saveImages(context, imgCodes);
                                    } catch (final UnsupportedEncodingException e) {
                                        logger.trackEvent("Save img", "Find img", "Error: " + e);
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                    FirebaseCrashlytics.getInstance().recordException(error);
                                }
                            }) {
                        @Override
                        protected Map getParams() {
                            // Same two body parameters as the image requests built in
                            // buildImageRequest.
                            final Map<String, String> params = new HashMap<>();
                            params.put("request", RealmManager.INSTANCE.getEncryptionKey());
                            params.put("from", context.getPackageName());
                            return params;
                        }
                    };

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
            jsonObjectRequest.setTag(ImageCacheTask.class);
            jsonObjectRequest.setShouldCache(false);
            requestQueue = BibleApplication.getRequestQueue();
            if(requestQueue != null)
                requestQueue.add(jsonObjectRequest);
        }
    }

    private ImageRequest buildImageRequest(final Context context, final String url) {
        if (context == null) return null;
        // Bitmaps are scaled to fit 540 or 1080 pixels per side; in RGB_565 a 1080×1080 image
        // takes 1080*1080*2 = 2,332,800 bytes.
        final int maxSize = BibleApplication.legacyMode ? 540 : 1080;

        return new ImageRequest(
                url,
                new Response.Listener() {
                    @Override
                    public void onResponse(final Object response) {
                        final Bitmap bitmap = (Bitmap) response;

                        dispatch(bitmap);
                    }

                    public void dispatch(final Bitmap response) {
                        // Takes the text after the last slash, so ".../push/img/img_7.jpg" gives
                        // "img_7.jpg".
                        final String fileName = url.substring(url.lastIndexOf('/') + 1);

                        new Thread(() -> save(context, response, fileName)).start();
                    }

                    private void save(final Context context, final Bitmap response, String fileName) {
                        saveBitmap(context, response, fileName);
                    }
                },
                maxSize,
                maxSize,
                null,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                }) {
            @Override
            protected Map getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("request", RealmManager.INSTANCE.getEncryptionKey());
                params.put("from", context.getPackageName());
                return params;
            }
        };
    }

    private void saveImages(final Context context, final ArrayList<String> imgCodes)
    {
        if(context != null && networkUtil.isOnlineCached(context))
        {
            requestQueue = BibleApplication.getRequestQueue();

            // Counts only queued codes. With imageLimit 2 and codes [a, "", b, c], a is queued
            // (limit 2), the empty code is skipped without counting, b is queued (limit 3), and c
            // is not.
            int limit = 1;
            for (final String code : imgCodes)
            {
                if (code != null && !code.isEmpty() && limit <= imageLimit)
                {
                    final String host = context.getResources().getString(StringIds.baseUrl);
                    // A code such as "img_7" gives the base URL plus "push/img/img_7.jpg".
                    final String url = host + "push/img/" + code + ".jpg";
                    final Request imageRequest = buildImageRequest(context, url);
                    if (imageRequest != null)
                    {
                        imageRequest.setTag(ImageCacheTask.class);

                        if(requestQueue != null)
                            requestQueue.add(imageRequest);
                    }
                    limit++;
                }
            }
        }
    }

    private void saveBitmap(final Context context, final Bitmap bitmap, final String fileName)
    {
        if(context != null)
        {
            // "img_7.jpg" becomes "kjv_bible_with_concordance_img_7.nomedia"; replace changes
            // every "jpg" in the name, not only the extension. An empty name gets a random number
            // from randomInRange(1000,5000).
            final String fullFileName = "kjv_bible_with_concordance_" + (fileName.isEmpty() ? "img_" + ads2.AppUtils.INSTANCE.randomInRange(1000,5000) + ".nomedia" : fileName).replace("jpg","nomedia");
            // Writes nothing when a drawable named fullFileName exists, or a file named
            // fullFileName plus ".jpg" or ".nomedia".
            if (!settings.hasDrawable(context, fullFileName) && !networkUtil.fileExists(context, fullFileName  + ".jpg") && !networkUtil.fileExists(context, fullFileName +".nomedia")) {
                try {
                    // MODE_PRIVATE replaces any file of the same name in the app's files
                    // directory.
                    final OutputStream fileOutputStream = context.openFileOutput(fullFileName, Context.MODE_PRIVATE);
                    if (fileOutputStream != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                        fileOutputStream.close();
                        // Clears the cached image ids so the new file can be found on the next
                        // lookup.
                        ImageUtils.INSTANCE.clearImageIdCache();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    logger.trackEvent("Save img", "Save img", "Error: " + e);
                }
            }
        }
    }

    public ArrayList<String> findNewImages(final Context context, final String jsonResponse)
    {
        final ArrayList<String> newImages = new ArrayList<>();
        // list can return null, and then the set stays empty, so every code counts as new.
        final String[] str = context.getFilesDir().list();
        final Set<String> set = new HashSet<>();
        if (str != null) {
            Collections.addAll(set, str);
        }

        String newImagesJson = null;
        try
        {
            final JSONObject reader = new JSONObject(jsonResponse);
            if (reader.length() != 0)
            {
                try
                {
                    newImagesJson = String.valueOf(reader.get("img"));
                }
                catch (final JSONException e)
                {
                    logger.trackEvent("Save img", "Parse json img", "Error: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        catch (final JSONException e)
        {
            logger.trackEvent("Save img", "Parse json img", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (newImagesJson != null && !newImagesJson.isEmpty())
        {
            // Codes are split on commas with no trimming. For "7,12" and the package
            // "kjv.bible.with.concordance", code 7 is checked as
            // "kjv_bible_with_concordance_img_7" and returned as "img_7".
            final String[] newImageCodes = newImagesJson.split(",");
            final String imgHeader = context.getPackageName().replace(".", "_") + "_img_";
            for (final String imgCode : newImageCodes)
            {
                final String fullFileName = imgHeader + imgCode;
                final String shortFileName = "img_" + imgCode;
                if (!settings.hasDrawable(context, fullFileName) && !set.contains(fullFileName  + ".jpg") && !set.contains(fullFileName +".nomedia"))
                {
                    newImages.add(shortFileName);
                }
            }
        }

        return newImages;
    }



    @Override
    protected void onPostExecute(final Object o) {
        // Cancels the executor after the first run, so later execute calls on this instance do
        // nothing.
        this.finish((Void) o);
    }

    @Override
    protected Object doInBackground(final Object o) {
        return this.doImageWork((Void) o);
    }

    protected void finish(final Void ignored) {
        this.cancel();
    }

    protected Void doImageWork(Void ignored) {
        this.requestImages(this.context);
        return null;
    }
}
