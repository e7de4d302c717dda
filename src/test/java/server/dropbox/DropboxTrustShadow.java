/*
 * Robolectric shadow that replaces SSLConfig.apply: each connection passed to it gets the socket
 * factory of a trust context set by the test.
 */
package server.dropbox;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Dropbox SDK's connections trust the stand-in server instead of the SDK's pinned Dropbox roots. */
@Implements(className = "com.dropbox.core.http.SSLConfig", isInAndroidSdk = false)
public class DropboxTrustShadow {
    /**
     * Must be set before the first Dropbox request; if it is left null, apply throws
     * NullPointerException.
     */
    public static SSLContext trust;

    @Implementation
    protected static void apply(HttpsURLConnection connection) {
        connection.setSSLSocketFactory(trust.getSocketFactory());
    }
}
