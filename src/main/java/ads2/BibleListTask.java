/*
 * Sends one authenticated POST to the base URL plus "F/bibles.json" and stores the response's
 * "bibles" value in preferences. doInBackground calls doBibleWork, which calls requestBibles with
 * the application context. requestBibles only adds the request to the shared Volley queue, so the
 * response is handled later in the listener, on Volley's own threads and not on this worker's
 * executor. finish then cancels the executor, which leaves the queued request alone.
 */
package ads2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ads.AppUtils;

import app.resids.StringIds;

import kjv.bible.with.concordance.BibleApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.StringRequest;

/**
 * Fetches the bible list, stores its "bibles" value in preferences and moves
 * BibleApplication.lastInterstitialTime forward. Like ImageCacheTask, it cancels its executor after one
 * run.
 */
public class BibleListTask extends BackgroundWorker
{
	/**
	 * Set in requestBibles and read later by the response listener, so it is null-checked there.
	 */
	private SharedPreferences prefs;

	
	private final ads2.AppUtils settings = ads2.AppUtils.INSTANCE;
	private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
	private final AppUtils networkUtil = AppUtils.INSTANCE;


	private void requestBibles(final Context context)
	{
		if(context != null)
		{
			prefs = ads2.AppUtils.INSTANCE.getPreferences(context);
			// Built once per request and captured by getHeaders for the Basic Authorization
			// header.
			final String authToken = settings.buildEncodedToken();
			
			if(networkUtil.isOnlineCached(context))
			{
				final String host = context.getResources().getString(StringIds.baseUrl);
				final String url = host + "F/bibles.json";
				// Method 1 is Volley's POST, so the map from getParams is sent as the form body.
				final Request jsonObjectRequest = new StringRequest(1, url,
						new Response.Listener()
						{
							@Override
							public void onResponse(Object resultValue)
							{
								String response = (String)resultValue;
								// Null when the response is not JSON, is an empty object or has no
								// "bibles" key.
								final String biblies = parseBibles(response);
							
								// 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours), which fits in an
								// int before it is added to the long timestamp.
								BibleApplication.lastInterstitialTime = (new Date().getTime() + 12 * 60 * 60 * 1000);
								if(prefs != null)
								{
									prefs.edit().putString("nnyzqtCoveret", biblies).apply();
								}
							}
						}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						FirebaseCrashlytics.getInstance().recordException(error);
					}
				})
				{
					@Override
					protected Map getParams()
					{
						final String hash = FileHashing.md5Hex(context.getPackageName());
						Map<String, String> params = new HashMap<>();
						// If no hash comes back, the body is sent with no parameters.
						if(hash != null)
						{
							try
							{
								params.put("from", Base64Codec.encode(hash.getBytes(StandardCharsets.UTF_8)));
							}
							catch (Exception e)
							{
								FirebaseCrashlytics.getInstance().recordException(e);
							}
						}

						return params;
					}

					@Override
					public Map getHeaders()
					{
						final Map<String, String> params = new HashMap<>();
						params.put("Authorization", "Basic " + authToken);
						return params;
					}
				};

				
				// 20-second timeout and 2 retries, so at most three attempts.
				jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
				// The class tag lets callers cancel all of this task's requests at once.
				jsonObjectRequest.setTag(BibleListTask.class);
				jsonObjectRequest.setShouldCache(false);
				
				final RequestQueue requestQueue = BibleApplication.getRequestQueue();
				if(requestQueue != null)
							requestQueue.add(jsonObjectRequest);
			}
		}
	}
    
    private String parseBibles(final String jsonResponse)
    {
		String newBible = null;
		try
		{
            final JSONObject reader = new JSONObject(jsonResponse);
            if (reader.length() != 0)
            {
				try
				{
					// String.valueOf turns any JSON value, including arrays and nested objects,
					// into its text form.
					newBible = String.valueOf(reader.get("bibles"));
				}
				catch (final JSONException e)
				{
					logger.trackEvent("Save biblie", "Parse json biblie", "Error: " + e);
					FirebaseCrashlytics.getInstance().recordException(e);
				}
            }
        }
		catch (final JSONException e)
		{
			logger.trackEvent("Save bibles", "Parse json bibles", "Error: " + e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return newBible;
    }


	@Override
	protected void onPostExecute(final Object o) {
		// o is always null because doBibleWork returns null, so the cast to Void succeeds.
		this.finish((Void) o);
	}

	@Override
	protected Object doInBackground(final Object param) {
		return this.doBibleWork((Void) param);
	}

	protected void finish(final Void ignored) {
		// After this, isStopped is true and executeTask returns at once, so this instance runs
		// only once.
		this.cancel();
	}

	protected Void doBibleWork(Void ignored) {
        this.requestBibles(BibleApplication.getAppContext());
        return null;
    }
}
