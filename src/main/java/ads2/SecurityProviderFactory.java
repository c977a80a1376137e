/*
 * Builds a Volley RequestQueue, choosing between the library's default setup and one whose TLS
 * trust comes from certificates bundled as raw resources. It uses the caller's context or, failing
 * that, the application context, and returns null when neither exists. Any exception while
 * building the custom trust setup is sent to Crashlytics, and the default queue is returned
 * instead.
 */
package ads2;

import android.content.Context;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kjv.bible.with.concordance.BibleApplication;

/**
 * Creates a request queue. Below API 25, HTTPS connections trust only the
 * bundled "isrg" and "r3" certificates; on failure the default queue is used.
 */
public abstract class SecurityProviderFactory {

    public static RequestQueue createRequestQueue(Context context) {

        if (context == null) {
            context = BibleApplication.getAppContext();
        }

        if (context == null) return null;

        // From API 25, the default queue is returned without building anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return Volley.newRequestQueue(context);
        }

        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore bundled_store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty store, to which the two bundled
            // certificates are then added under their aliases.
            bundled_store.load(null, null);

            try (InputStream isrgRootStream = context.getResources().openRawResource(app.resids.DimenIds.isrgRoot)) {
                Certificate isrgRootCert = cf.generateCertificate(isrgRootStream);
                bundled_store.setCertificateEntry("isrg", isrgRootCert);
            }

            try (InputStream r3InterStream = context.getResources().openRawResource(app.resids.DimenIds.r3)) {
                Certificate r3InterCert = cf.generateCertificate(r3InterStream);
                bundled_store.setCertificateEntry("r3", r3InterCert);
            }

            TrustManagerFactory tmf_system = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf_system.init((KeyStore) null);

            TrustManagerFactory tmf_bundled = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf_bundled.init(bundled_store);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only the bundled trust managers are installed. Null key managers mean no client
            // certificate is offered, and null randomness uses the default source.
            sslContext.init(null, tmf_bundled.getTrustManagers(), null);

            // HurlStack receives no URL rewriter, only the socket factory built above.
            return Volley.newRequestQueue(context, new HurlStack(null, sslContext.getSocketFactory()));

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return Volley.newRequestQueue(context);
    }
}
