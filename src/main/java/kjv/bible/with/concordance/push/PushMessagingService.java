/*
 * Gets the Firebase Cloud Messaging token, stores it with the app version in preferences, and
 * hands it to PushRegistrar to send to the server. It also turns incoming notification payloads
 * into local notifications. Tokens arrive from the getToken callback in registerDevice or from
 * onNewToken, and both reach sendRegistrationToServer. A static registering flag, checked and set
 * under the class lock, lets only one registration proceed at a time. PushRegistrar's callback
 * clears that flag on success or failure.
 */
package kjv.bible.with.concordance.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kjv.bible.with.concordance.BibleApplication;

import ads2.AnalyticsTracker;
import ads2.AppUtils;

import messaging.NotificationHelper;
import messaging.RequestCallback;

public class PushMessagingService
        extends FirebaseMessagingService {

    /**
     * volatile so that the reset made from PushRegistrar's callback thread is seen by later
     * callers.
     */
    private static volatile boolean registering = false;

    static void setRegistering(boolean value) {
        registering = value;
    }

    /**
     * Entry point for registerDevice's callback; it goes through the same single-flight guard as
     * onNewToken.
     */
    static void registerToken(Context context, String token) {
        sendRegistrationToServer(context, token);
    }

    public static void registerDevice(Context appContext) {
        if (appContext == null)
            appContext = BibleApplication.getAppContext();
        if (appContext == null)
            return;
        // Turns on automatic token generation before asking for the current token.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        Context finalAppContext = appContext;
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                          @Override
                          public void onComplete(Task<String> task) {
                              // A failed token request is only tracked in analytics; nothing is
                              // stored or sent.
                              if (!task.isSuccessful()) {
                                  String errorMessage = "Unknown";
                                  if (task.getException() != null)
                                      errorMessage = task.getException().toString();
                                  AnalyticsTracker.INSTANCE.trackEvent("Register FCM", "Fail", errorMessage);
                                  return;
                              }
                              // Get new Instance ID token
                              String refreshedToken = (String) task.getResult();
                              if (refreshedToken != null) {
                                  registerToken(finalAppContext, refreshedToken);
                              }
                          }
                      }
                );
    }

    private void handleMessage(RemoteMessage message) {
        // Only notification payloads become a notification, so data-only messages are ignored.
        // Each missing field is passed to NotificationHelper as an empty string.
        if (message.getNotification() != null) {
            String title =
                    message.getNotification().getTitle() != null ? message.getNotification().getTitle() : "";
            String body =
                    message.getNotification().getBody() != null ? message.getNotification().getBody() : "";
            String icon =
                    message.getNotification().getIcon() != null ? String.valueOf(message.getNotification().getIcon()) : "";
            String sound =
                    message.getNotification().getSound() != null ? message.getNotification().getSound() : "";
            String tag =
                    message.getNotification().getTag() != null ? String.valueOf(message.getNotification().getTag()) : "";
            NotificationHelper.INSTANCE.showNotification(this, title, body, icon, sound, tag);
        }
    }

    private static void sendRegistrationToServer(Context context, String newToken) {
        if (context == null)
            context = BibleApplication.getAppContext();
        if (context != null) {
            synchronized (PushMessagingService.class) {
                // A call made while a registration is in progress returns at once, and its token
                // is neither stored nor sent.
                if (registering) return;
                registering = true;
            }
            final SharedPreferences pref = AppUtils.INSTANCE.getPreferences(context);
            // App Version
            int appVersion = ads.AppUtils.INSTANCE.getVersionCode(context);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("registration_id", newToken);
                editor.putInt("appVersion", appVersion);
                editor.apply();
            }
            // Add the task to the queue
            PushRegistrar.INSTANCE.register(newToken, new RequestCallback() {
                @Override
                public void onFailure(String message) {
                    AnalyticsTracker.INSTANCE.trackEvent("Register FCM", "Fail", message);
                    PushRegistrar.INSTANCE.cancelPending();
                    setRegistering(false);
                }

                @Override
                public void onSuccess(String message) {
                    AnalyticsTracker.INSTANCE.trackEvent("Register FCM", "Ok", "Fine");
                    PushRegistrar.INSTANCE.cancelPending();
                    setRegistering(false);
                }
            });
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Message from firebase
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Each message is handled on a new thread, so onMessageReceived returns at once.
        Thread messageThread = new Thread(() -> handleMessage(message));
        messageThread.start();
    }

    /**
     * Called when a new registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(this, token);
    }
}
