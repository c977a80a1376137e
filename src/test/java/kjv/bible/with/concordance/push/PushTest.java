package kjv.bible.with.concordance.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kjv.bible.with.concordance.AppRun;
import kjv.bible.with.concordance.rhtqitkd.SplashActivity;

/**
 * A new push token is stored and POSTed with the device profile to
 * server_url + "push/api-user/"; a push message becomes a notification that opens the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MockWebServer server;

    /** The local server on the port the string resources name; other test runs may hold it a while. */
    public static MockWebServer localServer() throws Exception {
        for (int i = 0; ; i++) {
            MockWebServer server = new MockWebServer();
            try {
                server.start(18080);
                return server;
            } catch (java.net.BindException busy) {
                if (i == 600) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The local server answering "{}" to each request, notifications allowed, and the Play Store
     * app on the device (it hosts the review and continue-reading services).
     */
    public static MockWebServer storeDevice() throws Exception {
        MockWebServer server = localServer();
        for (int i = 0; i < 30; i++) server.enqueue(new MockResponse().setBody("{}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        return server;
    }

    @Before
    public void serve() throws Exception {
        server = localServer();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void tokenIsRegisteredAndMessageIsShown() throws Exception {
        for (int i = 0; i < 10; i++) server.enqueue(new MockResponse().setBody("{}"));
        AppRun run = AppRun.toHome();
        // A new process starts with no registration in flight; Robolectric keeps statics between tests.
        PushMessagingService.setRegistering(false);

        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1");
        Robolectric.buildService(PushMessagingService.class, token).create().startCommand(0, 1);
        RecordedRequest register = null;
        for (int i = 0; i < 10 && (register == null || !register.getPath().equals("/push/api-user/")); i++) {
            run.pass(1);
            register = server.takeRequest(1, TimeUnit.SECONDS);
        }
        assertEquals("/push/api-user/", register.getPath());
        JSONObject profile = new JSONObject(register.getBody().readUtf8());
        // The stored token is the one sent (the splash's own registration may come first).
        assertEquals(ads2.AppUtils.INSTANCE.getPreferences(run.app).getString("registration_id", ""), profile.getString("gcm_regid"));
        assertEquals(run.app.getPackageName(), profile.getString("package"));

        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Word for today")
                .putExtra("gcm.notification.body", "Read John 3");
        Robolectric.buildService(PushMessagingService.class, message).create().startCommand(0, 2);
        NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 10 && shadowOf(manager).getAllNotifications().isEmpty(); i++) run.pass(1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Word for today", shadowOf(shown).getContentTitle().toString());
        assertEquals("Read John 3", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(manager).getNotificationChannels().size() > 0);

        // A second message without a tag is shown beside the first.
        run.pass(1);
        Robolectric.buildService(PushMessagingService.class, new Intent(message).putExtra("gcm.notification.body", "Read John 4")).create().startCommand(0, 3);
        for (int i = 0; i < 10 && shadowOf(manager).getAllNotifications().size() < 2; i++) run.pass(1);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
