// Stand-in for the host server (not the real framework): values of several keys with change notification.
package com.inet.config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The current values of some keys. {@link #changed()} is called when one of the keys changes in the current
 * configuration (or the current configuration is replaced).
 */
public abstract class ConfigValues
{
    private static final List<ConfigValues> REGISTERED = new CopyOnWriteArrayList<>();

    private final List<ConfigKey> keys;

    /**
     * Create the values and register them for change notification.
     *
     * @param keys the keys to watch
     */
    public ConfigValues( @Nonnull ConfigKey... keys )
    {
        this.keys = Arrays.asList( keys );
        REGISTERED.add( this );
    }

    /**
     * The current value of a key.
     *
     * @param key the key
     * @return the configured value or the default of the key
     */
    @Nullable
    public String get( @Nonnull ConfigKey key )
    {
        return key.getCurrent();
    }

    /**
     * Called after one of the keys has changed.
     */
    protected abstract void changed();

    /**
     * Notify all values that watch the key.
     *
     * @param key the name of the changed key
     */
    static void fireChanged( @Nonnull String key )
    {
        for( ConfigValues values : REGISTERED )
        {
            for( ConfigKey k : values.keys )
            {
                if( k.getKey().equals( key ) )
                {
                    values.changed();
                    break;
                }
            }
        }
    }

    /**
     * Notify all values, e.g. after the current configuration was replaced.
     */
    static void fireAllChanged()
    {
        for( ConfigValues values : REGISTERED )
        {
            values.changed();
        }
    }
}
