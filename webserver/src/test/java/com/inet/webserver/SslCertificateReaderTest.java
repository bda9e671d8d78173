/*
 * Tests how SslCertificateReader loads certificates and keys, using keys and certificates
 * generated on the fly by the TestCertificates helpers and passed mostly as data: URLs built by
 * data(). Covers DER and PEM chains and key forms: DER PKCS#8, PEM PKCS#8, PKCS#1, SEC1 with and
 * without the public key, and encrypted PEM. Also covers key-to-certificate matching per
 * algorithm, trust checks with their validation messages, and which URLs the reader is willing to
 * read. Global state that a test changes, the trust store system properties and the granted
 * permissions, is reset in finally.
 */
package com.inet.webserver;

import static com.inet.webserver.TestCertificates.certificate;
import static com.inet.webserver.TestCertificates.data;
import static com.inet.webserver.TestCertificates.keyPair;
import static com.inet.webserver.TestCertificates.pem;
import static com.inet.webserver.TestCertificates.selfSigned;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.BaseLocator;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.http.ClientMessageException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.webserver.acme.AcmeClient;

/**
 * Rules of {@link SslCertificateReader} that the HTTPS connector, the reload job, the upload and the dialog rest on.
 */
public class SslCertificateReaderTest
{
    /**
     * A fresh directory per test, because the field is not static.
     */
    @TempDir
    Path base;

    /**
     * One day in milliseconds, used to set certificate validity.
     */
    private static final long DAY = 86400000L;

    @Test
    void certificatesFromDerAndPem() throws Exception
    {
        // The CA uses RSA and the leaf uses EC, so one chain spans both algorithms.
        KeyPair caKeys = keyPair( "RSA" );
        KeyPair leafKeys = keyPair( "EC" );
        X509Certificate ca = certificate( "ca", caKeys.getPublic(), "ca", caKeys.getPrivate(), DAY, true );
        X509Certificate leaf = certificate( "leaf", leafKeys.getPublic(), "ca", caKeys.getPrivate(), DAY, false );

        // A single DER certificate yields a one-element list.
        assertEquals( List.of( leaf ), new ArrayList<>( new SslCertificateReader( data( leaf.getEncoded() ), null ).getCertificates() ) );
        // A PEM chain comes back in file order, leaf before CA.
        assertEquals( List.of( leaf, ca ), new ArrayList<>( new SslCertificateReader( data( pem( leaf, ca ) ), null ).getCertificates() ) );
        // a combined file with the key first is read by the PEM pass
        assertEquals( List.of( leaf ), new ArrayList<>( new SslCertificateReader( data( pem( leafKeys.getPrivate(), leaf ) ), null ).getCertificates() ) );
        // A PEM holding only a key has no certificate, which gives CertificateException.
        assertThrows( CertificateException.class, () -> new SslCertificateReader( data( pem( leafKeys.getPrivate() ) ), null ).getCertificates() );
        // Three bytes that are neither DER nor PEM also give CertificateException.
        assertThrows( CertificateException.class, () -> new SslCertificateReader( data( new byte[] { 1, 2, 3 } ), null ).getCertificates() );
    }

    /** The key forms the reader accepts; anything else gives null, as the upload handler expects. */
    @Test
    void privateKeysPkcs1Pkcs8AndEncrypted() throws Exception
    {
        PrivateKey rsa = keyPair( "RSA" ).getPrivate();
        KeyPair ecKeys = keyPair( "EC" );
        PrivateKey ec = ecKeys.getPrivate();
        // Rebuilds the EC key as SEC1 ("EC PRIVATE KEY") from its PKCS#8 form: the inner key and
        // the curve parameters are taken out and encoded again, once with the public key and once
        // without.
        PrivateKeyInfo info = PrivateKeyInfo.getInstance( ec.getEncoded() );
        ECPrivateKey inner = ECPrivateKey.getInstance( info.parsePrivateKey() );
        ASN1Encodable curve = info.getPrivateKeyAlgorithm().getParameters();
        byte[] sec1 = new ECPrivateKey( 256, inner.getKey(), SubjectPublicKeyInfo.getInstance( ecKeys.getPublic().getEncoded() ).getPublicKeyData(), curve ).getEncoded();
        byte[] sec1NoPublic = new ECPrivateKey( 256, inner.getKey(), curve ).getEncoded();
        StringWriter encrypted = new StringWriter();
        StringWriter wrongPassword = new StringWriter();
        // Two encrypted PEMs of the same RSA key: one under the password AcmeClient supplies, one
        // under a different password.
        for( StringWriter out : new StringWriter[] { encrypted, wrongPassword } )
        {
            try( JcaPEMWriter writer = new JcaPEMWriter( out ) )
            {
                // Compared by identity, so only the encrypted writer gets the AcmeClient password.
                char[] password = out == encrypted ? AcmeClient.getKeyPassword() : "wrong".toCharArray();
                writer.writeObject( rsa, new JcePEMEncryptorBuilder( "AES-128-CBC" ).setProvider( new BouncyCastleFipsProvider() ).build( password ) );
            }
        }

        // Private key getEncoded gives PKCS#8 DER, passed without PEM armour.
        assertKey( rsa, data( rsa.getEncoded() ) );
        assertKey( ec, data( pem( new JcaPKCS8Generator( ec, null ) ) ) );
        assertKey( rsa, data( pem( rsa ) ) ); // PKCS#1 "RSA PRIVATE KEY"
        assertKey( ec, data( pem( new PemObject( "EC PRIVATE KEY", sec1 ) ) ) );
        assertKey( ec, data( pem( new PemObject( "EC PRIVATE KEY", sec1NoPublic ) ) ) );
        // The reader decrypts with the same AcmeClient key password.
        assertKey( rsa, data( encrypted.toString() ) );
        // A wrong password gives null rather than an exception.
        assertNull( SslCertificateReader.loadPrivateKey( data( wrongPassword.toString() ) ) );
        // A certificate passed where a key is expected gives null, in PEM and in DER alike.
        assertNull( SslCertificateReader.loadPrivateKey( data( pem( selfSigned( ecKeys ) ) ) ) );
        assertNull( SslCertificateReader.loadPrivateKey( data( selfSigned( ecKeys ).getEncoded() ) ) );
    }

