/*
 * Runs Let's Encrypt orders and renewals end to end against local ACME test servers, with one
 * server and one ACME account shared by ordered tests in a single class instance. startServers
 * starts the ACME servers with a script, seeds a self-signed pair in acme_certificates, and starts
 * the plugin with certificate type letsencrypt. The tests drive the configuration provider's
 * validate, which issues certificates as a side effect, and the renewal job factory. After each
 * step they compare the stored certificate (stored) with the one presented over TLS (served,
 * awaitServed). Later tests depend on state left by earlier ones, such as the TXT record set for
 * DOMAIN in test 2 and the type restored in test 3.
 */
package com.inet.webserver.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.host.Launcher;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.webserver.SSLSelfSignedCertificateGenerator;
import com.inet.webserver.SslCertificateReader;
import com.inet.webserver.TestServer;
import com.inet.webserver.structure.WebConfigKeys;

/**
 * Let's Encrypt jobs against the local ACME servers (pebble, challtestsrv, nginx; see local-acme.sh), in a JVM started
 * with the hosts file, trust store and DNS flags of the pom. The web server answers http-01 on port 80 and serves
 * HTTPS on a free port with the certificate in acme_certificates.
 */
@TestInstance( TestInstance.Lifecycle.PER_CLASS )
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class LetsEncryptTest
{
    private static final String DOMAIN = "shop.example.test";

    /**
     * Static, so the one directory serves as the persistence base for the whole shared instance.
     */
    @TempDir
    static Path base;

    /**
     * The directory that contains the trust store; the script receives it as its working directory
     * argument.
     */
    private Path acmeDir;

    /**
     * Chosen once; served connects to it in every test.
     */
    private int sslPort;

    /**
     * Kept so that tests can look up the registered job factories.
     */
    private ServerPluginManager spm;

    /**
     * The first registered provider; the tests assume it handles the letsencrypt categories.
     */
    private ConfigStructureProvider provider;

    @BeforeAll
    void startServers() throws Exception
    {
        // The trust store system property must be set by the test JVM's flags; without it, Path.of
        // receives null and throws.
        acmeDir = Path.of( System.getProperty( "javax.net.ssl.trustStore" ) ).toAbsolutePath().getParent();
        script( "start" );

        // a self-signed pair in acme_certificates, so that the secure connector starts and a reload is visible
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        ByteArrayOutputStream crt = new ByteArrayOutputStream();
        // The null arguments leave the optional certificate fields unset; the key and the
        // certificate are written into the two streams.
        new SSLSelfSignedCertificateGenerator().createCertificateAndPrivateKey( key, crt, DOMAIN, null, null, null );
        // The base directory is set before Persistence.init so that storeCertificate writes below
        // the temporary directory.
        BaseLocator.setBaseDirectory( base.toFile() );
        Persistence.init();
        AcmeClient.storeCertificate( crt.toByteArray(), key.toByteArray() );

        sslPort = TestServer.freePort();
        // The plain connector must listen on port 80 for the http-01 check, and the secure
        // connector on the free port uses the certificate from acme_certificates.
        spm = TestServer.start( base, Map.of( "listener.connectionType", "plain_and_secure", "listener.port", "80",
                                              "listener.ssl.port", String.valueOf( sslPort ),
                                              WebConfigKeys.CERTIFICATE_TYPE.getKey(), "letsencrypt" ), new Properties() );
        provider = spm.get( ConfigStructureProvider.class ).get( 0 );
    }

    @AfterAll
    void stopServers() throws Exception
    {
        Launcher.stop();
        script( "stop" );
    }

    private void script( String command ) throws Exception
    {
        // Loads the script from the test resources; if it is missing, getResource returns null and
        // toURI throws.
        Path script = Path.of( LetsEncryptTest.class.getResource( "/acme/local-acme.sh" ).toURI() );
        // inheritIO shows the script's output in the test log, and a non-zero exit code fails
        // setup.
        Process process = new ProcessBuilder( "bash", script.toString(), command, acmeDir.toString() ).inheritIO().start();
        assertEquals( 0, process.waitFor(), "local-acme.sh " + command );
    }

    @Test
    @Order( 1 )
    void letsEncryptByHttp01() throws Exception
    {
        // Still the self-signed seed here, because no order has run yet.
        X509Certificate selfSigned = served();
        // Validating the action category places the order; an empty list means the certificate was
        // issued and stored. acme.reset true makes the run start with acme.reset enabled.
        assertEquals( List.of(), validate( "action.webserver.letsencrypt", "acme.agreement", "true", "acme.domain", DOMAIN,
                                           "acme.reset", "true" ) );
        X509Certificate issued = stored();
        assertNotEquals( selfSigned, issued );
        // The issuer name must come from the local test CA, which shows the certificate really
        // came from the ACME order.
        assertTrue( issued.getIssuerX500Principal().getName().contains( "Pebble" ), issued.getIssuerX500Principal().getName() );
        // Exactly one subject alternative name, of type 2 (dNSName in X.509), holding DOMAIN.
        assertEquals( List.of( List.of( 2, DOMAIN ) ), new ArrayList<>( issued.getSubjectAlternativeNames() ) );
        // One renewal task exists after the order; renewalTasks counts tasks with a job.acme job.
        assertEquals( 1, renewalTasks() );
        // The new certificate is loaded into the running connector asynchronously, so the check
        // polls.
        awaitServed( issued );

        // a host that does not answer the reachability check gets no order
        List<String> refused = validate( "action.webserver.letsencrypt", "acme.agreement", "true", "acme.domain",
                                         DOMAIN + " unknown.example.test" );
        // Exactly one message, naming the host that failed the check, and no new certificate is
        // stored.
        assertEquals( 1, refused.size() );
        assertTrue( refused.get( 0 ).contains( "unknown.example.test" ), refused.get( 0 ) );
        assertEquals( issued, stored() );
    }

    @Test
    @Order( 2 )
    void letsEncryptByDnsPersist01() throws Exception
    {
        // A wildcard name is refused with one message, while the plain domain passes the dns
        // action with no messages.
        assertEquals( 1, validate( "action.webserver.letsencrypt.dns", "acme.agreement", "true", "acme.domain", "*." + DOMAIN ).size() );
        assertEquals( List.of(), validate( "action.webserver.letsencrypt.dns", "acme.agreement", "true", "acme.domain", DOMAIN ) );

        Set<ConfigProperty> properties = new HashSet<>();
        // The verify group lists the TXT records to create, one set of acme.dns-persist.record.N.*
        // properties per record; with one domain, index 0 holds it.
        provider.addPropertiesTo( properties, "action.webserver.letsencrypt.dns.verify", false,
                                  settings( WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), DOMAIN ) );
        Map<String, String> record = properties.stream().filter( p -> p.getKey().startsWith( "acme.dns-persist.record.0." ) )
                                               .collect( Collectors.toMap( ConfigProperty::getKey, ConfigProperty::getValue ) );
        assertEquals( "_validation-persist." + DOMAIN, record.get( "acme.dns-persist.record.0.name" ) );
        assertEquals( "TXT", record.get( "acme.dns-persist.record.0.type" ) );
        String value = record.get( "acme.dns-persist.record.0.value" );
        // The value must name letsencrypt.org and carry an accounturi on the
        // acme-v02.api.letsencrypt.org host followed by a non-blank path.
        assertTrue( value.matches( "letsencrypt\\.org; accounturi=https://acme-v02\\.api\\.letsencrypt\\.org/\\S+" ), value );

        X509Certificate before = stored();
        String verify = "action.webserver.letsencrypt.dns.verify";
        // Verification fails with one message while the DNS server has no record, and the stored
        // certificate is unchanged.
        assertEquals( 1, validate( verify, WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), DOMAIN ).size() ); // no TXT record yet
        assertEquals( before, stored() );

        // Publishes the exact value the page showed; verification then issues a new certificate.
        setTxt( "_validation-persist." + DOMAIN, value );
        assertEquals( List.of(), validate( verify, WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), DOMAIN ) );
        X509Certificate issued = stored();
        assertNotEquals( before, issued );
        assertEquals( List.of( List.of( 2, DOMAIN ) ), new ArrayList<>( issued.getSubjectAlternativeNames() ) );
        assertEquals( 1, renewalTasks() );
        awaitServed( issued );
    }

    @Test
    @Order( 3 )
    void renewalTask() throws Exception
    {
        // Calls the job factory directly as the task planner would, with the domains set in the
        // live configuration.
        JobFactory<?> factory = acmeJobs();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( WebConfigKeys.CERTIFICATE_DOMAINS, DOMAIN );
        // Called first so that later polls return only notifications raised during this test.
        NotificationManager.getInstance().pollNotifications();
        // first run: no certificate and domain key yet
        Persistence.getInstance().resolve( "acme_certificates" ).resolve( "domain.crt" ).deleteValue();
        Persistence.getInstance().resolve( "acme_certificates" ).resolve( "domain.key" ).deleteValue();
        // Requires at least 10 remaining days. The condition makes executeJob return a result only
        // when a certificate was created, and null otherwise.
        JobDefinition job = new JobDefinition( "job.acme" );
        job.setProperty( "time.remaining", "10" );
        ConditionDefinition created = new ConditionDefinition();
        created.setProperty( "certificate.created", "true" );
        job.setCondition( created );

        // A new certificate is stored and served, and the result's certificate.expiry is its end
        // date in the JVM's default date format.
        ResultContainer result = (ResultContainer)factory.executeJob( job, null );
        X509Certificate first = stored();
        assertEquals( first, served() );
        assertEquals( DateFormat.getDateInstance().format( first.getNotAfter() ), result.getVariables().get( "certificate.expiry" ) );
        assertEquals( List.of(), NotificationManager.getInstance().pollNotifications() );

        // more than 10 days left: kept, so the condition "certificate created" is not met
        assertNull( factory.executeJob( job, null ) );
        assertEquals( first, stored() );

        // fewer days left than required: renewed and loaded
        job.setProperty( "time.remaining", "100000" );
        factory.executeJob( job, null );
        X509Certificate renewed = stored();
        assertNotEquals( first, renewed );
        assertEquals( renewed, served() );

        // failure (Let's Encrypt no longer selected): a critical notification
        config.put( WebConfigKeys.CERTIFICATE_TYPE, "fix" );
        try
        {
            assertThrows( TaskExecutionException.class, () -> factory.executeJob( job, null ) );
            List<Notification> notifications = NotificationManager.getInstance().pollNotifications();
            assertEquals( 1, notifications.size() );
            assertTrue( notifications.get( 0 ).isCritical() );
        }
        finally
        {
            config.put( WebConfigKeys.CERTIFICATE_TYPE, "letsencrypt" );
        }
    }

    /** Domain lists as the multi-line dialog field stores them: one name a line, or names with several spaces between. */
    @Test
    @Order( 4 )
    void domainListsSplitOnRunsOfWhitespace() throws Exception
    {
        String www = "www." + DOMAIN;
        Set<List<?>> names = Set.of( List.of( 2, DOMAIN ), List.of( 2, www ) );
        JobFactory<?> factory = acmeJobs();
        // CRLF between names, as the multi-line field stores them; the certificate must cover both
        // names.
        ConfigurationManager.getInstance().getCurrent().put( WebConfigKeys.CERTIFICATE_DOMAINS, DOMAIN + "\r\n" + www );
        JobDefinition job = new JobDefinition( "job.acme" );
        job.setProperty( "time.remaining", "100000" );
        factory.executeJob( job, null );
        // Compared as sets, because the order of alternative names in the certificate is not
        // fixed.
        assertEquals( names, new HashSet<>( stored().getSubjectAlternativeNames() ) );

        // Two spaces between names must split the same way as a line break.
        String domains = DOMAIN + "  " + www;
        Set<ConfigProperty> properties = new HashSet<>();
        provider.addPropertiesTo( properties, "action.webserver.letsencrypt.dns.verify", false,
                                  settings( WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), domains ) );
        // The assertions expect exactly four name and value entries, with the two domains under
        // indices 1 and 2.
        Map<String, String> records = properties.stream().filter( p -> p.getKey().matches( "acme\\.dns-persist\\.record\\.\\d+\\.(name|value)" ) )
                                                .collect( Collectors.toMap( ConfigProperty::getKey, ConfigProperty::getValue ) );
        assertEquals( 4, records.size(), records.toString() );
        assertEquals( Set.of( "_validation-persist." + DOMAIN, "_validation-persist." + www ),
                      Set.of( records.get( "acme.dns-persist.record.1.name" ), records.get( "acme.dns-persist.record.2.name" ) ) );
        // Only the www record is published here; the record for DOMAIN already exists from test 2,
        // so this test depends on test 2 running first.
        setTxt( "_validation-persist." + www, records.get( "acme.dns-persist.record.1.value" ) );
        X509Certificate before = stored();
        assertEquals( List.of(), validate( "action.webserver.letsencrypt.dns.verify", WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), domains ) );
        X509Certificate issued = stored();
        assertNotEquals( before, issued );
        assertEquals( names, new HashSet<>( issued.getSubjectAlternativeNames() ) );
    }

    /** The renewal job's factory, as the task planner finds it. */
    private JobFactory<?> acmeJobs()
    {
        // get throws NoSuchElementException if no factory named job.acme is registered.
        return spm.get( JobFactory.class ).stream().filter( f -> "job.acme".equals( f.getExtensionName() ) ).findFirst().get();
    }

    /** Sets a TXT record in the local DNS server. */
    private static void setTxt( String host, String value ) throws Exception
    {
        // Posts JSON to the DNS test server's management port, sending the host as an absolute
        // name with a trailing dot.
        HttpResponse<String> set = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder( URI.create( "http://127.0.0.1:8055/set-txt" ) ).POST( HttpRequest.BodyPublishers.ofString(
                "{\"host\":\"" + host + ".\",\"value\":\"" + value + "\"}" ) ).build(),
            HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, set.statusCode() );
    }

    /**
     * Takes key/value pairs in turn; an odd count throws on the missing value.
     */
    private ConfigStructureSettings settings( String... values )
    {
        Properties props = new Properties();
        for( int i = 0; i < values.length; i += 2 )
        {
            props.setProperty( values[i], values[i + 1] );
        }
        return new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, props );
    }

    private List<String> validate( String category, String... values )
    {
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        // The second list is not read afterwards; each message becomes "Type: text".
        provider.validate( category, messages, new ArrayList<>(), settings( values ) );
        return messages.stream().map( m -> m.getType() + ": " + m.getMsg() ).collect( Collectors.toList() );
    }

    /**
     * @return the certificate in acme_certificates, checked to match the stored domain key
     */
    private static X509Certificate stored() throws Exception
    {
        // Reads the certificate and domain key from the URLs where AcmeClient stores them.
        SslCertificateReader reader = new SslCertificateReader( AcmeClient.getCertificateUrl(), AcmeClient.getDomainKeyUrl() );
        X509Certificate certificate = (X509Certificate)reader.getCertificates().iterator().next();
        // Equal RSA moduli show that the certificate belongs to the stored key; the casts assume
        // both are RSA keys.
        assertEquals( ( (RSAPublicKey)certificate.getPublicKey() ).getModulus(), ( (RSAPrivateKey)reader.getPrivateKey() ).getModulus() );
        return certificate;
    }

    private X509Certificate served() throws Exception
    {
        SSLContext context = SSLContext.getInstance( "TLS" );
        // Trusts any certificate so that self-signed and test-CA certificates can both be read.
        context.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
        try( SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket( "127.0.0.1", sslPort ) )
        {
            socket.startHandshake();
            // The first peer certificate is the server's own, not an issuer's.
            return (X509Certificate)socket.getSession().getPeerCertificates()[0];
        }
    }

    private void awaitServed( X509Certificate expected ) throws Exception
    {
        // Opens a new TLS connection every 50 ms for up to 10 seconds, until the served
        // certificate equals the expected one.
        for( long end = System.currentTimeMillis() + 10_000; !expected.equals( served() ) && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
        }
        // Repeats the comparison after the loop, so a timeout still fails with both certificates
        // in the message.
        assertEquals( expected, served() );
    }

    private static long renewalTasks()
    {
        TaskPlanner planner = TaskPlanner.getInstance();
        // Counts tasks, not jobs, so a task with two job.acme jobs still counts once.
        return planner.getAllTaskIDs().stream().map( planner::getTaskDefinition )
                      .filter( task -> task.getJobs().stream().anyMatch( job -> "job.acme".equals( job.getExtensionName() ) ) ).count();
    }
}
