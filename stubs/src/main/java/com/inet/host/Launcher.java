// Stand-in for the host server (not the real framework): starts the web server plugin in a plain JVM.
package com.inet.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.webapi.api.WebAPIServlet;

/**
 * Starts the host with the web server plugin: {@code java com.inet.host.Launcher <base directory>}. The start
 * properties (e.g. {@code serverPort}) are read from {@code <base directory>/start.properties} if present; the
 * start property {@code recoveryMode=true} starts the host in recovery mode.
 * The configuration is {@code <base directory>/configuration.properties}, the persistence is
 * {@code <base directory>/persistence}. Log output goes to standard output.
 */
public class Launcher
{
    private static final String PLUGIN_CLASS = "com.inet.webserver.WebServerPlugin";

    private static final Logger LOG = LogManager.getLogger( "Launcher" );

    private static ServerPlugin plugin;

    /**
     * Starts the host: sets the base directory and the recovery mode, loads configuration and persistence, grants
     * the local administrator all permissions, creates the plugin manager with the optional plugins marked as
     * loaded, registers the web API servlet and then registers and initializes the web server plugin.
     *
     * @param baseDir the base directory
     * @param startProperties the start properties
     * @return the plugin manager
     */
    @Nonnull
    public static synchronized ServerPluginManager start( @Nonnull File baseDir, @Nonnull Properties startProperties )
    {
        BaseLocator.setBaseDirectory( baseDir );
        ConfigurationManager.setRecoveryMode( Boolean.parseBoolean( startProperties.getProperty( "recoveryMode" ) ) );
        ConfigurationManager.init();
        Persistence.init();
        SystemPermissionChecker.setGranted( Set.of( Permission.CONFIGURATION,
                                                    Permission.valueOfExistingOrCreate( "taskplanner" ) ) );

        ServerPluginManager spm = new ServerPluginManager( startProperties );
        for( String id : new String[] { "taskplanner", "diagnostics", "maintenance", "webapi.core" } )
        {
            spm.setPluginLoaded( id );
        }
        spm.register( PluginServlet.class, new WebAPIServlet() );

        try
        {
            // by name, because the plugin is built against this stand-in and not the other way round
            plugin = (ServerPlugin)Class.forName( PLUGIN_CLASS ).getConstructor().newInstance();
        }
        catch( ReflectiveOperationException e )
        {
            throw new IllegalStateException( "Cannot create " + PLUGIN_CLASS, e );
        }
        plugin.registerHelp( ( provider, pluginIds ) -> LOG.info( "Help " + provider + " for " + Arrays.toString( pluginIds ) ) );
        plugin.registerExtension( spm );
        plugin.init( spm );
        vetoFinished( spm );
        LOG.status( "Started in " + BaseLocator.getBaseDirectory().getPath() );
        return spm;
    }

    private static void vetoFinished( @Nonnull ServerPluginManager spm )
    {
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) )
        {
            listener.vetoFinished( null );
        }
    }

    /**
     * Restarts the plugin started by {@link #start} as the administrator's restart does: reset, then restart.
     */
    public static synchronized void restart()
    {
        plugin.reset();
        plugin.restart();
        vetoFinished( ServerPluginManager.getInstance() );
    }

    /**
     * Stops the plugin started by {@link #start}.
     */
    public static synchronized void stop()
    {
        if( plugin != null )
        {
            plugin.reset();
            plugin = null;
        }
    }

    /**
     * Starts the host and keeps it running until the JVM ends.
     *
     * @param args args[0] is the base directory
     * @throws IOException if the start properties cannot be read
     */
    public static void main( String[] args ) throws IOException
    {
        if( args.length < 1 )
        {
            System.err.println( "Usage: java " + Launcher.class.getName() + " <base directory>" );
            System.exit( 2 );
        }
        File baseDir = new File( args[0] );
        Properties startProperties = new Properties();
        File propsFile = new File( baseDir, "start.properties" );
        if( propsFile.isFile() )
        {
            try( InputStream in = Files.newInputStream( propsFile.toPath() ) )
            {
                startProperties.load( in );
            }
        }
        Runtime.getRuntime().addShutdownHook( new Thread( Launcher::stop, "Launcher-stop" ) );
        try
        {
            start( baseDir, startProperties );
        }
        catch( Throwable th )
        {
            LOG.fatal( th );
            System.exit( 1 );
        }
    }
}
