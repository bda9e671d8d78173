// Stand-in for the host server (not the real framework): access to the current configuration.
package com.inet.config;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.BaseLocator;

/**
 * Manages the configuration of the server. The configuration is the file {@code configuration.properties} in the
 * base directory; it is also the configuration that the recovery mode works on.
 */
public class ConfigurationManager
{
    private static final String DEFAULT_NAME = "Default";

    private static ConfigurationManager instance;

    private static volatile boolean recoveryMode;

    private static volatile boolean helpCenterMode;

    private final Configuration current;

    private ConfigurationManager( @Nonnull Configuration current )
    {
        this.current = current;
    }

    /**
     * (Re)create the manager from the base directory ({@link BaseLocator}). Without a base directory the
     * configuration lives in memory only.
     */
    public static void init()
    {
        File file;
        try
        {
            file = new File( BaseLocator.getBaseDirectory().getPath(), "configuration.properties" );
        }
        catch( IllegalStateException e )
        {
            file = null;
        }
        synchronized( ConfigurationManager.class )
        {
            instance = new ConfigurationManager( new Configuration( file ) );
        }
        ConfigValues.fireAllChanged();
    }

    /**
     * The manager; created from the base directory on first use if {@link #init()} was not called.
     *
     * @return the manager
     */
    @Nonnull
    public static ConfigurationManager getInstance()
    {
        synchronized( ConfigurationManager.class )
        {
            if( instance != null )
            {
                return instance;
            }
        }
        init();
        synchronized( ConfigurationManager.class )
        {
            return instance;
        }
    }

    /**
     * The configuration the server runs with.
     *
     * @return the configuration
     */
    @Nonnull
    public Configuration getCurrent()
    {
        return current;
    }

    /**
     * A configuration by name.
     *
     * @param name the name, see {@link #getRecoveryConfiguration()}
     * @return the configuration or null if there is none of this name
     */
    @Nullable
    public Configuration get( @Nullable String name )
    {
        return DEFAULT_NAME.equals( name ) ? current : null;
    }

    /**
     * The name of the configuration that the recovery mode works on.
     *
     * @return the name
     */
    @Nonnull
    public static String getRecoveryConfiguration()
    {
        return DEFAULT_NAME;
    }

    /**
     * Whether the server runs in recovery mode.
     *
     * @return true in recovery mode
     */
    public static boolean isRecoveryMode()
    {
        return recoveryMode;
    }

    /**
     * Stand-in setter for the launcher and tests.
     *
     * @param recovery true for recovery mode
     */
    public static void setRecoveryMode( boolean recovery )
    {
        recoveryMode = recovery;
    }

    /**
     * Whether the server runs as help center only.
     *
     * @return true in help center mode
     */
    public static boolean isHelpCenterMode()
    {
        return helpCenterMode;
    }

    /**
     * The IP addresses of all network interfaces that are up.
     *
     * @return the addresses
     */
    @Nonnull
    public InetAddress[] getAvailableIPAddresses()
    {
        List<InetAddress> addresses = new ArrayList<>();
        try
        {
            for( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
            {
                if( ni.isUp() )
                {
                    addresses.addAll( Collections.list( ni.getInetAddresses() ) );
                }
            }
        }
        catch( SocketException e )
        {
            // no interfaces can be listed
        }
        return addresses.toArray( new InetAddress[0] );
    }
}
