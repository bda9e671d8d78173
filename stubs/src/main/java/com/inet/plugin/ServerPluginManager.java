// Stand-in for the host server (not the real framework): registry of the loaded plugins and their extensions.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Knows the loaded plugins, the start properties and the extensions the plugins registered.
 */
public class ServerPluginManager
{
    private static volatile ServerPluginManager instance;

    private final Properties startProperties;

    private final Set<String> loadedPlugins = Collections.synchronizedSet( new HashSet<>() );

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    /**
     * Creates the plugin manager and makes it the current one ({@link #getInstance()}).
     *
     * @param startProperties the properties the server was started with
     */
    public ServerPluginManager( @Nonnull Properties startProperties )
    {
        this.startProperties = startProperties;
        instance = this;
    }

    /**
     * The current plugin manager.
     *
     * @return the manager
     * @throws IllegalStateException if none was created
     */
    @Nonnull
    public static ServerPluginManager getInstance()
    {
        ServerPluginManager spm = instance;
        if( spm == null )
        {
            throw new IllegalStateException( "No ServerPluginManager was created" );
        }
        return spm;
    }

    /**
     * The properties the server was started with; changes are seen by all callers.
     *
     * @return the start properties
     */
    @Nonnull
    public Properties getStartProperties()
    {
        return startProperties;
    }

    /**
     * Marks a plugin as loaded.
     *
     * @param id the plugin id
     */
    public void setPluginLoaded( @Nonnull String id )
    {
        loadedPlugins.add( id );
    }

    /**
     * Whether a plugin is loaded.
     *
     * @param id the plugin id
     * @return true if loaded
     */
    public boolean isPluginLoaded( @Nonnull String id )
    {
        return loadedPlugins.contains( id );
    }

    /**
     * Runs the code only if the plugin is loaded; used for code that needs classes of that plugin.
     *
     * @param id the plugin id
     * @param executable the code
     */
    public void runIfPluginLoaded( @Nonnull String id, @Nonnull Executable executable )
    {
        if( isPluginLoaded( id ) )
        {
            executable.execute();
        }
    }

    /**
     * Registers an extension.
     *
     * @param type the extension type
     * @param extension the extension
     * @param <T> the extension type
     */
    public synchronized <T> void register( @Nonnull Class<T> type, @Nonnull T extension )
    {
        extensions.computeIfAbsent( type, t -> new ArrayList<>() ).add( type.cast( extension ) );
    }

    /**
     * All extensions of a type in the order of registration.
     *
     * @param type the extension type
     * @param <T> the extension type
     * @return a copy of the list, empty if there are none
     */
    @Nonnull
    public synchronized <T> List<T> get( @Nonnull Class<T> type )
    {
        List<T> list = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, Collections.emptyList() ) )
        {
            list.add( type.cast( extension ) );
        }
        return list;
    }

    /**
     * The first extension of a type.
     *
     * @param type the extension type
     * @param <T> the extension type
     * @return the extension or null if there is none
     */
    @Nullable
    public <T> T getOptionalInstance( @Nonnull Class<T> type )
    {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }
}