    private static void assertKey( PrivateKey expected, URL url )
    {
        PrivateKey key = SslCertificateReader.loadPrivateKey( url );
        assertNotNull( key, url.toString() );
        // Only the secret value is compared, so different encodings of the same key count as
        // equal.
        assertEquals( secret( expected ), secret( key ) );
    }

    private static BigInteger secret( PrivateKey key )
    {
        // Uses the private exponent for RSA and S for EC; the callers here pass only RSA or EC
        // keys.
        return key instanceof RSAPrivateKey ? ( (RSAPrivateKey)key ).getPrivateExponent() : ( (java.security.interfaces.ECPrivateKey)key ).getS();
    }

    @Test
    void keyMatchPerAlgorithm() throws Exception
    {
        // For each algorithm, the certificate's own key must pass and a fresh key of the same
        // algorithm must raise ClientMessageException.
        for( String algorithm : new String[] { "RSA", "EC", "Ed25519", "DSA" } )
        {
            KeyPair pair = keyPair( algorithm );
            X509Certificate cert = selfSigned( pair );
            PrivateKey read = SslCertificateReader.loadPrivateKey( data( pem( new JcaPKCS8Generator( pair.getPrivate(), null ) ) ) );
            assertDoesNotThrow( () -> SslCertificateReader.checkKeyMatch( cert, read ), algorithm );
            PrivateKey other = keyPair( algorithm ).getPrivate();
            assertThrows( ClientMessageException.class, () -> SslCertificateReader.checkKeyMatch( cert, other ), algorithm );
        }
        KeyPair rsa = keyPair( "RSA" );
        // An RSA certificate with an EC key is a mismatch across algorithms.
        assertThrows( ClientMessageException.class, () -> SslCertificateReader.checkKeyMatch( selfSigned( rsa ), keyPair( "EC" ).getPrivate() ) );
        KeyPair xdh = keyPair( "X25519" );
        // X25519 cannot sign, so the RSA key issues the certificate. checkKeyMatch throws
        // IllegalArgumentException for this key type, not ClientMessageException.
        X509Certificate xdhCert = certificate( "x", xdh.getPublic(), "ca", rsa.getPrivate(), DAY, false );
        assertThrows( IllegalArgumentException.class, () -> SslCertificateReader.checkKeyMatch( xdhCert, xdh.getPrivate() ) );
    }

