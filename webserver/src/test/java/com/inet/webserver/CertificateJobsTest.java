/*
 * Exercises four certificate features of the web server the way the host drives them: the SSL
 * reload job through JobFactory.executeJob, the certificate backup task's execute and restore, the
 * certificate upload endpoint over HTTP, and the dump widget through a servlet registered for the
 * test. Each test starts its own server on free ports under a fresh temporary directory, and
 * stop() shuts it down after every test so no connector or store outlives its test. Key pairs are
 * generated per test and checked by certificate equality against what the HTTPS connector serves,
 * or byte for byte against what the stores and restored files hold.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.host.Launcher;
import com.inet.http.PluginServlet;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.structure.CertificateStore;
import com.inet.webserver.structure.WebConfigKeys;

/**
 * Jobs 11 (SSL reload task), 13 (certificate backup), 14 (web API upload) and 15 (Jetty dump), started as the host does.
 */
public class CertificateJobsTest
{
    /**
     * JUnit gives each test its own empty directory; it is both the installation directory handed
     * to TestServer.start and the place where server.crt and server.key are written.
     */
    @TempDir
    Path base;

    /**
     * Runs after every test, also after certificateBackupRoundTrip, which stops its first server
     * itself and leaves a second one running for this call.
     */
    @AfterEach
    void stop()
    {
        Launcher.stop();
    }

    /** Writes an EC pair as server.crt and server.key (DER). */
    private X509Certificate writePair() throws Exception
    {
        // Both files hold DER: getEncoded on an X509Certificate gives the X.509 encoding and on
        // the EC private key its PKCS#8 encoding. The returned certificate is what the connector
        // is expected to serve once the server has started.
        KeyPair pair = TestCertificates.keyPair( "EC" );
        X509Certificate cert = TestCertificates.selfSigned( pair );
        Files.write( base.resolve( "server.crt" ), cert.getEncoded() );
        Files.write( base.resolve( "server.key" ), pair.getPrivate().getEncoded() );
        return cert;
    }

    private ServerPluginManager startSecure( int sslPort, String connectionType, int plainPort ) throws Exception
    {
        // The listener certificate and key point at the files from writePair, so writePair must
        // run before this call; connectionType decides whether the plain port is opened as well as
        // the SSL port.
        return TestServer.start( base, Map.of( "listener.connectionType", connectionType, "listener.port", String.valueOf( plainPort ),
                                               "listener.ssl.port", String.valueOf( sslPort ), "listener.ssl.certificate",
                                               base.resolve( "server.crt" ).toString(), "listener.ssl.privatekey",
                                               base.resolve( "server.key" ).toString() ), new Properties() );
    }

    private static JobFactory<?> reloadFactory( ServerPluginManager spm )
    {
        // Picks the reload job out of all registered JobFactory extensions by its extension name;
        // orElseThrow fails the test if the plugin did not register it.
        return spm.get( JobFactory.class ).stream().filter( f -> f.getExtensionName().equals( "job.SSLReload" ) ).findFirst().orElseThrow();
    }

