package com.inet.webserver;

import com.inet.logging.LogManager;

import java.net.SocketTimeoutException;

import org.eclipse.jetty.util.log.Logger;

/**
 * A jetty logger.
 */
public class JettyLogger implements Logger {

    public static final com.inet.logging.Logger LOGGER = LogManager.getLogger( "Webserver" );

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( String arg0, Throwable arg1 ) {
        // Socket timeouts come up often on idle connections, so they are left out even at debug
        // level.
        if( LOGGER.isDebug() && !( arg1 instanceof SocketTimeoutException ) ) {
            if( arg0 != null ) {
                LOGGER.debug( arg0 );
            }
            if( arg1 != null ) {
                LOGGER.debug( arg1 );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( Throwable arg0 ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( arg0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( String arg0, Object... arg1 ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( format( arg0, arg1 ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( String arg0, long arg1 ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( format( arg0, arg1 ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Logger getLogger( String arg0 ) {
        // Jetty's named loggers all map to this single instance, and so to the "Webserver" log.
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
    public void ignore( Throwable arg0 ) {
        if( LOGGER.isDebug() ) {
            LOGGER.debug( arg0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( Throwable arg0 ) {
        if( LOGGER.isInfo() ) {
            LOGGER.info( arg0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( String arg0, Throwable arg1 ) {
        if( arg0 != null && LOGGER.isInfo() ) {
            LOGGER.info( arg0 );
        }
        if( arg1 != null && LOGGER.isInfo() ) {
            LOGGER.info( arg1 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( String arg0, Object... arg1 ) {
        if( LOGGER.isInfo() ) {
            LOGGER.info( format( arg0, arg1 ) );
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
    public void setDebugEnabled( boolean arg0 ) {
        // Debug maps to level 4 and non-debug to level 1. The system property "debug" is set too,
        // so other code reading it follows the same switch.
        int level = arg0 ? 4 : 1;
        LOGGER.setLogLevel( level );
        System.setProperty( "debug", arg0 ? "true" : "false" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Throwable arg0 ) {
        if( LOGGER.isWarning() ) {
            LOGGER.warn( arg0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( String arg0, Throwable arg1 ) {
        if( arg1 != null ) {
            if( LOGGER.isError() ) {
                // Warnings that carry an exception are logged as errors. The message is left out
                // when it only repeats the exception message.
                if( arg0 != null && !arg0.isEmpty() && !arg0.equals( arg1.getMessage() ) ) {
                    LOGGER.error( arg0 );
                }
                LOGGER.error( arg1 );
            }
        } else if( arg0 != null && LOGGER.isWarning() ) {
            LOGGER.warn( arg0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( String arg0, Object... arg1 ) {
        if( LOGGER.isWarning() ) {
            LOGGER.warn( format( arg0, arg1 ) );
        }
    }

    /**
     * Replaces the {} placeholders of the message with the given values. Returns "null" if the message is null.
     * 
     * @param arg0 the message format
     * @param arg1 the values of the message
     * @return the final message
     */
    private static String format( String arg0, Object... arg1 ) {
        // Fills placeholders from left to right, one value per "{}". A null value leaves its "{}"
        // in place but still uses up that slot. For "a {} b {}" with ("x", 5) the result is "a x b
        // 5". Surplus values are dropped.
        if( arg0 == null ) {
            return "null";
        }
        // The search for "{}" resumes right after the previous placeholder or the value that
        // replaced it, so a value that itself holds "{}" is left as it is.
        int i = -2;
        for( int c = 0; c < arg1.length; c++ ) {
            int j = arg0.indexOf( "{}", i + 2 );
            if( j < 0 ) {
                break;
            }
            if( arg1[c] != null ) {
                String value = String.valueOf( arg1[c] );
                arg0 = arg0.substring( 0, j ) + value + arg0.substring( j + 2 );
                j += value.length() - 2;
            }
            i = j;
        }
        return arg0;
    }

}
