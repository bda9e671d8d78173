/*
 * Drives the web server's configuration page the way the host does. start launches the plugin and
 * picks out the WebServerStructureProvider, and the tests call its structure methods, validate,
 * action and save with settings built on the current configuration. Messages are turned into "Type
 * key: text" strings; validate drops the licence warning, and about narrows messages to given
 * keys. The certificate tests create self-signed pairs through the dialog actions, then check file
 * naming, the trust warning, the reload task's watched files, protected storage of uploads and the
 * certificate presented on the secure port. After each test the request placed in SessionStore is
 * cleared and the launcher stops.
 */
package com.inet.webserver.structure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.model.*;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.host.Launcher;
import com.inet.http.ClientMessageException;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.*;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.webserver.TestServer;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The configuration page (job 9) and its certificate actions (job 10), called the way the host calls the registered
 * {@link ConfigStructureProvider}: structure, validate, action, save.
 */
public class WebServerStructureProviderTest
{
    /**
     * Prefix of the data URLs that the upload action produces; cutting it off leaves the Base64
     * content.
     */
    private static final String DATA = "data:application/ssl-certificate-reader;base64,";

    /**
     * Expected for each self-signed pair, because its chain cannot reach a trusted root.
     */
    private static final String NO_TRUST =
        "Warning listener.ssl.certificate: The certificate is not trusted: its chain does not lead to a trusted root certificate.";

    /**
     * Filled with the key of the changed setting.
     */
    private static final String RESTART = "AskRestart %s: The server must be restarted to apply this change.";

    /** The warning of a validation without other messages: the licence check refuses the server URL. */
    private static final String LICENCE = "cannot be assigned: the server is not licensed.";

    @TempDir
    Path base;

    /**
     * Set by start for the current test.
     */
    private ConfigStructureProvider provider;

    @AfterEach
    void stop()
    {
        // validatePorts installs a proxy request; clearing it keeps it out of later tests.
        SessionStore.setHttpServletRequest( null );
        Launcher.stop();
    }

    private static Properties props( String... pairs )
    {
        // Reads arguments as key, value, key, value; an odd count throws.
        Properties props = new Properties();
        for( int i = 0; i < pairs.length; i += 2 )
        {
            props.setProperty( pairs[i], pairs[i + 1] );
        }
        return props;
    }

    /** Starts the plugin with a serverPort start property or (false) with the ports of the configuration. */
    private void start( boolean serverPort, String... config )
    {
        Map<String, String> map = new HashMap<>();
        props( config ).forEach( ( k, v ) -> map.put( (String)k, (String)v ) );
        // With true, a free port goes in as the serverPort start property; with false, the ports
        // come only from the configuration pairs.
        Properties start = serverPort ? props( "serverPort", String.valueOf( TestServer.freePort() ) ) : new Properties();
        // orElseThrow fails the test if the web server provider is not registered.
        provider = TestServer.start( base, map, start ).get( ConfigStructureProvider.class ).stream()
                             .filter( p -> p instanceof WebServerStructureProvider ).findFirst().orElseThrow();
    }