    /** Trust chain of RSA and EC leaves against the platform trust store, CA certificates and expiry as validation messages. */
    @Test
    void trustChainAndCertificateMessages() throws Exception
    {
        KeyPair caKeys = keyPair( "EC" );
        // Valid for 30 days, which is enough to draw no expiry warning.
        X509Certificate ca = certificate( "ca", caKeys.getPublic(), "ca", caKeys.getPrivate(), 30 * DAY, true );
        List<X509Certificate> leaves = new ArrayList<>();
        List<ConfigValidationMsg> messages = new ArrayList<>();
        for( String algorithm : new String[] { "RSA", "EC" } )
        {
            X509Certificate leaf = certificate( "leaf", keyPair( algorithm ).getPublic(), "ca", caKeys.getPrivate(), 30 * DAY, false );
            leaves.add( leaf );
            // Without the trust check, a valid 30-day leaf gives no messages.
            assertEquals( leaf, SslCertificateReader.loadCertificate( data( pem( leaf, ca ) ), false, messages ) );
            assertEquals( List.of(), messages );
            // With the trust check, a CA missing from the platform trust store gives exactly one
            // warning, the noTrust text.
            assertEquals( leaf, SslCertificateReader.loadCertificate( data( pem( leaf, ca ) ), true, messages ) );
            assertEquals( List.of( ConfigValidationMsg.Type.Warning ), types( messages ), algorithm );
            assertEquals( WebServerPlugin.MSG.getMsg( "error.validator.certificate.noTrust" ), messages.get( 0 ).getMsg() );
            messages.clear();
        }
        SslCertificateReader.loadCertificate( data( ca.getEncoded() ), false, messages );
        // A CA certificate alone is reported as Invalid.
        assertEquals( List.of( ConfigValidationMsg.Type.Invalid ), types( messages ) ); // a CA is no website certificate
        messages.clear();
        KeyPair soon = keyPair( "EC" );
        // Only 10 days of validity draws a Warning, while the 30-day leaves above drew none, so
        // the expiry threshold lies between the two.
        SslCertificateReader.loadCertificate( data( certificate( "soon", soon.getPublic(), "soon", soon.getPrivate(), 10 * DAY, false ).getEncoded() ), false, messages );
        assertEquals( List.of( ConfigValidationMsg.Type.Warning ), types( messages ) );

        // A PKCS12 trust store holding only the test CA.
        Path trustStore = base.resolve( "trust.p12" );
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        store.load( null, null );
        store.setCertificateEntry( "ca", ca );
        try( OutputStream out = Files.newOutputStream( trustStore ) )
        {
            store.store( out, "secret".toCharArray() );
        }
        // The platform trust store is replaced through system properties for this block; finally
        // clears both properties.
        System.setProperty( "javax.net.ssl.trustStore", trustStore.toString() );
        System.setProperty( "javax.net.ssl.trustStorePassword", "secret" );
        try
        {
            messages.clear();
            for( X509Certificate leaf : leaves )
            {
                // Throws if the chain does not end in the new trust store, so passing is itself
                // the check.
                SslCertificateReader.verifyTrustChain( List.of( leaf, ca ) );
                assertEquals( leaf, SslCertificateReader.loadCertificate( data( pem( leaf, ca ) ), true, messages ) );
                // The algorithm labels a failure, because both leaves run through the same loop.
                assertEquals( List.of(), messages, leaf.getPublicKey().getAlgorithm() );
            }
        }
        finally
        {
            System.clearProperty( "javax.net.ssl.trustStore" );
            System.clearProperty( "javax.net.ssl.trustStorePassword" );
        }
    }

    private static List<ConfigValidationMsg.Type> types( List<ConfigValidationMsg> messages )
    {
        return messages.stream().map( ConfigValidationMsg::getType ).collect( Collectors.toList() );
    }

    /** data: URLs of the reader, file: URLs with configuration permission and the ACME files; nothing else is read. */
    @Test
    void urlAllowList() throws Exception
    {
        // The base directory and Persistence are set up so that AcmeClient stores its files under
        // this test's directory.
        BaseLocator.setBaseDirectory( base.toFile() );
        Persistence.init();
        KeyPair pair = keyPair( "EC" );
        byte[] cert = selfSigned( pair ).getEncoded();
        byte[] key = pair.getPrivate().getEncoded();
        // The context URL supplies the data: handler. The result carries the same key bytes but is
        // not created by data(), and the reader refuses it.
        URL otherData = new URL( data( key ), "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString( key ) );
        URL http = new URL( "http://127.0.0.1:1/domain.key" );
        Path keyFile = base.resolve( "k.key" );
        Files.write( keyFile, key );
        // With no permissions granted, a file: URL is refused.
        SystemPermissionChecker.setGranted( Set.of() );
        try
        {
            assertNull( SslCertificateReader.loadPrivateKey( keyFile.toUri().toURL() ) );
        }
        finally
        {
            // Grants configuration and taskplanner permissions, under which the file: URL below is
            // read.
            SystemPermissionChecker.setGranted( Set.of( Permission.CONFIGURATION, Permission.valueOfExistingOrCreate( "taskplanner" ) ) );
        }
        assertNotNull( SslCertificateReader.loadPrivateKey( keyFile.toUri().toURL() ) );

        List<ConfigValidationMsg> messages = new ArrayList<>();
        // Stores the ACME domain certificate and key, plus a user key under a URL of its own.
        AcmeClient.storeCertificate( cert, key );
        AcmeClient.storeUserKey( key );
        assertNotNull( SslCertificateReader.loadPrivateKey( AcmeClient.getDomainKeyUrl() ) );
        assertNotNull( SslCertificateReader.loadCertificate( AcmeClient.getCertificateUrl(), false, messages ) );
        // The user key URL is refused although it is an ACME file; only the domain files are
        // accepted.
        assertNull( SslCertificateReader.loadPrivateKey( AcmeClient.getUserKeyUrl() ) );
        assertNull( SslCertificateReader.loadPrivateKey( otherData ) );

        // With the ACME domain files deleted, the refused URLs are checked once more for both keys
        // and certificates.
        Persistence.getInstance().resolve( "acme_certificates/domain.crt" ).deleteValue();
        Persistence.getInstance().resolve( "acme_certificates/domain.key" ).deleteValue();
        for( URL refused : new URL[] { otherData, http } )
        {
            assertNull( SslCertificateReader.loadPrivateKey( refused ), refused.toString() );
            assertNull( SslCertificateReader.loadCertificate( refused, false, messages ), refused.toString() );
        }
    }
}
