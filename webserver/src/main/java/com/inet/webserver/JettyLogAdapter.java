package com.inet.webserver;

import com.inet.logging.LogManager;

import java.net.SocketTimeoutException;

import org.eclipse.jetty.util.log.Logger;

/**
 * Adapter that routes Jetty's logging to the webserver logger.
 */
public class JettyLogAdapter implements Logger
{

    /**
     * Default logger.
     */
    public static final com.inet.logging.Logger log = LogManager.getLogger( "Webserver" );

    /**
     * Logs a message and an exception at debug level. Socket timeouts are not logged.
     *
     * @see #ignore(Throwable)
     * @param message the message
     * @param e the {@link Throwable}
     */
    @Override
    public void debug( String message, Throwable e )
    {
        if( log.isDebug() )
        {
            // Socket timeouts are routine when connections sit idle, so they are dropped, together
            // with their message.
            if( e instanceof SocketTimeoutException )
            {
                return;
            }
            if( message != null )
            {
                log.debug( message );
            }
            if( e != null )
            {
                log.debug( e );
            }
        }
    }

    /**
     * Logs a message at debug level.
     *
     * @param message the formatted message string
     * @param args parameter for {} in message
     * @see #isDebugEnabled()
     * @see #setDebugEnabled(boolean)
     */
    @Override
    public void debug( String message, Object... args )
    {
        if( log.isDebug() )
        {
            log.debug( format( message, args ) );
        }
    }

    /**
     * Logs a message at debug level.
     *
     * @param format format string
     * @param arg parameter for {}
     * @see #isDebugEnabled()
     * @see #setDebugEnabled(boolean)
     */
    @Override
    public void debug( String format, long arg )
    {
        if( log.isDebug() )
        {
            log.debug( format( format, arg ) );
        }
    }

    /**
     * To avoid one logger for each class this adapter should return the same logger instance independent from the
     * child.
     */
    @Override
    public Logger getLogger( String name )
    {
        // One instance serves every Jetty logger name.
        return this;
    }

    /**
     * Logs a message
     *
     * @param message the formated message sting
     * @param args parameter for {} in message
     */
    @Override
    public void info( String message, Object... args )
    {
        if( log.isInfo() )
        {
            log.info( format( message, args ) );
        }
    }

    /**
     * @see #setDebugEnabled(boolean)
     * @return true if the webserver logger logs at debug level
     */
    @Override
    public boolean isDebugEnabled()
    {
        return log.isDebug();
    }

    /**
     * Sets the log level of the webserver logger.
     *
     * @see #isDebugEnabled()
     * @param debug if true the debug level is set, else the info level
     */
    @Override
    public void setDebugEnabled( boolean debug )
    {
        // Debug maps to level 4 and anything else to level 1. The system property follows the same
        // choice.
        int level = debug ? 4 : 1;
        log.setLogLevel( level );
        System.setProperty( "debug", debug ? "true" : "false" );
    }

    /**
     * Logs an exception at error level, or the message alone at warn level.
     *
     * @see #ignore(Throwable)
     * @param message the message is logged too, if it differs from the message of the exception
     * @param e the {@link Throwable}
     */
    @Override
    public void warn( String message, Throwable e )
    {
        if( e != null )
        {
            if( log.isError() )
            {
                // The message is logged separately only when it adds information beyond the
                // exception's own text.
                if( message != null && !message.isEmpty() && !message.equals( e.getMessage() ) )
                {
                    log.error( message );
                }
                log.error( e );
            }
        }
        else if( message != null && log.isWarning() )
        {
            log.warn( message );
        }
    }

    /**
     * Logs a message at warning level.
     *
     * @param message format string
     * @param args parameter for {} in message
     * @see #isDebugEnabled()
     * @see #setDebugEnabled(boolean)
     */
    @Override
    public void warn( String message, Object... args )
    {
        if( log.isWarning() )
        {
            log.warn( format( message, args ) );
        }
    }

    private static String format( String message, Object... args )
    {
        if( message == null )
        {
            return "null";
        }
        // The start is -2, so the first search begins at 0. Each later search starts right
        // after the previous placeholder or the argument that replaced it.
        int lastIndex = -2;
        for( int i = 0; i < args.length; i++ )
        {
            // A null argument leaves its "{}" unreplaced but still moves the search forward. Extra
            // arguments with no placeholder left are ignored.
            int index = message.indexOf( "{}", lastIndex + 2 );
            if( index < 0 )
            {
                break;
            }
            if( args[i] != null )
            {
                String argument;
                try
                {
                    argument = args[i].toString();
                }
                catch( Throwable t )
                {
                    log.error( t );
                    argument = "";
                }
                message = message.substring( 0, index ) + argument + message.substring( index + 2 );
                index += argument.length() - 2;
            }
            lastIndex = index;
        }
        return message;
    }

    /**
     * Logs an exception at debug level.
     *
     * @see #ignore(Throwable)
     * @param e exception to log
     */
    @Override
    public void debug( Throwable e )
    {
        if( log.isDebug() )
        {
            log.debug( e );
        }
    }

    /**
     * @return the class name of this adapter
     */
    @Override
    public String getName()
    {
        return getClass().getName();
    }

    /**
     * Logs an ignored exception at debug level.
     *
     * @param e exception to ignore
     */
    @Override
    public void ignore( Throwable e )
    {
        if( log.isDebug() )
        {
            log.debug( e );
        }
    }

    /**
     * Logs an exception at info level.
     *
     * @see #ignore(Throwable)
     * @param e exception to log
     */
    @Override
    public void info( Throwable e )
    {
        if( log.isInfo() )
        {
            log.info( e );
        }
    }

    /**
     * Logs a message and an exception at info level.
     *
     * @see #ignore(Throwable)
     * @param message the message
     * @param e the {@link Throwable}
     */
    @Override
    public void info( String message, Throwable e )
    {
        if( message != null )
        {
            if( log.isInfo() )
            {
                log.info( message );
            }
        }
        if( e != null )
        {
            if( log.isInfo() )
            {
                log.info( e );
            }
        }
    }

    /**
     * Logs an exception at warn level. (similar to {@link #warn(String, Throwable)})
     *
     * @see #ignore(Throwable)
     * @param e exception to log
     */
    @Override
    public void warn( Throwable e )
    {
        if( log.isWarning() )
        {
            log.warn( e );
        }
    }
}
