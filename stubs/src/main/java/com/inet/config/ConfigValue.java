// Stand-in for the host server (not the real framework): a typed value of one configuration key.
package com.inet.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The value of a key in the current configuration, converted to the type of the key.
 *
 * @param <T> the type of the value
 */
public class ConfigValue<T>
{
    private final ConfigKey key;

    /**
     * Create the value of a key.
     *
     * @param key the key
     */
    public ConfigValue( @Nonnull ConfigKey key )
    {
        this.key = key;
    }

    /**
     * The current value. An empty or unreadable setting gives the default value of the key.
     *
     * @return the value, null if neither the setting nor the default can be read
     */
    @Nullable
    public T get()
    {
        try
        {
            return convert( key.getCurrent() );
        }
        catch( IllegalArgumentException e )
        {
            try
            {
                return convert( key.getDefault() );
            }
            catch( IllegalArgumentException e2 )
            {
                return null;
            }
        }
    }

    /**
     * Convert a text to the type of the key.
     *
     * @param value the text
     * @return the value, null for a null text
     * @throws IllegalArgumentException if the text is not a value of the type
     */
    @SuppressWarnings( "unchecked" )
    private T convert( @Nullable String value )
    {
        Class<?> type = key.getType();
        if( value == null || type == String.class )
        {
            return (T)value;
        }
        value = value.trim();
        if( value.isEmpty() )
        {
            throw new IllegalArgumentException( "No value for " + key.getKey() );
        }
        if( type == Integer.class )
        {
            return (T)Integer.valueOf( value );
        }
        if( type == Long.class )
        {
            return (T)Long.valueOf( value );
        }
        if( type == Boolean.class )
        {
            return (T)Boolean.valueOf( value );
        }
        throw new IllegalArgumentException( "Unsupported type " + type );
    }
}
