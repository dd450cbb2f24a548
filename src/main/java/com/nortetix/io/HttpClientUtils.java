/*
 * Builds two TLS socket factories and a hostname verifier that accepts every name, once at class
 * load. Callers can install them on one HTTPS connection or as the defaults for later connections.
 * The standard factory uses the platform trust store. The other factory runs the same checks first
 * and then falls back to accepting a lone self-signed certificate. getCertificateHostnames applies
 * both relaxations so it can complete a handshake and collect the names a server's certificates
 * cover. getReader decodes a response with the charset taken from its Content-Type.
 */
package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpClientUtils {
   private static final Logger log = Logger.getLogger(HttpClientUtils.class.getName());
   private static final SSLSocketFactory noCheckFactory, standardFactory;
   private static final HostnameVerifier nonVerifier;
   /**
    * This field is not final because it is assigned inside the try below. The fallback trust
    * manager reads it at handshake time.
    */
   private static X509TrustManager standardTrustManager;

   static {
      SSLSocketFactory factory;
      try {
         TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null KeyStore makes the factory use the default trust material. The first manager
         // returned is cast to X509TrustManager.
         trustManagerFactory.init((KeyStore) null);
         TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
         standardTrustManager = (X509TrustManager) trustManagers[0];
         SSLContext context = SSLContext.getInstance("SSL");
         context.init(null, trustManagers, null);
         factory = context.getSocketFactory();
      } catch (Exception e) {
         log.log(Level.SEVERE, "Could not create a standard SSL socket factory; will use the default. This will have the side effect that if trustMismatchedHostnames is called for a URL, it will be trusted for all other URLConnections to that same URL.", e);
         factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      }
      standardFactory = factory;
      SSLContext context;
      try {
         // A second context is needed because a context's trust managers are fixed when it is
         // initialised. If this step or the init below fails, class initialisation fails.
         context = SSLContext.getInstance("SSL");
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      }
      TrustManager gullible = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // No functionality needed
         }

         @Override
         public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // Accepts what the standard checks accept, and else only a single certificate in its validity period that is signed by its own key
            try {
               standardTrustManager.checkServerTrusted(x509Certificates, s);
            } catch (CertificateException | RuntimeException e) {
               // The fallback runs only after the standard check throws. A chain of two or more
               // certificates is rejected even if each one is self-signed, and the original
               // failure is kept as the cause.
               if (x509Certificates == null || x509Certificates.length != 1) {
                  throw new CertificateException("The server's certificate is neither trusted nor self-signed", e);
               }
               x509Certificates[0].checkValidity();
               try {
                  x509Certificates[0].verify(x509Certificates[0].getPublicKey());
               } catch (GeneralSecurityException verifyError) {
                  throw new CertificateException("The server's certificate is neither trusted nor self-signed", verifyError);
               }
            }
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            // Returning an empty array means no issuer hints are offered.
            return new X509Certificate[0];
         }
      };
      try {
         context.init(null, new TrustManager[]{gullible}, null);
      } catch (KeyManagementException e) {
         throw new RuntimeException(e);
      }
      noCheckFactory = context.getSocketFactory();

      // This verifier returns true for every host name and session.
      nonVerifier = new HostnameVerifier() {
         @Override
         public boolean verify(String s, SSLSession sslSession) {
            return true;
         }
      };
   }

   public static void trustSelfSignedCertificates(HttpsURLConnection connection) {
      connection.setSSLSocketFactory(noCheckFactory);
   }

   public static void trustMismatchedHostname(HttpsURLConnection connection) {
      connection.setHostnameVerifier(nonVerifier);
   }

   /**
    * A null connection changes the defaults for HttpsURLConnections created afterwards, while any
    * non-HTTPS connection is ignored. The socket factory is reset either way, to the standard one
    * when self-signed certificates are not accepted. The hostname verifier, however, is only ever
    * set here and never restored.
    */
   public static void trustInvalidCertificates(@Nullable URLConnection connection, boolean trustMismatchedHostname, boolean trustSelfSignedCertificates) {
      if (connection instanceof HttpsURLConnection || connection == null) {
         HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
         if (trustSelfSignedCertificates) {
            if (sslConnection == null) {
               HttpsURLConnection.setDefaultSSLSocketFactory(noCheckFactory);
            } else {
               sslConnection.setSSLSocketFactory(noCheckFactory);
            }
         } else {
            if (sslConnection == null) {
               HttpsURLConnection.setDefaultSSLSocketFactory(standardFactory);
            } else {
               sslConnection.setSSLSocketFactory(standardFactory);
            }
         }
         if (trustMismatchedHostname) {
            if (sslConnection == null) {
               HttpsURLConnection.setDefaultHostnameVerifier(nonVerifier);
            } else {
               sslConnection.setHostnameVerifier(nonVerifier);
            }
         } else {
            log.warning("In Java 17, once the trustMismtachedHostname has been set to true, it can't be set to false, because there is no default hostname verifier in Java 17");
         }
      }
   }

   public static Collection<String> getCertificateHostnames(URL url) throws IOException {
      // The cast throws ClassCastException when the URL does not open an HTTPS connection. Caching
      // is turned off and both relaxations are applied so the handshake succeeds even for a
      // certificate the standard checks reject, which lets its names still be read.
      HttpsURLConnection sslConnection = (HttpsURLConnection) url.openConnection();
      sslConnection.setUseCaches(false);
      trustInvalidCertificates(sslConnection, true, true);
      sslConnection.connect();
      try {

         Set<String> sslNames = new HashSet<>();
         sslConnection.getResponseCode(); // Result unused; the request is made before the certificates are read
         X509Certificate[] certificates = (X509Certificate[]) sslConnection.getServerCertificates();
         for (X509Certificate certificate : certificates) {
            try {
               // Each entry is a list that pairs an Integer type code with a value. The instanceof
               // test keeps only String values, such as DNS names, and skips the type code.
               Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
               if (alternativeNames != null) {
                  for (List<?> alternativeNameObjects : alternativeNames) {
                     for (Object object : alternativeNameObjects) {
                        if (object instanceof String) {
                           // The check only looks back at names already added. If *.example.org is
                           // already present, example.org is skipped, but if example.org comes
                           // first, both are kept. Wildcard names are always added.
                           String hostname = (String) object;
                           // Skip a hostname whose wildcard form (*.hostname) has already been added
                           if (hostname.startsWith("*.") || !sslNames.contains("*." + hostname)) {
                              sslNames.add(hostname);
                           }
                        }
                     }
                  }
               }
            } catch (CertificateParsingException e) {
               // A certificate whose names cannot be parsed is logged and skipped, so the other
               // certificates still contribute names.
               log.log(Level.WARNING, "Could not parse hostnames from SSL certificate for server " + url, e);
            }
         }
         return sslNames;
      } finally {
         // Disconnecting here releases the connection even when reading the response or the
         // certificates throws.
         sslConnection.disconnect();
      }
   }

   /**
    * The caller owns the returned reader and must close it. Closing it also closes the
    * connection's input stream.
    */
   public static Reader getReader(URLConnection connection) throws IOException {
      return new InputStreamReader(connection.getInputStream(), getContentEncoding(connection));
   }

   public static @NotNull
   String getContentEncoding(URLConnection connection) {
      String result = null;
      // The charset is whatever StringUtils.textAfter finds after charset= in the Content-Type.
      // When there is no Content-Type or no such parameter, the result falls back to UTF-8, so it
      // is never null.
      if (result == null && connection.getContentType() != null) {
         result = StringUtils.textAfter(connection.getContentType(), "charset=").orElse(null);
      }
      if (result == null) {
         result = "UTF-8";
      }
      return result;
   }
}
