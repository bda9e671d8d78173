// Stand-in for the host server (not the real framework): the state of a configuration page (changed values).
package com.inet.config.structure.provider;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

/**
 * The values a user has changed on a configuration page, over the configuration they belong to.
 */
public class ConfigStructureSettings
{
    /**
     * The licence of the server, as far as the configuration shows it.
     */
    public static class License
    {
        /**
         * The licensee.
         *
         * @return the licensee; always null because the server is unlicensed
         */
        @Nullable
        public String getLicensee()
        {
            return null;
        }
    }

    private final Configuration configuration;

    private final Locale locale;

    private final Properties values;

    private final boolean filter;

    /**
     * Create the settings of a page that shows only the basic settings.
     *
     * @param configuration the configuration the page belongs to
     * @param locale the language of the page
     * @param values the changed values
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale, @Nonnull Properties values )
    {
        this( configuration, locale, values, false );
    }

    /**
     * Create the settings of a page.
     *
     * @param configuration the configuration the page belongs to
     * @param locale the language of the page
     * @param values the changed values
     * @param filter true if all (also the advanced) settings are shown
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale, @Nonnull Properties values,
                                    boolean filter )
    {
        this.configuration = configuration;
        this.locale = locale;
        this.values = values;
        this.filter = filter;
    }

    /**
     * The configuration the page belongs to.
     *
     * @return the configuration
     */
    @Nonnull
    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * The language of the page.
     *
     * @return the locale
     */
    @Nonnull
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * The changed values; actions may add values to them.
     *
     * @return the changed values
     */
    @Nonnull
    public Properties getValues()
    {
        return values;
    }

    /**
     * Whether all (also the advanced) settings are shown.
     *
     * @return true if all settings are shown
     */
    public boolean isFilter()
    {
        return filter;
    }

    /**
     * The licence of the server.
     *
     * @return the licence
     */
    @Nonnull
    public License getLicense()
    {
        return new License();
    }

    /**
     * The changed value of a key.
     *
     * @param key the name of the key
     * @return the value or null if it was not changed
     */
    @Nullable
    public String getChangedValue( @Nonnull String key )
    {
        return values.getProperty( key );
    }

    /**
     * The changed value of a key, read as JSON.
     *
     * @param key the key
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the value or null if it was not changed
     * @throws JsonException if the value is not valid JSON for the type
     */
    @Nullable
    public <T> T getChangedValue( @Nonnull ConfigKey key, @Nonnull Class<T> type ) throws JsonException
    {
        String value = getChangedValue( key.getKey() );
        return value == null ? null : new Json().fromJson( value, type );
    }

    /**
     * The value of a key: the changed value, else the configured value.
     *
     * @param key the name of the key
     * @return the value or null if it is neither changed nor configured
     */
    @Nullable
    public String getValue( @Nonnull String key )
    {
        String value = getChangedValue( key );
        return value != null ? value : configuration.get( key );
    }

    /**
     * The value of a key: the changed value, else the configured value, else the default of the key.
     *
     * @param key the key
     * @return the value
     */
    public String getValue( @Nonnull ConfigKey key )
    {
        String value = getChangedValue( key.getKey() );
        return value != null ? value : configuration.get( key );
    }

    /**
     * Write a value into the configuration.
     *
     * @param key the key
     * @param value the value, null to remove it
     */
    public void save( @Nonnull ConfigKey key, @Nullable String value )
    {
        save( key.getKey(), value );
    }

    /**
     * Write a value into the configuration.
     *
     * @param key the name of the key
     * @param value the value, null to remove it
     */
    public void save( @Nonnull String key, @Nullable String value )
    {
        configuration.put( key, value );
    }
}
