// Stand-in for the host server (not the real framework): a named logger writing to standard output.
package com.inet.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A named logger. Each entry is one line on standard output of the form
 * {@code <time> <LEVEL> [<name>] #<log id> <message>}; a Throwable is written with its stack trace.
 * Status, fatal, error, warn and info entries are written, debug entries are dropped.
 */
public class Logger
{
    private static final int STATUS = 0, FATAL = 1, ERROR = 2, WARN = 3, INFO = 4, DEBUG = 5;

    private static final String[] LEVEL_NAMES = { "STATUS", "FATAL", "ERROR", "WARN", "INFO", "DEBUG" };

    private static final int LEVEL = INFO;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss.SSS" );

    private final String name;

    /**
     * Creates a logger; use {@link LogManager#getLogger(String)}.
     *
     * @param name the name of the logger
     */
    Logger( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * Logs a status message; status messages are always written.
     *
     * @param msg a message or a Throwable
     */
    public void status( @Nullable Object msg )
    {
        log( STATUS, msg );
    }

    /**
     * Logs a fatal error.
     *
     * @param msg a message or a Throwable
     */
    public void fatal( @Nullable Object msg )
    {
        log( FATAL, msg );
    }

    /**
     * Logs an error.
     *
     * @param msg a message or a Throwable
     */
    public void error( @Nullable Object msg )
    {
        log( ERROR, msg );
    }

    /**
     * Logs a warning.
     *
     * @param msg a message or a Throwable
     */
    public void warn( @Nullable Object msg )
    {
        log( WARN, msg );
    }

    /**
     * Logs an information.
     *
     * @param msg a message or a Throwable
     */
    public void info( @Nullable Object msg )
    {
        log( INFO, msg );
    }

    /**
     * Logs a debug message.
     *
     * @param msg a message or a Throwable
     */
    public void debug( @Nullable Object msg )
    {
        log( DEBUG, msg );
    }

    /**
     * Whether info entries are written.
     *
     * @return true if info is enabled
     */
    public boolean isInfo()
    {
        return LEVEL >= INFO;
    }

    private void log( int level, @Nullable Object msg )
    {
        if( level > LEVEL )
        {
            return;
        }
        String id = LogID.current();
        PrintStream out = System.out;
        synchronized( out )
        {
            out.println( LocalDateTime.now().format( TIME ) + ' ' + LEVEL_NAMES[level] + " [" + name + "] "
                + ( id == null ? "" : '#' + id + ' ' ) + msg );
            if( msg instanceof Throwable )
            {
                ( (Throwable)msg ).printStackTrace( out );
            }
        }
    }
}