    @Test
    void sslReloadJobServesNewCertificate() throws Exception
    {
        X509Certificate first = writePair();
        int port = TestServer.freePort();
        ServerPluginManager spm = startSecure( port, "secure", TestServer.freePort() );
        assertEquals( first, TestCertificates.served( port ) );

        // Files.newOutputStream truncates the existing files, so after this call both files hold
        // the newly generated pair while the connector still has the first one loaded.
        new SSLSelfSignedCertificateGenerator().createCertificateAndPrivateKey( Files.newOutputStream( base.resolve( "server.key" ) ),
            Files.newOutputStream( base.resolve( "server.crt" ) ), "localhost", "i-net", "Berlin", "de" );
        X509Certificate second;
        try( InputStream in = Files.newInputStream( base.resolve( "server.crt" ) ) )
        {
            second = (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
        }
        // The connector keeps serving the first certificate after the files changed, so the switch
        // seen below comes from the job.
        assertEquals( first, TestCertificates.served( port ) );
        // executeJob checks that the definition names this factory, runs validate, skips
        // validateCondition because the definition has no condition, then creates and runs the
        // job.
        JobResultContainer result = reloadFactory( spm ).executeJob( new JobDefinition( "job.SSLReload" ), null );

        assertEquals( second, TestCertificates.served( port ) );
        // The job's variables are compared with dates formatted by the default locale's date
        // format, the same formatter on both sides, so the check holds for any JVM locale.
        DateFormat format = DateFormat.getDateInstance();
        assertEquals( Map.of( "certificate.start", format.format( second.getNotBefore() ), "certificate.expiry",
                              format.format( second.getNotAfter() ) ), result.getVariables() );
    }

    /** The job reads the encrypted store for "fix.upload" and refuses types without a fixed certificate. */
    @Test
    void sslReloadJobCertificateSources() throws Exception
    {
        writePair();
        int port = TestServer.freePort();
        JobFactory<?> factory = reloadFactory( startSecure( port, "secure", TestServer.freePort() ) );

        KeyPair pair = TestCertificates.keyPair( "EC" );
        X509Certificate uploaded = TestCertificates.selfSigned( pair );
        // The uploaded pair goes only into the encrypted stores; the files on disk still hold the
        // pair from writePair, so seeing the uploaded certificate proves the job read the store.
        CertificateStore.forCertificate().setContent( uploaded.getEncoded() );
        CertificateStore.forPrivateKey().setContent( pair.getPrivate().getEncoded() );
        ConfigurationManager.getInstance().getCurrent().put( WebConfigKeys.CERTIFICATE_TYPE, WebConfigKeys.FIX_UPLOAD_CERTIFICATE );
        factory.executeJob( new JobDefinition( "job.SSLReload" ), null );
        assertEquals( uploaded, TestCertificates.served( port ) );

        for( String type : new String[] { WebConfigKeys.LETSENCRYPT_CERTIFICATE, WebConfigKeys.FIX_FILE_CERTIFICATE } )
        {
            ConfigurationManager.getInstance().getCurrent().put( WebConfigKeys.CERTIFICATE_TYPE, type );
            // Clearing the key path removes the file source, so for the Let's Encrypt and fixed
            // file types the job has no certificate to load and must throw.
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.LISTENER_SSL_PRIVATEKEY, "" );
            // The type is passed as the assertion message so a failure names which certificate
            // type did not throw.
            assertThrows( TaskExecutionException.class, () -> factory.executeJob( new JobDefinition( "job.SSLReload" ), null ), type );
        }
        // The failed runs leave the connector serving the certificate loaded by the last
        // successful reload.
        assertEquals( uploaded, TestCertificates.served( port ) );
    }

