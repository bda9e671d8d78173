// Stand-in for the host server (not the real framework): common checks of the values of a configuration page.
package com.inet.config.structure.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Checks values of a page and adds a {@link ConfigValidationMsg} for each problem found. The checks that return
 * a boolean return false if they added a message.
 */
public class ConfigValidator
{
    private static final I18nMessages MSG =
        new I18nMessages( "com.inet.config.structure.provider.i18n.ConfigValidator", ConfigValidator.class );

    private final List<ConfigValidationMsg> messages;

    private final ConfigStructureSettings settings;

    /**
     * Create a validator.
     *
     * @param messages the messages to add to
     * @param settings the settings with the values to check
     */
    public ConfigValidator( @Nonnull List<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Ask for a restart if the value of the key was changed from its value in the configuration.
     *
     * @param key the key
     */
    public void checkNeedRestart( @Nonnull ConfigKey key )
    {
        String changed = settings.getChangedValue( key.getKey() );
        if( changed != null )
        {
            checkNeedRestart( key, changed, settings.getConfiguration().get( key ) );
        }
    }

    /**
     * Ask for a restart if the new value differs from the old one.
     *
     * @param key the key
     * @param newValue the new value
     * @param oldValue the value the server runs with
     */
    public void checkNeedRestart( @Nonnull ConfigKey key, @Nullable String newValue, @Nullable String oldValue )
    {
        if( !Objects.equals( newValue, oldValue ) )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.AskRestart, MSG.getMsg( "error.validator.restart" ), key ) );
        }
    }

    /**
     * Check that the value is empty or an absolute http or https URL with a host.
     *
     * @param key the key
     * @return true if valid
     */
    public boolean validateHttpURL( @Nonnull ConfigKey key )
    {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() )
        {
            return true;
        }
        try
        {
            URL url = new URL( value.trim() );
            String protocol = url.getProtocol();
            if( ( "http".equals( protocol ) || "https".equals( protocol ) ) && !url.getHost().isEmpty() )
            {
                return true;
            }
        }
        catch( MalformedURLException e )
        {
            // invalid
        }
        return invalid( key.getKey(), MSG.getMsg( "error.validator.url", value ) );
    }

    /**
     * Check that the value is a whole number in the range.
     *
     * @param key the key
     * @param min the smallest allowed number
     * @param max the largest allowed number
     * @return true if valid
     */
    public boolean validateNumberRange( @Nonnull ConfigKey key, long min, long max )
    {
        return validateNumberRange( key.getKey(), settings.getValue( key ), min, max );
    }

    /**
     * Check that the value is a whole number in the range.
     *
     * @param key the name of the key the message is for
     * @param value the value
     * @param min the smallest allowed number
     * @param max the largest allowed number
     * @return true if valid
     */
    public boolean validateNumberRange( @Nonnull String key, @Nullable String value, long min, long max )
    {
        return checkRange( key, value, min, max, null );
    }

    /**
     * Check that the value, given in the unit (the unit may follow the number), is a whole number in the range.
     *
     * @param key the key
     * @param min the smallest allowed number
     * @param max the largest allowed number
     * @param unit the unit of the value and the range, e.g. "MB"
     * @return true if valid
     */
    public boolean validateUnitNumberRangeWholeNumbers( @Nonnull ConfigKey key, long min, long max, @Nonnull String unit )
    {
        String value = settings.getValue( key );
        if( value != null )
        {
            value = value.trim();
            if( value.regionMatches( true, value.length() - unit.length(), unit, 0, unit.length() ) )
            {
                value = value.substring( 0, value.length() - unit.length() );
            }
        }
        return checkRange( key.getKey(), value, min, max, unit );
    }

    private boolean checkRange( String key, @Nullable String value, long min, long max, @Nullable String unit )
    {
        try
        {
            long number = Long.parseLong( Objects.requireNonNullElse( value, "" ).trim() );
            if( number >= min && number <= max )
            {
                return true;
            }
        }
        catch( NumberFormatException e )
        {
            // invalid
        }
        String u = unit == null ? "" : " " + unit;
        String msg = max == Long.MAX_VALUE ? MSG.getMsg( "error.validator.min", String.valueOf( min ) + u )
                        : MSG.getMsg( "error.validator.range", String.valueOf( min ) + u, String.valueOf( max ) + u );
        return invalid( key, msg );
    }

    /**
     * Check that the value is not empty.
     *
     * @param key the key
     * @return true if not empty
     */
    public boolean checkNotEmpty( @Nonnull ConfigKey key )
    {
        String value = settings.getValue( key );
        if( value != null && !value.trim().isEmpty() )
        {
            return true;
        }
        return invalid( key.getKey(), MSG.getMsg( "error.validator.empty" ) );
    }

    /**
     * Check that the value is the path of an existing file.
     *
     * @param key the key
     * @return true if the file exists
     */
    public boolean checkFileExists( @Nonnull ConfigKey key )
    {
        String value = settings.getValue( key );
        if( value != null && new File( value ).isFile() )
        {
            return true;
        }
        return invalid( key.getKey(), MSG.getMsg( "error.validator.file", value ) );
    }

    /**
     * Check that the path is an existing directory.
     *
     * @param key the name of the key the message is for
     * @param path the path
     * @return true if the directory exists
     */
    public boolean checkDirectoryExists( @Nonnull String key, @Nullable String path )
    {
        if( path != null && new File( path ).isDirectory() )
        {
            return true;
        }
        return invalid( key, MSG.getMsg( "error.validator.directory", path ) );
    }

    private boolean invalid( String key, String msg )
    {
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, msg, key ) );
        return false;
    }
}
