/*
 * Bridges Jetty's logging interface to the application's logger named Webserver. Each logging
 * method first checks the matching level of the one shared LOGGER and then forwards the message or
 * throwable to it. Messages with {} placeholders are filled in by the private format helper before
 * forwarding. A warning that carries a throwable is raised to error level. getLogger hands back
 * this same instance for any name, so all Jetty components log through one place.
 */
package com.inet.webserver;

import com.inet.logging.LogManager;

import java.net.SocketTimeoutException;

import org.eclipse.jetty.util.log.Logger;

/**
 * A jetty logger.
 */
public class JettyLogger implements Logger {

    /**
     * Shared with Connector, JettyServer and Listener, which write to it directly.
     */
    public static final com.inet.logging.Logger LOGGER = LogManager.getLogger( "Webserver" );

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( String message, Throwable e ) {
        // Socket timeouts are dropped entirely, message included, even when debug is on. A null
        // message or a null throwable is simply left out.
        if( LOGGER.isDebug() && !( e instanceof SocketTimeoutException ) ) {
            if( message != null ) {
                LOGGER.debug( message );
            }
            if( e != null ) {
                LOGGER.debug( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( Throwable e ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( String message, Object... args ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( format( message, args ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( String message, long arg ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( format( message, arg ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Logger getLogger( String name ) {
        // Jetty asks for a logger per component name. All names share this one instance, and the
        // name is not kept.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ignore( Throwable e ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( Throwable e ) {
        if( LOGGER.isInfo() ) {
            LOGGER.info( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( String message, Throwable e ) {
        if( message != null && LOGGER.isInfo() ) {
            LOGGER.info( message );
        }
        if( e != null && LOGGER.isInfo() ) {
            LOGGER.info( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( String message, Object... args ) {
        if( LOGGER.isInfo() ) {
            LOGGER.info( format( message, args ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebugEnabled() {
        return LOGGER.isDebug();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDebugEnabled( boolean debug ) {
        int level = debug ? 4 : 1;
        LOGGER.setLogLevel( level );
        // Switching debug also sets the JVM-wide system property debug, which any other code
        // reading that property will see.
        System.setProperty( "debug", debug ? "true" : "false" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Throwable e ) {
        if( LOGGER.isWarning() ) {
            LOGGER.warn( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( String message, Throwable e ) {
        if( e != null ) {
            if( LOGGER.isError() ) {
                // With a throwable, the output goes to the error level. The message is written
                // first only when it adds something: it must be non-empty and differ from the
                // throwable's own message, so the same text is not logged twice.
                if( message != null && !message.isEmpty() && !message.equals( e.getMessage() ) ) {
                    LOGGER.error( message );
                }
                LOGGER.error( e );
            }
        } else if( message != null && LOGGER.isWarning() ) {
            LOGGER.warn( message );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( String message, Object... args ) {
        if( LOGGER.isWarning() ) {
            LOGGER.warn( format( message, args ) );
        }
    }

    /**
     * Replaces the {} placeholders of the message with the given values. Returns "null" if the message is null.
     * 
     * @param message the message format
     * @param args the values of the message
     * @return the final message
     */
    private static String format( String message, Object... args ) {
        if( message == null ) {
            return "null";
        }
        // The search for "{}" resumes right after the previous placeholder or the value that
        // replaced it, so a value that itself holds "{}" is left as it is.
        int lastIndex = -2;
        // Example: format("a{}b{}", "x", null). The first {} at index 1 becomes x, giving "axb{}",
        // and lastIndex is 0. The next search starts at 2 and finds {} at 3; the value is null, so
        // that placeholder stays and the result is "axb{}". Arguments beyond the last placeholder
        // are ignored.
        for( int c = 0; c < args.length; c++ ) {
            int index = message.indexOf( "{}", lastIndex + 2 );
            if( index < 0 ) {
                break;
            }
            if( args[c] != null ) {
                String value = String.valueOf( args[c] );
                message = message.substring( 0, index ) + value + message.substring( index + 2 );
                // Shifting index by the value length minus two makes lastIndex + 2 land right
                // after the inserted value.
                index += value.length() - 2;
            }
            lastIndex = index;
        }
        return message;
    }

}