    @Test
    void certificateBackupRoundTrip() throws Throwable
    {
        // Even indices hold certificates and odd indices the matching keys: pair 0/1 goes to the
        // listener files, 2/3 to the upload stores and 4/5 to the ACME store.
        byte[][] files = new byte[6][];
        for( int i = 0; i < 6; i += 2 )
        {
            KeyPair pair = TestCertificates.keyPair( "EC" );
            files[i] = TestCertificates.selfSigned( pair ).getEncoded();
            files[i + 1] = pair.getPrivate().getEncoded();
        }
        Files.write( base.resolve( "server.crt" ), files[0] );
        Files.write( base.resolve( "server.key" ), files[1] );
        byte[] userKey = TestCertificates.keyPair( "EC" ).getPrivate().getEncoded();
        Path installation = Files.createDirectory( base.resolve( "old" ) );
        // The first server uses the subdirectory "old" as installation so the restore below can
        // target a separate, empty installation.
        ServerPluginManager spm = TestServer.start( installation, Map.of( "listener.ssl.certificate", base.resolve( "server.crt" ).toString(),
                                                                          "listener.ssl.privatekey", base.resolve( "server.key" ).toString() ),
                                                    TestServer.freePort() );
        CertificateStore.forCertificate().setContent( files[2] );
        CertificateStore.forPrivateKey().setContent( files[3] );
        AcmeClient.storeCertificate( files[4], files[5] );
        AcmeClient.storeUserKey( userKey );

        Path backup = Files.createDirectory( base.resolve( "backup" ) );
        BackupContentInformation info = new BackupContentInformation();
        BackupTask task = spm.get( BackupTask.class ).get( 0 );
        task.execute( backup, new BackupRunningStatus(), info, p -> {} );
        // Three certificate sources were filled above, the listener files, the upload stores and
        // the ACME certificate, and the task reports that count.
        assertEquals( "Certificates backed up: 3", info.getTaskDetails( task.getKey() ) );
        for( Path file : new Path[] { backup.resolve( "certificates.enc" ), backup.resolve( "certificates.key" ) } )
        {
            byte[] content = Files.readAllBytes( file );
            // None of the private keys, including the ACME account key, may appear in raw form in
            // either backup file.
            for( byte[] secret : new byte[][] { files[1], files[3], files[5], userKey } )
            {
                assertFalse( TestCertificates.containsSecret( content, secret ), file.toString() );
            }
        }
        // Backup and restore must not leave this properties file behind in persistence.
        assertFalse( Persistence.getInstance().resolve( "backup.certificates.properties" ).exists() );
        // The first server is stopped before the second starts so both do not run at once.
        Launcher.stop();

        // restore into a new installation without any certificate
        Path fresh = Files.createDirectory( base.resolve( "new" ) );
        spm = TestServer.start( fresh, Map.of(), TestServer.freePort() );
        spm.get( BackupTask.class ).get( 0 ).restore( backup, new BackupRunningStatus(), p -> {}, new Version( "26.10" ) );

        // Restore writes the listener certificate and key as files and points the listener
        // configuration keys at them; the bytes must equal the original DER files.
        assertArrayEquals( files[0], Files.readAllBytes( Path.of( ConfigKey.LISTENER_SSL_CERTIFICATE.getCurrent() ) ) );
        assertArrayEquals( files[1], Files.readAllBytes( Path.of( ConfigKey.LISTENER_SSL_PRIVATEKEY.getCurrent() ) ) );
        // The restored key file lies inside the new installation, not in the old paths recorded in
        // the backup.
        assertTrue( Path.of( ConfigKey.LISTENER_SSL_PRIVATEKEY.getCurrent() ).startsWith( fresh ) );
        assertArrayEquals( files[2], CertificateStore.forCertificate().getContent() );
        assertArrayEquals( files[3], CertificateStore.forPrivateKey().getContent() );
        assertArrayEquals( files[4], read( AcmeClient.getCertificateUrl() ) );
        assertArrayEquals( files[5], read( AcmeClient.getDomainKeyUrl() ) );
        assertArrayEquals( userKey, read( AcmeClient.getUserKeyUrl() ) );
        assertFalse( Persistence.getInstance().resolve( "backup.certificates.properties" ).exists() );
    }

    private static byte[] read( URL url ) throws IOException
    {
        // A missing URL fails here with an assertion rather than with a NullPointerException from
        // openStream.
        assertNotNull( url );
        try( InputStream in = url.openStream() )
        {
            return in.readAllBytes();
        }
    }

    /** A matching pair is stored encrypted and served by the HTTPS connector at once. */
    @Test
    void webApiUploadStoresAndLoadsPair() throws Exception
    {
        writePair();
        int plain = TestServer.freePort();
        int ssl = TestServer.freePort();
        // With plain_and_secure the upload request goes to the plain port while the new
        // certificate is checked on the SSL port.
        startSecure( ssl, "plain_and_secure", plain );

        KeyPair pair = TestCertificates.keyPair( "EC" );
        X509Certificate cert = TestCertificates.selfSigned( pair );
        byte[] certPem = TestCertificates.pem( cert ).getBytes();
        // A null encryptor makes JcaPKCS8Generator write an unencrypted PKCS#8 PEM key, the same
        // text that is posted and then expected back from the store.
        byte[] keyPem = TestCertificates.pem( new JcaPKCS8Generator( pair.getPrivate(), null ) ).getBytes();
        HttpResponse<String> response = TestCertificates.postParts( "http://127.0.0.1:" + plain + "/api/webserver/certificates", keyPem, certPem );

        assertEquals( 200, response.statusCode(), response.body() );
        assertArrayEquals( certPem, CertificateStore.forCertificate().getContent() );
        assertArrayEquals( keyPem, CertificateStore.forPrivateKey().getContent() );
        // The configuration file for the listener key must not contain the key's raw DER bytes.
        assertFalse( TestCertificates.containsSecret( Files.readAllBytes( base.resolve( "persistence/config/listener.ssl.privatekey.file" ) ),
                                                      pair.getPrivate().getEncoded() ) );
        // The upload alone switches the HTTPS connector to the new certificate, without running
        // the reload job.
        assertEquals( cert, TestCertificates.served( ssl ) );
    }

