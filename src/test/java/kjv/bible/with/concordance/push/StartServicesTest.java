/*
 * Exercises two start-up services of the app against local fakes, reaching the home screen with
 * AppRun.toHome and then polling with run.pass until the side effect appears. For notification
 * images, a MockWebServer from PushTest lists one image id and serves a small JPEG for it, and the
 * test waits for the app's cached copy in its files directory. For the install referrer,
 * Robolectric's package manager and application shadows are given a store package, an exported
 * service, and a binding to a stub binder, and the test waits for the referrer to land in
 * preferences. The server is made before each test and shut down after it.
 */
package kjv.bible.with.concordance.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import kjv.bible.with.concordance.AppRun;

/**
 * The home screen caches the notification images the server lists under push/img/.
 * The splash stores the install referrer the Play Store gives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {

    private MockWebServer server;

    @Before
    public void serve() throws Exception {
        // The dispatcher set below is what answers the app, so each test relies on the app's push
        // requests reaching this server.
        server = PushTest.localServer();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 2×2 bitmap of four colours, compressed at quality 90, gives a real non-empty JPEG
        // body, so the cached file's length check has something to count.
        Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Paths are matched exactly: the list path names image "3", which is why the image path is
        // img_3.jpg, and every other path gets an empty JSON object so other start-up requests
        // still receive parseable JSON.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/push/img/")) return new MockResponse().setBody("{\"img\":\"3\"}");
                if (request.getPath().equals("/push/img/img_3.jpg")) {
                    // A new Buffer is written on each dispatch because reading an okio Buffer
                    // drains it, so a shared one would be empty on a second request.
                    return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(jpeg.toByteArray()));
                }
                return new MockResponse().setBody("{}");
            }
        });
    }

    @After
    public void stop() throws Exception {
        // Shutting down after each test frees the server's port and threads before the next
        // @Before runs.
        server.shutdown();
    }

    @Test
    public void notificationImagesAreCached() {
        AppRun run = AppRun.toHome();
        // The expected name carries img_3, matching the id the dispatcher lists.
        File cached = new File(run.app.getFilesDir(), "kjv_bible_with_concordance_img_3.nomedia");
        // The home screen asks for the list 30 s after it shows.
        for (int i = 0; i < 60 && !cached.exists(); i++) {
            // Each round advances the app with run.pass(1) and then sleeps a real second so the
            // download on worker threads can progress, ending early once the file exists, for at
            // most 60 rounds.
            run.pass(1);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A file that never appeared also fails here, since File.length returns 0 for a missing
        // file.
        assertTrue(cached.length() > 0);
    }

    @Test
    @Config(shadows = StartServicesTest.PlayServicesPresent.class)
    public void installReferrerIsStored() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        // The store package must be installed before its service can be registered and resolved
        // below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        // The bind intent, the service's intent filter and the binding mapping together let the
        // app's bindService with this action reach the stub binder below.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        // The stub builds the referrer from the request's package_name, so the final assertion
        // also proves that the app sent its own package name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=" + request.getString("package_name"));
                        return details;
                    }
                });

        AppRun run = AppRun.toHome();
        // At most 20 passes, stopping as soon as the installReferer key exists.
        for (int i = 0; i < 20 && !ads2.AppUtils.INSTANCE.getPreferences(run.app).contains("installReferer"); i++) run.pass(1);
        // The empty default makes a missing key fail rather than throw.
        assertEquals("utm_source=" + run.app.getPackageName(), ads2.AppUtils.INSTANCE.getPreferences(run.app).getString("installReferer", ""));
    }

    /** The device has Google Play services (their signature check cannot pass on the host). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, the value GoogleApiAvailability returns when Play
            // services are usable.
            return 0;
        }
    }
}
