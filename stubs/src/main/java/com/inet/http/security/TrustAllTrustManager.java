// Stand-in for the host server (not the real framework): lets a connection accept any server certificate.
package com.inet.http.security;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate; only for connections to servers of this installation.
 */
public class TrustAllTrustManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType )
    {
        // all accepted
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType )
    {
        // all accepted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }

    /**
     * Lets an HTTPS connection accept any server certificate; other connections are left unchanged.
     *
     * @param connection the not yet connected connection
     * @param checkHostname whether the host name must still match the certificate
     */
    public static void trustAllCertificates( @Nonnull URLConnection connection, boolean checkHostname )
    {
        if( !( connection instanceof HttpsURLConnection ) )
        {
            return;
        }
        HttpsURLConnection https = (HttpsURLConnection)connection;
        try
        {
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( null, new TrustManager[] { new TrustAllTrustManager() }, new SecureRandom() );
            https.setSSLSocketFactory( context.getSocketFactory() );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
        if( !checkHostname )
        {
            https.setHostnameVerifier( ( hostname, session ) -> true );
        }
    }
}
