/*
 * Test helpers that make key pairs and X.509 certificates with Bouncy Castle, turn them into PEM
 * text and data URLs, and act as clients of a running server. keyPair feeds certificate (or
 * selfSigned), whose results can go through pem and data to become upload input. served reads the
 * certificate a TLS port presents, postParts sends files as a multipart form, and containsSecret
 * checks a response or file for key material. The class holds no state.
 */
package com.inet.webserver;

import java.io.StringWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.inet.http.security.TrustAllTrustManager;
import com.inet.lib.util.IOFunctions;

/**
 * Keys, certificates and TLS/multipart client calls for the certificate tests.
 */
final class TestCertificates
{
    /**
     * Only static helpers, so no instances.
     */
    private TestCertificates()
    {
    }

    static KeyPair keyPair( String algorithm ) throws Exception
    {
        // "EC" gets the named curve secp256r1, names starting with "Ed" and "X25519" keep the
        // generator's defaults, and any other algorithm, such as "RSA" or "DSA", is given a key
        // size of 2048 bits.
        KeyPairGenerator generator = KeyPairGenerator.getInstance( algorithm );
        if( algorithm.equals( "EC" ) )
        {
            generator.initialize( new ECGenParameterSpec( "secp256r1" ) );
        }
        else if( !algorithm.startsWith( "Ed" ) && !algorithm.equals( "X25519" ) )
        {
            generator.initialize( 2048 );
        }
        return generator.generateKeyPair();
    }

    /** A certificate for the subject key, signed by the issuer key; self-signed if both names are equal. */
    static X509Certificate certificate( String subject, PublicKey key, String issuer, PrivateKey issuerKey,
                                        long validMillis, boolean ca ) throws Exception
    {
        long now = System.currentTimeMillis();
        // notBefore lies one minute before now, so the certificate is valid at once even when
        // checked by a slightly late clock. The serial comes from System.nanoTime so that
        // certificates made one after another get different numbers.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( new X500Name( "CN=" + issuer ),
            BigInteger.valueOf( System.nanoTime() ), new Date( now - 60000 ), new Date( now + validMillis ), new X500Name( "CN=" + subject ), key );
        if( ca )
        {
            // Both extensions are marked critical: a CA flag plus the keyCertSign usage let this
            // certificate sign others.
            builder.addExtension( Extension.basicConstraints, true, new BasicConstraints( true ) );
            builder.addExtension( Extension.keyUsage, true, new KeyUsage( KeyUsage.keyCertSign | KeyUsage.digitalSignature ) );
        }
        String alg = issuerKey.getAlgorithm();
        // The signature algorithm follows the issuer key, not the subject key: RSA, EC and DSA use
        // SHA-256, and any other key algorithm is signed as "Ed25519".
        String sigAlg = alg.equals( "RSA" ) ? "SHA256withRSA" : alg.equals( "EC" ) ? "SHA256withECDSA" : alg.equals( "DSA" ) ? "SHA256withDSA" : "Ed25519";
        return new JcaX509CertificateConverter().getCertificate( builder.build( new JcaContentSignerBuilder( sigAlg ).build( issuerKey ) ) );
    }

    static X509Certificate selfSigned( KeyPair pair ) throws Exception
    {
        // Valid for 86400000 * 365 = 31,536,000,000 ms, one year, with CN=localhost as subject and
        // issuer.
        return certificate( "localhost", pair.getPublic(), "localhost", pair.getPrivate(), 86400000L * 365, false );
    }

    static String pem( Object... objects ) throws Exception
    {
        StringWriter out = new StringWriter();
        // The writer buffers, so the text is only complete once try-with-resources has closed it;
        // out is therefore read after the block.
        try( JcaPEMWriter writer = new JcaPEMWriter( out ) )
        {
            for( Object object : objects )
            {
                writer.writeObject( object );
            }
        }
        return out.toString();
    }

    static URL data( byte[] content )
    {
        // Wraps the bytes in a data URL with this MIME type, so a certificate or key can be handed
        // to code that reads from a URL.
        return IOFunctions.getDataUrl( "application/ssl-certificate-reader", content );
    }

    static URL data( String content )
    {
        // Meant for PEM text, which is plain ASCII.
        return data( content.getBytes( StandardCharsets.US_ASCII ) );
    }

    /** The certificate that a new TLS connection to 127.0.0.1:port is given. */
    static X509Certificate served( int port ) throws Exception
    {
        SSLContext context = SSLContext.getInstance( "TLS" );
        // Trusting every certificate lets the handshake finish for self-signed or expired
        // certificates, whose details are then read.
        context.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
        try( Socket plain = new Socket( "127.0.0.1", port );
                        SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket( plain, "127.0.0.1", port, true ) )
        {
            socket.startHandshake();
            // Index 0 of the peer chain is the server's own certificate, not an issuer.
            return (X509Certificate)socket.getSession().getPeerCertificates()[0];
        }
    }

    /** Posts the given files as multipart/form-data parts. */
    static HttpResponse<String> postParts( String url, byte[]... files ) throws Exception
    {
        // The boundary must not occur in the file bytes; a time-based value makes a clash
        // unlikely, not impossible.
        String boundary = "b" + System.nanoTime();
        List<byte[]> body = new ArrayList<>();
        for( int i = 0; i < files.length; i++ )
        {
            // Parts are named file0, file1, … with file names f0, f1, … in the order given.
            body.add( ( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"f" + i
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
            body.add( files[i] );
            body.add( "\r\n".getBytes( StandardCharsets.US_ASCII ) );
        }
        // The closing boundary ends with "--", which marks the last part.
        body.add( ( "--" + boundary + "--\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
        HttpRequest request = HttpRequest.newBuilder( URI.create( url ) ).header( "Content-Type", "multipart/form-data; boundary=" + boundary )
                                         .POST( HttpRequest.BodyPublishers.ofByteArrays( body ) ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /** Whether the content holds the secret as raw bytes or as Base64. */
    static boolean containsSecret( byte[] content, byte[] secret )
    {
        // ISO-8859-1 maps each byte to one char, so a byte search can be done as a string search.
        String text = new String( content, StandardCharsets.ISO_8859_1 );
        String base64 = Base64.getEncoder().encodeToString( secret );
        // Only the 40 Base64 characters from index 8 to 48 are searched, so the start and the
        // padded end of the encoding play no part. A secret shorter than 34 bytes encodes to fewer
        // than 48 characters and makes substring throw.
        return text.contains( new String( secret, StandardCharsets.ISO_8859_1 ) ) || text.contains( base64.substring( 8, 48 ) );
    }
}
