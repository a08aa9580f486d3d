package app.pump;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that logs each checked host and then applies the default verification
 */
public class LoggingHostnameVerifier implements HostnameVerifier {
    public LoggingHostnameVerifier(FetchTask owner) {
    }

    /**
     * Only adds logging; whether the host is accepted is decided entirely by the platform default
     * verifier.
     */
    @Override
    public boolean verify(String domain, SSLSession session) {
        System.out.println("Checking host: " + domain);
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, session);
    }
}
