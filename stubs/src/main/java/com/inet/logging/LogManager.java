// Stand-in for the host server (not the real framework): hands out the named loggers.
package com.inet.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Hands out one {@link Logger} per name.
 */
public class LogManager
{
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * The logger with the given name, created on first use.
     *
     * @param name the name, shown in every line of the logger
     * @return the logger
     */
    @Nonnull
    public static Logger getLogger( @Nonnull String name )
    {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }

    /**
     * The logger of the configuration.
     *
     * @return the logger
     */
    @Nonnull
    public static Logger getConfigLogger()
    {
        return getLogger( "Configuration" );
    }
}
