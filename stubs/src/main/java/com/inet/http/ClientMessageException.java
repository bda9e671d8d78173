// Stand-in for the host server (not the real framework): an error whose message is meant for the user.
package com.inet.http;

/**
 * An error caused by the client (e.g. wrong input) whose message can be shown to the user as it is.
 */
public class ClientMessageException extends RuntimeException
{
    /**
     * Creates the exception.
     *
     * @param message the message for the user
     */
    public ClientMessageException( String message )
    {
        super( message );
    }

    /**
     * Creates the exception.
     *
     * @param message the message for the user
     * @param cause the cause
     */
    public ClientMessageException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
