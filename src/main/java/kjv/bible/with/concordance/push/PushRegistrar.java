/*
 * Sends the device's push token and details to the server as a JSON POST through Volley. register
 * creates a RegistrationTask, whose constructor starts a thread that reads billing and referrer
 * preferences and gathers device facts. That thread builds the request to
 * <server_url>push/api-user/ and adds it to the application's request queue. Each request is
 * tagged with PushRegistrar.class, so cancelPending removes all of them at once. The caller's
 * RequestCallback receives the response JSON text through onSuccess, or the error text through
 * onFailure.
 */
package kjv.bible.with.concordance.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kjv.bible.with.concordance.BibleApplication;

import app.resids.StringIds;

import messaging.RequestCallback;

import org.json.JSONObject;

import ads2.AppUtils;

public enum PushRegistrar {
    INSTANCE;

    /**
     * Replaced with BibleApplication's queue on each send and null before the first one; while it
     * is null, cancelPending does nothing.
     */
    private static RequestQueue requestQueue;

    static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    static void setRequestQueue(RequestQueue requestQueue) {
        PushRegistrar.requestQueue = requestQueue;
    }

    public void cancelPending() {
        if (requestQueue != null) {
            requestQueue.cancelAll(PushRegistrar.class);
        }
    }

    /**
     * The task object is not kept, because its constructor starts the work.
     */
    void register(String token, RequestCallback response) {
        new RegistrationTask(token, response);
    }

    private static class RegistrationTask {
        /**
         * Holds the status code of the last response seen by parseNetworkResponse.
         */
        int statusCode;
        RegistrationTask(String newToken, RequestCallback registrationListener) {
            // Move the network call off the main thread
            new Thread(() -> sendRegistration(newToken, registrationListener)).start();
        }

        private JsonObjectRequest createRequest(final RequestCallback listener, final String url, JSONObject jsonObject) {
            // The path is appended to the URL built in sendRegistration; a server_url of S gives
            // Spush/api-user/.
            final String requestUrl = url + "api-user/";
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject res) {
                            // A null response still counts as success and is passed on as the text
                            // Volley Ok.
                            if (res != null)
                                listener.onSuccess(res.toString());
                            else
                                listener.onSuccess("Volley Ok");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every Volley error reaches the callback first and is then recorded
                            // in Crashlytics.
                            listener.onFailure(error.toString());
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }
                    }) {
                        @Override
                        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                            statusCode = response.statusCode;

                        // An empty body would fail JSON parsing, so it becomes an empty JSONObject
                        // reported as success. For example, a bodiless 204 reply calls onSuccess
                        // with {}.
                        if (response.data == null || response.data.length == 0) {
                            return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                        }
                        return super.parseNetworkResponse(response);
                    }

                        /**
                         * Passing the JSON content type and request headers
                         */
                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }

                        @Override
                        public Map getHeaders() {
                            Map headers = new HashMap();
                            headers.put("Content-Type",
                                    "application/json; charset=utf-8");
                            return headers;
                        }
                    };
            int socketTimeout = 20000;// 20 seconds
            // DefaultRetryPolicy with 2 retries and a multiplier of 1.0 doubles the timeout after
            // each try, allowing up to three attempts at 20, 40 and 80 seconds.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2,
                    1.0f);
            request.setRetryPolicy(policy);
            // The tag is what cancelPending matches on.
            request.setTag(PushRegistrar.class);
            request.setShouldCache(false);
            return request;
        }

        /**
         * Runs on the task's own thread. If there is no application context, no request is made
         * and the callback is never called.
         */
        private void sendRegistration(String regId, RequestCallback registrationListener) {
            ads.AppUtils appUtils = ads.AppUtils.INSTANCE;
            Context appContext = BibleApplication.getAppContext();
            if (appContext != null) {
                AppUtils.INSTANCE.installProviderDeferred(appContext);
                int noAds = 0;
                String referrer = "*";
                String billingDetails = "";
                // Billing details, the ad flag and the referrer default to empty text, 0 and *
                // when they have not been stored.
                SharedPreferences smarriRows = appContext.getSharedPreferences("smarriRows", Context.MODE_PRIVATE);
                if (smarriRows != null) {
                    billingDetails = smarriRows.getString("purchaseInfo", "");
                    noAds = smarriRows.getInt("removeAds", 0);
                    referrer = smarriRows.getString("installReferer", "*");
                }
                final String URL = appContext.getResources().getString(StringIds.server_url) + "push/";
                // Make a Volley registration request
                final JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("gcm_regid", regId);
                    jsonParams.put("name", appUtils.getDeviceName());
                    jsonParams.put("package", appContext.getPackageName());
                    jsonParams.put("version", appUtils.getOsVersion());
                    jsonParams.put("language", Locale.getDefault().toString());
                    jsonParams.put("country", appUtils.getUserCountry(appContext));
                    jsonParams.put("ver_code", appUtils.getAppLabelId(appContext));
                    jsonParams.put("ver_name", appUtils.getAppName(appContext));
                    jsonParams.put("source", appUtils.getInstallerPackage(appContext));
                    jsonParams.put("billing", billingDetails);
                    jsonParams.put("fb", appUtils.getPackageFlag(1, appContext));
                    jsonParams.put("tw", appUtils.getPackageFlag(2, appContext));
                    jsonParams.put("ig", appUtils.getPackageFlag(3, appContext));
                    jsonParams.put("wa", appUtils.getPackageFlag(4, appContext));
                    jsonParams.put("ch", appUtils.getPackageFlag(5, appContext));
                    jsonParams.put("ads", noAds);
                    jsonParams.put("uid", appUtils.getUserId(appContext));
                    jsonParams.put("ref", referrer);
                    jsonParams.put("debug", appUtils.isDebuggable(appContext) ? 1 : 0);
                    jsonParams.put("emulator", appUtils.isEmulator(appContext) ? 1 : 0);
                    // Creating volley request obj
                    JsonObjectRequest request = createRequest(registrationListener, URL, jsonParams);
                    // The queue is taken again from BibleApplication each time. If it is null, the
                    // request is dropped without calling the callback.
                    PushRegistrar.setRequestQueue(BibleApplication.getRequestQueue());
                    if (PushRegistrar.getRequestQueue() != null) {
                        PushRegistrar.getRequestQueue().add(request);
                    }
                } catch (Exception e) {
                    // Failures while building the JSON or the request are reported through
                    // onFailure, which clears the service's registering flag.
                    registrationListener.onFailure(e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