    /** A missing part, a mismatched pair, a CA certificate and a request without parts answer 400 and leave the stored pair alone. */
    @Test
    void webApiUploadErrors() throws Exception
    {
        int port = TestServer.freePort();
        TestServer.start( base, Map.of(), port );
        String url = "http://127.0.0.1:" + port + "/api/webserver/certificates";
        KeyPair pair = TestCertificates.keyPair( "EC" );
        byte[] cert = TestCertificates.selfSigned( pair ).getEncoded();
        byte[] otherKey = TestCertificates.keyPair( "EC" ).getPrivate().getEncoded();

        // Each request below is expected to fail with 400; they run in sequence against one server
        // and none may store anything.
        HttpResponse<String> response = TestCertificates.postParts( url, pair.getPrivate().getEncoded() );
        assertEquals( 400, response.statusCode() );
        assertTrue( response.body().startsWith( "You have to provide both, public certificate and private key" ), response.body() );
        response = TestCertificates.postParts( url, cert, otherKey );
        assertEquals( 400, response.statusCode() );
        assertEquals( WebServerPlugin.MSG.getMsg( "error.validator.privatekey.notMatching" ), response.body() );
        // A GET has no multipart body, so the endpoint cannot find any uploaded files.
        response = TestServer.get( url );
        assertEquals( 400, response.statusCode() );
        assertEquals( "Could not determine uploaded files", response.body() );
        response = TestCertificates.postParts( url, cert );
        assertEquals( 400, response.statusCode() );
        assertTrue( response.body().endsWith( "The private key part is missing" ), response.body() );
        // a CA certificate is refused with its message, with the key in a part of its own or in the same part
        X509Certificate ca = TestCertificates.certificate( "localhost", pair.getPublic(), "localhost", pair.getPrivate(), 86400000L, true );
        String keyPem = TestCertificates.pem( new JcaPKCS8Generator( pair.getPrivate(), null ) );
        // The first case sends certificate and key as two DER parts, the second sends one part
        // with the PEM certificate followed by the PEM key.
        for( byte[][] parts : new byte[][][] { { ca.getEncoded(), pair.getPrivate().getEncoded() }, { ( TestCertificates.pem( ca ) + keyPem ).getBytes() } } )
        {
            response = TestCertificates.postParts( url, parts );
            assertEquals( 400, response.statusCode(), response.body() );
            assertTrue( response.body().contains( WebServerPlugin.MSG.getMsg( "error.validator.certificate.notAWebsiteCertificate" ) ), response.body() );
        }
        // Checked after all failing requests: neither store gained content from any of them.
        assertFalse( CertificateStore.forCertificate().hasContent() || CertificateStore.forPrivateKey().hasContent() );
    }

    /** The diagnostics page calls generateDump and includeDump with its own response. */
    @Test
    void jettyDump() throws Exception
    {
        int port = TestServer.freePort();
        ServerPluginManager spm = TestServer.start( base, Map.of(), port );
        // The test uses the first registered dump widget and serves it through a servlet of its
        // own.
        DumpWidgetExtension widget = spm.get( DumpWidgetExtension.class ).get( 0 );
        spm.register( PluginServlet.class, new PluginServlet()
        {
            @Override
            public String getPathSpec()
            {
                return "/diagnostics";
            }

            @Override
            public void init( ServletConfig config )
            {
            }

            @Override
            public void destroy()
            {
            }

            @Override
            public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
            {
                // generateDump runs before includeDump, so the response receives the dump produced
                // for this request.
                widget.generateDump();
                widget.includeDump( resp );
            }
        } );
        HttpResponse<String> response = TestServer.get( "http://127.0.0.1:" + port + "/diagnostics" );
        assertEquals( 200, response.statusCode() );
        // The dump is sent as an attachment named jettydump.txt.
        assertTrue( response.headers().firstValue( "Content-Disposition" ).orElse( "" ).contains( "filename=\"jettydump.txt\"" ) );
        // The dump must list the server connector together with the port the server was started
        // on.
        assertTrue( response.body().contains( "ServerConnector" ) && response.body().contains( ":" + port ), response.body() );
        // These markers start child entries in Jetty's tree formatted dump, so their presence
        // shows a nested dump rather than a single line.
        assertTrue( response.body().contains( "+= " ) || response.body().contains( "+> " ), response.body() );
    }
}
