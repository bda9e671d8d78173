// Stand-in for the host server (not the real framework): a named configuration key with default and type.
package com.inet.config;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key of the configuration together with its default value and the type of its values.
 */
public class ConfigKey
{
    /** How the server listens: "plain", "secure" or "plain_and_secure". */
    public static final ConfigKey LISTENER_CONNECTION_TYPE = new ConfigKey( "listener.connectionType", "plain", String.class );

    /** The addresses to bind to, separated by "," or ";"; empty for all interfaces. */
    public static final ConfigKey LISTENER_BIND_ADDRESS = new ConfigKey( "listener.bindAddress", "", String.class );

    /** The plain HTTP port; empty for the default port of the application. */
    public static final ConfigKey LISTENER_PORT = new ConfigKey( "listener.port", "", Integer.class );

    /** The HTTPS port; empty for a default derived from the plain port. */
    public static final ConfigKey LISTENER_SSL_PORT = new ConfigKey( "listener.ssl.port", "", Integer.class );

    /** The file of the SSL certificate. */
    public static final ConfigKey LISTENER_SSL_CERTIFICATE = new ConfigKey( "listener.ssl.certificate", "", String.class );

    /** The file of the SSL private key. */
    public static final ConfigKey LISTENER_SSL_PRIVATEKEY = new ConfigKey( "listener.ssl.privatekey", "", String.class );

    /** Whether plain requests are redirected to HTTPS. */
    public static final ConfigKey LISTENER_SSL_REDIRECT = new ConfigKey( "listener.ssl.redirect", "false", Boolean.class );

    /** The URL under which the server is reached from outside; the default is the detected URL. */
    public static final ConfigKey SERVER_URL = new ConfigKey( "serverURL", "", String.class );

    /** Additional header fields of HTTP responses, a JSON object of name and value. */
    public static final ConfigKey HTTP_HEADER_FIELDS = new ConfigKey( "listener.header.http", "{}", String.class );

    /** Additional header fields of HTTPS responses, a JSON object of name and value. */
    public static final ConfigKey HTTPS_HEADER_FIELDS = new ConfigKey( "listener.header.https", "{}", String.class );

    /** The SameSite attribute of cookies: "None", "Lax" or "Strict". */
    public static final ConfigKey COOKIE_SAME_SITE = new ConfigKey( "cookie.sameSite", "Lax", String.class );

    /** Whether pages may be embedded in frames: "None", "SameOrigin" or "Deny". */
    public static final ConfigKey ALLOW_FRAME_EMBEDDING = new ConfigKey( "listener.frameembedding", "SameOrigin", String.class );

    /** The content of crossdomain.xml. */
    public static final ConfigKey CROSSDOMAIN_XML = new ConfigKey( "crossdomain.xml", "", String.class );

    /** The content of robots.txt. */
    public static final ConfigKey ROBOTS_TXT = new ConfigKey( "robots.txt", "", String.class );

    /** The content of security.txt. */
    public static final ConfigKey SECURITY_TXT = new ConfigKey( "security.txt", "", String.class );

    /** The number of connections waiting to be accepted. */
    public static final ConfigKey MAX_CONCURRENT_REQUESTS = new ConfigKey( "listener.maxConcurrentRequests", "200", Integer.class );

    /** The number of requests that are handled at the same time. */
    public static final ConfigKey MAX_HTTP_REQUESTS = new ConfigKey( "listener.maxHttpRequests", "100", Integer.class );

    private final String key;

    private volatile String defaultValue;

    private final Class<?> type;

    /**
     * Create a key.
     *
     * @param key the name of the key in the configuration
     * @param defaultValue the value if nothing is configured
     * @param type the type of the values (String, Integer, Long or Boolean)
     */
    public ConfigKey( @Nonnull String key, @Nullable String defaultValue, @Nonnull Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * The name of the key in the configuration.
     *
     * @return the name
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * The value if nothing is configured.
     *
     * @return the default value
     */
    @Nullable
    public String getDefault()
    {
        return defaultValue;
    }

    /**
     * Replace the default value, e.g. with a value detected at runtime.
     *
     * @param defaultValue the new default value
     */
    public void setDefault( @Nullable String defaultValue )
    {
        String old = this.defaultValue;
        this.defaultValue = defaultValue;
        if( !Objects.equals( old, defaultValue ) )
        {
            ConfigValues.fireChanged( key );
        }
    }

    /**
     * The type of the values.
     *
     * @return the type
     */
    @Nonnull
    public Class<?> getType()
    {
        return type;
    }

    /**
     * The value in the current configuration, or the default value if nothing is configured.
     *
     * @return the value
     */
    @Nullable
    public String getCurrent()
    {
        return ConfigurationManager.getInstance().getCurrent().get( this );
    }
}