    private static ConfigStructureSettings settings( String... changed )
    {
        return new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, props( changed ), true );
    }

    /** "Type key: text" of each message but the licence warning. */
    private List<String> validate( String category, String... changed )
    {
        // The second list is not read afterwards.
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        provider.validate( category, messages, new ArrayList<>(), settings( changed ) );
        // Without the filter, a validation with no other message would still contain the licence
        // warning; validateValueRules calls the provider itself to see it.
        return texts( messages ).stream().filter( m -> !m.endsWith( LICENCE ) ).collect( Collectors.toList() );
    }

    private List<String> action( String action, ConfigStructureSettings settings )
    {
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        provider.action( action, messages, settings );
        return texts( messages );
    }

    private static List<String> texts( List<ConfigValidationMsg> messages )
    {
        // Example: "Invalid listener.port: Enter a whole number from 1 to 65535."
        return messages.stream().map( m -> m.getType() + " " + m.getKey() + ": " + m.getMsg() ).collect( Collectors.toList() );
    }

    /** Type and key of the messages about the given keys. */
    private static List<String> about( List<String> messages, String... keys )
    {
        // Keeps "Type key", the text before the first colon, and checks the key after the first
        // space; "Invalid listener.port: ..." becomes "Invalid listener.port" and is kept for
        // listener.port.
        return messages.stream().map( m -> m.substring( 0, m.indexOf( ':' ) ) )
                       .filter( m -> Arrays.asList( keys ).contains( m.substring( m.indexOf( ' ' ) + 1 ) ) ).collect( Collectors.toList() );
    }

    /** The properties of a group: key to value (or JSON); the values of a key shown twice are joined by " | ". */
    private Map<String, String> properties( String group, ConfigStructureSettings settings )
    {
        Set<ConfigProperty> set = new HashSet<>();
        provider.addPropertiesTo( set, group, true, settings );
        Map<String, String> map = new TreeMap<>();
        // A property without a plain value is shown as its JSON. Sorting by value before merging
        // makes joined values ordered: "The certificate ..." comes before "a.example" because
        // upper case sorts first.
        set.stream().map( p -> new String[] { p.getKey(), p.getValue() == null ? new Gson().toJson( p ) : p.getValue() } )
           .sorted( Comparator.comparing( v -> v[1] ) ).forEach( v -> map.merge( v[0], v[1], ( x, y ) -> x + " | " + y ) );
        return map;
    }

    /** The first value of the field in the JSON of each element (as the host sends the structure). */
    private static Set<String> keys( Collection<?> structure, String field )
    {
        // Matches the first "field":"value" pair in the element's Gson JSON.
        Pattern pattern = Pattern.compile( "\"" + field + "\":\"([^\"]+)\"" );
        Set<String> keys = new TreeSet<>();
        for( Object element : structure )
        {
            Matcher m = pattern.matcher( new Gson().toJson( element ) );
            keys.add( m.find() ? m.group( 1 ) : null );
        }
        return keys;
    }

    /** A self-signed pair made by the upload action: { certificate data URL, key data URL }. */
    private String[] generateUpload( String host )
    {
        // The action puts the generated pair into the settings' values as data URLs and must
        // return no messages.
        ConfigStructureSettings s = settings( "hostname", host, "organization", "", "countryCode", "DE" );
        assertEquals( List.of(), action( "action.webserver.uploaded.certificate.ok", s ) );
        return new String[] { s.getValues().getProperty( "listener.ssl.certificate.upload" ),
                              s.getValues().getProperty( "listener.ssl.privatekey.upload" ) };
    }

    private SaveState saveUpload( String[] pair )
    {
        // Saves under the certificate key but passes both upload values, because the pair is
        // stored together.
        return provider.save( "listener.ssl.certificate.upload", pair[0],
                              settings( "listener.ssl.certificate.upload", pair[0], "listener.ssl.privatekey.upload", pair[1] ) );
    }

    @Test
    void pageStructure()
    {
        // The header JSON lists "b" before "a" so that the table view below must sort its rows.
        start( true, "listener.port", "8123", "listener.header.http", "{\"b\":\"2\",\"a\":\"1\"}" );
        ConfigStructureSettings s = settings();
        Set<ConfigCategory> categories = new HashSet<>();
        // A category group other than categorygroup.system gets no category.
        provider.addCategoriesTo( categories, "categorygroup.other", true, s );
        assertTrue( categories.isEmpty() );
        provider.addCategoriesTo( categories, "categorygroup.system", true, s );
        assertEquals( "[{\"position\":200,\"key\":\"category.webserver\",\"label\":\"Web Server\",\"pageKey\":\"system-webserver\"}]",
                      new Gson().toJson( categories ) );
        assertNotNull( provider.getCategoryIcon( "category.webserver" ) );

        Set<ConfigPropertyGroup> groups = new HashSet<>();
        // With the advanced flag, the advanced groups are added to the basic ones.
        provider.addPropertyGroupsTo( groups, "category.webserver", true, s );
        Set<String> certificates = Set.of( "group.webserver.certificates.fix", "group.webserver.certificates.fix.file",
                                           "group.webserver.certificates.letsencrypt", "group.webserver.certificates.letsencrypt.dns" );
        Set<String> basic = new TreeSet<>( certificates );
        basic.addAll( List.of( "action.validate.certificate", "group.webserver.connections" ) );
        Set<String> all = new TreeSet<>( basic );
        all.addAll( List.of( "group.header.http", "group.header.https", "group.webserver.performance", "group.webserver.security" ) );
        assertEquals( all, keys( groups, "key" ) );
        // the basic view has no advanced groups; a Let's Encrypt type shows its groups without asking the ACME server
        Set<ConfigPropertyGroup> basicGroups = new HashSet<>();
        provider.addPropertyGroupsTo( basicGroups, "category.webserver", false,
                                      new ConfigStructureSettings( s.getConfiguration(), Locale.ENGLISH,
                                                                   props( "listener.ssl.certificate.type", "letsencrypt" ), false ) );
        assertEquals( basic, keys( basicGroups, "key" ) );

        List<ConfigConditionAction> conditions = new ArrayList<>();
        // The condition targets are the certificate groups, the header groups and the validate
        // action, plus the listed setting keys.
        provider.addConditionsTo( conditions, "category.webserver", true, s );
        Set<String> targets = new TreeSet<>( all );
        targets.removeAll( List.of( "group.webserver.connections", "group.webserver.performance", "group.webserver.security" ) );
        targets.addAll( List.of( "listener.context", "listener.header.http", "listener.header.https", "listener.port",
                                 "listener.ssl.certificate.type", "listener.ssl.port", "listener.ssl.redirect" ) );
        assertEquals( targets, keys( conditions, "target" ) );

        // An unsaved value in the settings wins over the configuration: the SSL port shows 9555,
        // while the plain port keeps the configured 8123.
        Map<String, String> connections = properties( "group.webserver.connections", settings( "listener.ssl.port", "9555" ) );
        assertEquals( List.of( "8123", "9555" ), List.of( connections.get( "listener.port" ), connections.get( "listener.ssl.port" ) ) );
        assertEquals( "8443", properties( "group.webserver.connections", s ).get( "listener.ssl.port" ) ); // derived from the plain port
        // header fields as table sorted by name
        assertTrue( properties( "group.header.http", s ).get( "listener.header.http" ).contains( "\"rows\":[[\"a\",\"1\"],[\"b\",\"2\"]]" ) );

        // every label of the page is a text of the bundle
        ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.webserver.structure.i18n.ConfigStructure", Locale.ROOT );
        // ResourceBundle.getBundle throws if the bundle is missing, and each group's property keys
        // must have a text in it.
        for( String group : all )
        {
            properties( group, s ).keySet().forEach( k -> assertTrue( bundle.containsKey( k ), group + " " + k ) );
        }
    }

    @Test
    void validateContextPath()
    {
        start( true );
        // An empty value, a missing leading slash and a trailing slash are all invalid; each gives
        // restart, invalid and confirmation messages, and the second message is the invalid text.
        for( String context : new String[] { "", "app", "/app/" } )
        {
            List<String> messages = validate( null, "listener.context", context );
            assertEquals( List.of( "AskRestart listener.context", "Invalid listener.context", "Confirmation listener.context" ),
                          about( messages, "listener.context" ), context );
            assertEquals( "Invalid listener.context: The web context must start with \"/\" and must not end with \"/\".", messages.get( 1 ) );
        }
        // A valid context still asks for a restart and a confirmation; with nothing changed there
        // are no messages.
        assertEquals( List.of( "AskRestart listener.context", "Confirmation listener.context" ),
                      about( validate( "category.webserver", "listener.context", "/app" ), "listener.context" ) );
        assertEquals( List.of(), validate( "category.webserver" ) );
    }

    @Test
    void validatePorts()
    {
        start( true, "listener.port", "8123" );
        // 65536 is one above the highest port, and the change also asks for a restart.
        assertEquals( List.of( "Invalid listener.port: Enter a whole number from 1 to 65535.", String.format( RESTART, "listener.port" ) ),
                      validate( null, "listener.port", "65536" ) );
        // The configured value itself is no change, so there is no restart hint.
        assertEquals( List.of(), validate( null, "listener.port", "8123" ) );
        // an empty port means the default one; the SSL port is checked only for secure connections
        assertEquals( List.of( "AskRestart listener.port" ), about( validate( null, "listener.port", "" ), "listener.port" ) );
        assertEquals( List.of(), about( validate( null, "listener.ssl.port", "0" ), "listener.ssl.port" ) );
        // The same 0 that passes under the default connection type is invalid once the type is
        // secure.
        assertEquals( List.of( "Invalid listener.ssl.port", "AskRestart listener.ssl.port" ),
                      about( validate( null, "listener.connectionType", "secure", "listener.ssl.port", "0" ), "listener.ssl.port" ) );

        // changing the port of the current connection asks for a confirmation first
        SessionStore.setHttpServletRequest( (HttpServletRequest)Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> method.getName().equals( "getLocalPort" ) ? 8123
                            : method.getName().equals( "getLocale" ) ? Locale.ENGLISH : null ) );
        // The proxy reports local port 8124's neighbour 8123, the configured port, as the
        // connection's port, so moving to 8124 changes the port of the current connection. All
        // other request methods return null.
        List<String> messages = validate( null, "listener.port", "8124" );
        assertEquals( List.of( "Confirmation listener.port", "AskRestart listener.port" ), about( messages, "listener.port" ) );
        assertTrue( messages.get( 0 ).contains( "The port of the current connection changes" ), messages.get( 0 ) );
    }

    @Test
    void validateHeaderFields()
    {
        // The configured https header value holds a character the validator refuses, so each
        // validation below also reports the https field.
        start( true, "listener.header.https", "{\"X-A\":\"\u00e4\"}" );
        // Each case pairs an http header table given as JSON rows with a fragment of the expected
        // message.
        String[][] cases = { { "[[\"\",\"v\"]]", "must not be empty" }, { "[[\"a:b\",\"v\"]]", "must not contain a colon" },
                             { "[[\"a\\nb\",\"v\"]]", "must not contain a colon or a line break" },
                             { "[[\" a\",\"v\"]]", "must not start or end with whitespace" },
                             { "[[\"a\",\"v\\r\"]]", "value of a header field must not contain a line break" },
                             { "[[\"X-B\",\"ok\"],[\"X-A\",\"\u20ac\"]]", "Not allowed: \u20ac" } };
        for( String[] c : cases )
        {
            List<String> messages = validate( null, "listener.header.http", c[0] );
            assertEquals( 2, messages.size(), messages.toString() ); // the https fields come from the configuration
            assertTrue( messages.get( 0 ).startsWith( "Invalid listener.header.http: " ) && messages.get( 0 ).contains( c[1] ), messages.get( 0 ) );
            assertTrue( messages.get( 1 ).startsWith( "Invalid listener.header.https: " ) && messages.get( 1 ).endsWith( "\u00e4" ) );
        }
        // With the https table emptied and a valid http row whose value contains a space, nothing
        // is reported.
        assertEquals( List.of(), validate( null, "listener.header.http", "[[\"X-A\",\"a b\"]]", "listener.header.https", "[]" ) );
    }

    @Test
    void validateValueRules()
    {
        start( true );
        // Only http and https URLs are accepted.
        assertEquals( List.of( "Invalid serverURL: 'ftp://host' is not a valid http or https URL." ), validate( null, "serverURL", "ftp://host" ) );
        // without other messages a valid URL is checked against the licence, which refuses it here
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        // Calls the provider directly because validate would drop the licence warning checked
        // here.
        provider.validate( null, messages, new ArrayList<>(), settings( "serverURL", "http://host.example" ) );
        assertEquals( List.of( "Warning serverURL: The URL http://host.example " + LICENCE ), texts( messages ) );
        // Allowed ranges: concurrent requests 5 to 10000, HTTP requests 3 to 1000, and a heap of
        // at least 128 MB, which may carry an "MB" suffix.
        assertEquals( List.of( "Invalid listener.maxConcurrentRequests: Enter a whole number from 5 to 10000." ),
                      validate( null, "listener.maxConcurrentRequests", "4" ) );
        assertEquals( List.of(), validate( null, "listener.maxConcurrentRequests", "10000", "listener.maxHttpRequests", "3" ) );
        assertEquals( List.of( "Invalid listener.maxHttpRequests: Enter a whole number from 3 to 1000." ),
                      validate( null, "listener.maxHttpRequests", "1001" ) );
        assertEquals( List.of( "Invalid vm.maxHeapMemory: Enter a whole number of at least 128 MB.", String.format( RESTART, "vm.maxHeapMemory" ) ),
                      validate( null, "vm.maxHeapMemory", "127" ) );
        assertEquals( List.of( String.format( RESTART, "vm.maxHeapMemory" ) ), validate( null, "vm.maxHeapMemory", "256MB" ) );
        // Country codes must be known ones; a valid code still asks for a restart.
        assertEquals( List.of( "Invalid vm.user.country: Unknown country code: XX", String.format( RESTART, "vm.user.country" ) ),
                      validate( null, "vm.user.country", "XX" ) );
        assertEquals( List.of( String.format( RESTART, "vm.user.country" ) ), validate( null, "vm.user.country", "DE" ) );
    }

    @Test
    void validateRestartHints()
    {
        start( true );
        // Key/value pairs whose keys also serve as the filter for about; the values never match a
        // key.
        String[] restart = { "listener.connectionType", "plain", "listener.bindAddress", "127.0.0.1", "listener.http2.enabled", "false",
                             "vm.user.language", "de", "cookie.sameSite", "Strict" };
        // the connection type "plain" is the default, so it does not ask; another one does
        assertEquals( List.of( "AskRestart listener.bindAddress", "AskRestart listener.http2.enabled", "AskRestart vm.user.language",
                               "AskRestart cookie.sameSite" ), about( validate( null, restart ), restart ) );
        assertEquals( List.of( "AskRestart listener.connectionType" ),
                      about( validate( null, "listener.connectionType", "secure" ), "listener.connectionType" ) );
    }

    @Test
    void validateCertificatePair()
    {
        // With a secure connection, certificate and key are required.
        start( true, "listener.connectionType", "secure" );
        assertEquals( List.of( "Invalid listener.ssl.certificate: Enter a value.", "Invalid listener.ssl.privatekey: Enter a value." ),
                      validate( "category.webserver", "listener.ssl.certificate.type", "fix" ) );
        // The same missing path for both fields gives one message each.
        String missing = base.resolve( "missing.crt" ).toString();
        assertEquals( List.of( "Invalid listener.ssl.certificate: The file '" + missing + "' does not exist.",
                               "Invalid listener.ssl.privatekey: The file '" + missing + "' does not exist." ),
                      validate( null, "listener.ssl.certificate.type", "fix", "listener.ssl.certificate", missing, "listener.ssl.privatekey", missing ) );
        // a key that does not match is a warning on the key
        String[] a = generateUpload( "a.example" ), b = generateUpload( "b.example" );
        assertEquals( List.of( "Warning listener.ssl.privatekey: The private key does not match the certificate." ),
                      validate( null, "listener.ssl.certificate.type", "fix.upload", "listener.ssl.certificate.upload", a[0],
                                "listener.ssl.privatekey.upload", b[1] ) );
        // nothing uploaded or stored, not a certificate, no Let's Encrypt certificate yet
        List<String> messages = validate( null, "listener.ssl.certificate.type", "fix.upload" );
        assertTrue( messages.size() == 2 && messages.get( 0 ).contains( ": The certificate is not valid." )
                    && messages.get( 1 ).contains( ": The private key is not valid:" ), messages.toString() );
        // A data URL whose content is not a certificate is reported only on the certificate field;
        // the key from b is accepted.
        assertEquals( List.of( "Invalid listener.ssl.certificate.upload" ),
                      about( validate( null, "listener.ssl.certificate.type", "fix.upload", "listener.ssl.certificate.upload", DATA + "AAAA",
                                       "listener.ssl.privatekey.upload", b[1] ), "listener.ssl.certificate.upload", "listener.ssl.privatekey.upload" ) );
        // letsencrypt.dns with nothing in the ACME store gives one message for the certificate and
        // one for the key, both on listener.ssl.domains.
        assertEquals( List.of( "Invalid listener.ssl.domains: No Let's Encrypt certificate has been created yet.",
                               "Invalid listener.ssl.domains: No Let's Encrypt private key has been created yet." ),
                      validate( null, "listener.ssl.certificate.type", "letsencrypt.dns" ) );
    }

    @Test
    void selfSignedCertificateAndCheck() throws Exception
    {
        start( true );
        // Index 9, the targetFolder value, is replaced later for the failing case.
        String[] dialog = { "hostname", "host.example", "organization", "i net", "location", "", "countryCode", "DE", "targetFolder",
                            base.resolve( "ssl" ).toString() };
        assertEquals( List.of(), validate( "action.webserver.certificate", dialog ) ); // creates the folder
        ConfigStructureSettings s = settings( dialog );
        // The files are named after the dialog fields, with spaces turned into underscores and the
        // empty location left out: host.example, "i net" and DE give host.example_i_net_DE.crt.
        assertEquals( List.of(), action( "action.webserver.certificate.ok", s ) );
        String crt = base.resolve( "ssl/host.example_i_net_DE.crt" ).toString(), key = base.resolve( "ssl/host.example_i_net_DE.key" ).toString();
        assertEquals( List.of( crt, key ), List.of( s.getValues().getProperty( "listener.ssl.certificate" ),
                                                    s.getValues().getProperty( "listener.ssl.privatekey" ) ) );
        assertEquals( "host.example", properties( "group.webserver.certificates.fix.file", s ).get( "listener.ssl.domains.status" ) );

        // the check accepts the pair, only the self-signed certificate is not trusted
        String[] fix = { "listener.ssl.certificate.type", "fix", "listener.ssl.certificate", crt, "listener.ssl.privatekey", key };
        assertEquals( List.of( NO_TRUST ), action( "action.validate.certificate", settings( fix ) ) );

        // trusted it is valid
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        store.load( null, null );
        try( InputStream in = Files.newInputStream( Path.of( crt ) ); OutputStream out = Files.newOutputStream( base.resolve( "trust.p12" ) ) )
        {
            store.setCertificateEntry( "host", CertificateFactory.getInstance( "X.509" ).generateCertificate( in ) );
            store.store( out, "changeit".toCharArray() );
        }
        // The check picks up these JVM trust store properties; finally clears them so later tests
        // use the default trust.
        System.setProperty( "javax.net.ssl.trustStore", base.resolve( "trust.p12" ).toString() );
        System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
        try
        {
            assertEquals( List.of( "Valid action.validate.certificate: The certificate and the private key are valid." ),
                          action( "action.validate.certificate", settings( fix ) ) );
        }
        finally
        {
            System.clearProperty( "javax.net.ssl.trustStore" );
            System.clearProperty( "javax.net.ssl.trustStorePassword" );
        }

        // a target folder that cannot be created
        Files.createFile( base.resolve( "file" ) );
        dialog[9] = base.resolve( "file/ssl" ).toString();
        assertEquals( List.of( "Invalid targetFolder: The folder '" + dialog[9] + "' does not exist." ),
                      validate( "action.webserver.certificate", dialog ) );
        assertThrows( ClientMessageException.class, () -> action( "action.webserver.certificate.ok", settings( dialog ) ) );
    }

    @Test
    void saveHandlers()
    {
        start( true );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        ConfigStructureSettings s = settings();
        // The incomplete row ["odd"] is dropped and an empty value is kept; the table is stored as
        // a JSON object from name to value.
        assertEquals( SaveState.SAVE, provider.save( "listener.header.https", "[[\"X-A\",\"1\"],[\"odd\"],[\"X-B\",\"\"]]", s ) );
        assertEquals( Map.of( "X-A", "1", "X-B", "" ), new Gson().fromJson( config.get( "listener.header.https" ), Map.class ) );
        assertTrue( properties( "group.header.https", s ).get( "listener.header.https" ).contains( "\"rows\":[[\"X-A\",\"1\"],[\"X-B\",\"\"]]" ) );
        provider.save( "serverURL", "https://x.example/", s );
        assertEquals( "https://x.example/", config.get( "serverURL" ) );
        // Saving the default value removes the key, so get returns null.
        provider.save( "serverURL", ConfigKey.SERVER_URL.getDefault(), s );
        assertNull( config.get( "serverURL" ) );
        // The redirect setting returns RELOAD instead of SAVE.
        assertEquals( SaveState.RELOAD, provider.save( "listener.ssl.redirect", "true", s ) );
        assertEquals( "true", config.get( "listener.ssl.redirect" ) );

        // certificate files: an SSL reload task watches both files
        TaskPlanner.getInstance().getAllTaskIDs().forEach( TaskPlannerForUsers.getInstance()::removeTask ); // tasks of other tests
        // The paths need not exist; the reload task watches them by name.
        String crt = base.resolve( "a.crt" ).toString(), key = base.resolve( "a.key" ).toString();
        // The task watches the certificate file first, then the key file, as the settings give
        // them.
        provider.save( "listener.ssl.certificate", crt, settings( "listener.ssl.certificate", crt, "listener.ssl.privatekey", key ) );
        assertEquals( crt, config.get( "listener.ssl.certificate" ) );
        assertEquals( List.of( crt, key ), watchedFiles() );
        // Swapping the two paths in the settings swaps the watched order to key, certificate.
        provider.save( "listener.ssl.privatekey", crt, settings( "listener.ssl.certificate", key, "listener.ssl.privatekey", crt ) );
        assertEquals( List.of( key, crt ), watchedFiles() );
        // When both paths are empty the reload task is removed, so watchedFiles returns null.
        provider.save( "listener.ssl.privatekey", "", settings( "listener.ssl.certificate", "", "listener.ssl.privatekey", "" ) );
        assertNull( watchedFiles() );
    }

    /** The files watched by the SSL reload task, null if there is no such task. */
    private static List<String> watchedFiles()
    {
        // Returns the files of the first task that has a job.SSLReload job, one per trigger.
        TaskPlanner planner = TaskPlanner.getInstance();
        for( GUID id : planner.getAllTaskIDs() )
        {
            TaskDefinition task = planner.getTaskDefinition( id );
            if( task.getJobs().stream().anyMatch( j -> j.getExtensionName().equals( "job.SSLReload" ) ) )
            {
                return task.getTriggers().stream().map( t -> t.getProperty( "file" ) ).collect( Collectors.toList() );
            }
        }
        return null;
    }

    @Test
    void uploadIsStoredShownCheckedAndReloaded() throws Exception
    {
        // start(false) takes both ports from the configuration, so the secure port is known and
        // free.
        int sslPort = TestServer.freePort();
        start( false, "listener.connectionType", "plain_and_secure", "listener.ssl.port", String.valueOf( sslPort ),
               "listener.port", String.valueOf( TestServer.freePort() ), "listener.ssl.certificate.type", "fix.upload" );
        String[] a = generateUpload( "a.example" );
        assertEquals( SaveState.SAVE, saveUpload( a ) );
        // The saved certificate bytes, decoded from the data URL, must equal what CertificateStore
        // holds.
        byte[] certificate = Base64.getDecoder().decode( a[0].substring( DATA.length() ) );
        assertArrayEquals( certificate, CertificateStore.forCertificate().getContent() );
        // Read as ISO-8859-1 so that each byte maps to one character; the first 40 certificate
        // bytes must not appear in the persisted file.
        String stored = new String( Files.readAllBytes( base.resolve( "persistence/config/listener.ssl.certificate.file" ) ), StandardCharsets.ISO_8859_1 );
        assertFalse( stored.contains( new String( certificate, 0, 40, StandardCharsets.ISO_8859_1 ) ), "stored in clear" );

        // the page shows the stored pair and its names, and the check accepts it
        ConfigStructureSettings s = settings();
        // The stored pair passes the check with only the trust warning, and the page validates
        // without messages.
        assertEquals( List.of( NO_TRUST ), action( "action.validate.certificate", s ) );
        assertEquals( List.of(), validate( "category.webserver" ) );
        Map<String, String> page = properties( "group.webserver.certificates.fix", s );
        assertEquals( List.of( a[0], a[1], "The certificate and the private key have been uploaded. | a.example" ),
                      List.of( page.get( "listener.ssl.certificate.upload" ), page.get( "listener.ssl.privatekey.upload" ),
                               page.get( "listener.ssl.domains.status" ) ) );

        // the restarted server uses the stored pair; a new upload is reloaded into the running server
        Field reload = Class.forName( WebServerStructureProvider.class.getName() + "$CertificateReloadTask" ).getDeclaredField( "scheduled" );
        reload.setAccessible( true );
        for( long end = System.currentTimeMillis() + 10000; reload.get( null ) != null && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 ); // the reload that the save scheduled would meet the restart's start of the secure connector
        }
        // After the restart the secure connector must present the stored pair for a.example.
        Launcher.restart();
        assertEquals( "a.example", servedName( sslPort ) );
        // A new upload while the server runs is loaded by the reload task, so the check polls for
        // up to 10 seconds.
        saveUpload( generateUpload( "b.example" ) );
        for( long end = System.currentTimeMillis() + 10000; !servedName( sslPort ).equals( "b.example" ) && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
        }
        assertEquals( "b.example", servedName( sslPort ) );
    }

    /** The common name of the certificate the server presents. */
    private static String servedName( int port ) throws Exception
    {
        SSLContext context = SSLContext.getInstance( "TLS" );
        context.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
        // getSession starts the handshake, so no explicit startHandshake call is needed.
        try( SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket( "localhost", port ) )
        {
            X509Certificate certificate = (X509Certificate)socket.getSession().getPeerCertificates()[0];
            // Keeps the CN value of the subject: a name such as "CN=a.example,O=x" gives
            // "a.example".
            return certificate.getSubjectX500Principal().getName().replaceAll( ".*CN=([^,]+).*", "$1" );
        }
    }
}
