/*
 * Builds the TLS settings the app's HTTPS connections use, so that a server whose certificate the
 * user accepted can be reached even when the system's certificate authorities reject it. The trust
 * manager and the hostname verifier each try the system's own check first. They fall back to
 * looking up the server's certificate fingerprint only when that check fails. The static methods
 * compute, check and store those fingerprints for the WebView's SslCertificate as well as for
 * X509Certificate, so both paths share one accepted list.
 */
package es.prilevel.tv.networking;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Bundle;

import es.prilevel.tv.sync.AppSettings;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS settings that trust the system's certificate authorities plus the server certificates the
 * user accepted. Accepted certificates are kept in AppSettings as the SHA-256 fingerprints of
 * their DER encoding, in lower-case hex, separated by ",". The list is read on every check, so
 * a newly accepted certificate counts at once.
 */
public class CertificateManager {
    /**
     * Fingerprints are hex only, so a comma never occurs inside one.
     */
    private static final String SEPARATOR = ",";

    private final Context context;
    private final X509TrustManager systemTrustManager;
    private final X509TrustManager trustManager;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;

    public CertificateManager(Context context) throws GeneralSecurityException {
        // The application context is kept, so this long-lived object does not hold on to an
        // activity.
        this.context = context.getApplicationContext();

        // Initialising with a null KeyStore makes the factory use the platform's default
        // certificate authorities.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        systemTrustManager = findX509TrustManager(factory.getTrustManagers());

        // Client checks and the accepted issuers come straight from the system; only the server
        // check adds the fallback.
        trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                systemTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // When the system accepts the chain, the accepted list is never read.
                    systemTrustManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // The server's own certificate must be one the user accepted.
                    if (chain == null || chain.length == 0 || !isAccepted(chain[0])) {
                        // The system's own exception is rethrown, so the caller sees why the chain
                        // was first rejected.
                        throw e;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return systemTrustManager.getAcceptedIssuers();
            }
        };

        // Only the trust manager is supplied; the null key managers mean no client certificate is
        // offered.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        sslSocketFactory = sslContext.getSocketFactory();

        // An accepted certificate is trusted for whatever host name it is reached under.
        hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The standard name check against the certificate's subject names runs first, so
                // ordinary servers never touch the settings.
                if (OkHostnameVerifier.INSTANCE.verify(hostname, session)) {
                    return true;
                }
                try {
                    Certificate[] peer = session.getPeerCertificates();
                    // As in checkServerTrusted, only the first peer certificate, the server's own,
                    // is looked up.
                    return peer.length > 0 && peer[0] instanceof X509Certificate && isAccepted((X509Certificate) peer[0]);
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
            }
        };
    }

    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) throws GeneralSecurityException {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // The listed managers go into the message to show what the platform returned instead.
        throw new GeneralSecurityException("No X509TrustManager among " + Arrays.toString(trustManagers));
    }

    public X509TrustManager getX509TrustManager() {
        return trustManager;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Makes these settings the default of every HttpsURLConnection in the app.
     */
    public void setDefaultTrustedCertificateAuthorities() {
        // These are static defaults, so they apply to every HttpsURLConnection opened after this
        // call, not to ones already open.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    private boolean isAccepted(X509Certificate certificate) {
        return isAccepted(context, certificate);
    }

    public static boolean isAccepted(Context context, X509Certificate certificate) {
        String fingerprint = getFingerprint(certificate);
        String accepted = new AppSettings(context).getAcceptedCertificates(context);
        // The fingerprint must equal one whole entry of the split list, so a prefix of a stored
        // fingerprint never matches. A certificate that can't be encoded gives a null fingerprint
        // and is never accepted.
        return fingerprint != null && Arrays.asList(accepted.split(SEPARATOR)).contains(fingerprint);
    }

    /**
     * The same check for a certificate the WebView reports.
     */
    public static boolean isAccepted(Context context, SslCertificate certificate) {
        X509Certificate x509 = toX509Certificate(certificate);
        return x509 != null && isAccepted(context, x509);
    }

    /**
     * Adds a certificate the WebView reports to the accepted ones.
     */
    public static void accept(Context context, SslCertificate certificate) {
        AppSettings settings = new AppSettings(context);
        String accepted = settings.getAcceptedCertificates(context);
        String fingerprint = getFingerprint(certificate);
        // The new fingerprint is appended without checking for a copy already in the list; a
        // second copy still matches in isAccepted.
        settings.setAcceptedCertificates(accepted.isEmpty() ? fingerprint : accepted + SEPARATOR + fingerprint);
    }

    public static String getFingerprint(SslCertificate certificate) {
        X509Certificate x509 = toX509Certificate(certificate);
        return x509 == null ? null : getFingerprint(x509);
    }

    /**
     * The stored form of a certificate: the SHA-256 of its DER encoding in lower-case hex.
     */
    public static String getFingerprint(X509Certificate certificate) {
        try {
            // SHA-256 gives 32 bytes, so the result is always 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a signed byte as its unsigned value in two digits, with a leading
                // zero where needed: -1 gives "ff" and 10 gives "0a".
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Covers both a missing SHA-256 provider and a certificate that can't be encoded;
            // callers treat null as not accepted.
            return null;
        }
    }

    private static X509Certificate toX509Certificate(SslCertificate certificate) {
        if (certificate == null) {
            return null;
        }
        // SslCertificate hands out its DER bytes only through its saved state before API 29.
        Bundle state = SslCertificate.saveState(certificate);
        // The DER bytes are read from the same bundle key that saveState writes them under.
        byte[] der = state == null ? null : state.getByteArray("x509-certificate");
        if (der == null) {
            return null;
        }
        try {
            // The stored bytes are parsed back into a full X509Certificate, so both certificate
            // types share one fingerprint routine.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            // Unparsable bytes give null, which isAccepted treats as not accepted.
            return null;
        }
    }
}
