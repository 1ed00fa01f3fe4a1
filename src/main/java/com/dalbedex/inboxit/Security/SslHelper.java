/*
 * Installs a process-wide default socket factory for HttpsURLConnection, built from a TLS context
 * that uses the platform's default trust store. getDefaultTrustManager supplies the trust managers
 * and enableSSLSocket wires them in; if loading them fails, the failure is logged and null is
 * passed on.
 */
package com.dalbedex.inboxit.Security;

import com.dalbedex.inboxit.Logger.Logger;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslHelper {
    private static final String TAG = SslHelper.class.getSimpleName();

    /**
     * Affects every HttpsURLConnection opened afterwards that does not set its own factory, so it
     * has to run before those connections are created.
     */
    public void enableSSLSocket() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, getDefaultTrustManager(), new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private TrustManager[] getDefaultTrustManager() {
        try{
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            trustManagerFactory.init((KeyStore)null);
            return trustManagerFactory.getTrustManagers();
        }
        catch(Exception e){

            Logger.logNonFatalException(null,TAG,"Failed to get default TrustManager", e);
        }
        // Reached only after an exception; SSLContext.init treats a null trust manager array as a
        // request for the installed default.
        return null;
    }
}
