package kjv.bible.with.concordance.push;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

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

import kjv.bible.with.concordance.AppRun;

/**
 * Issue 8, job 9: the home screen caches the notification images the server lists under push/img/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {

    private MockWebServer server;

    @Before
    public void serve() throws Exception {
        server = PushTest.localServer();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/push/img/")) return new MockResponse().setBody("{\"img\":\"3\"}");
                if (request.getPath().equals("/push/img/img_3.jpg")) {
                    return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(jpeg.toByteArray()));
                }
                return new MockResponse().setBody("{}");
            }
        });
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void notificationImagesAreCached() {
        AppRun run = AppRun.toHome();
        File cached = new File(run.app.getFilesDir(), "kjv_bible_with_concordance_img_3.nomedia");
        // The home screen asks for the list 30 s after it shows.
        for (int i = 0; i < 60 && !cached.exists(); i++) {
            run.pass(1);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(cached.length() > 0);
    }
}
