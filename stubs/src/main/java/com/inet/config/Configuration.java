// Stand-in for the host server (not the real framework): a configuration stored in a properties file.
package com.inet.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration values by key. A configuration with a file reads it once and writes every change through to it.
 */
public class Configuration
{
    private final Properties values = new Properties();

    @Nullable
    private final File file;

    /**
     * Create a configuration.
     *
     * @param file the properties file that holds the values, null to keep them in memory only
     */
    Configuration( @Nullable File file )
    {
        this.file = file;
        if( file != null && file.isFile() )
        {
            try( InputStream in = Files.newInputStream( file.toPath() ) )
            {
                values.load( in );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( "Could not read the configuration " + file, e );
            }
        }
    }

    /**
     * The configured value of a key.
     *
     * @param key the name of the key
     * @return the value or null if nothing is configured
     */
    @Nullable
    public String get( @Nonnull String key )
    {
        return values.getProperty( key );
    }

    /**
     * The configured value of a key.
     *
     * @param key the name of the key
     * @param defaultValue the value to return if nothing is configured
     * @return the value
     */
    public String get( @Nonnull String key, String defaultValue )
    {
        return values.getProperty( key, defaultValue );
    }

    /**
     * The configured value of a key, or the default value of the key.
     *
     * @param key the key
     * @return the value
     */
    public String get( @Nonnull ConfigKey key )
    {
        return values.getProperty( key.getKey(), key.getDefault() );
    }

    /**
     * Set the value of a key.
     *
     * @param key the key
     * @param value the new value, null to remove the value
     */
    public void put( @Nonnull ConfigKey key, @Nullable String value )
    {
        put( key.getKey(), value );
    }

    /**
     * Set the value of a key and write the configuration to its file.
     *
     * @param key the name of the key
     * @param value the new value, null to remove the value
     */
    public void put( @Nonnull String key, @Nullable String value )
    {
        synchronized( values )
        {
            if( Objects.equals( value, values.getProperty( key ) ) )
            {
                return;
            }
            if( value == null )
            {
                values.remove( key );
            }
            else
            {
                values.setProperty( key, value );
            }
            if( file != null )
            {
                File parent = file.getAbsoluteFile().getParentFile();
                try
                {
                    Files.createDirectories( parent.toPath() );
                    try( OutputStream out = Files.newOutputStream( file.toPath() ) )
                    {
                        values.store( out, null );
                    }
                }
                catch( IOException e )
                {
                    throw new UncheckedIOException( "Could not write the configuration " + file, e );
                }
            }
        }
        if( ConfigurationManager.getInstance().getCurrent() == this )
        {
            ConfigValues.fireChanged( key );
        }
    }
}
