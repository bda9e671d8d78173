// Stand-in for the host server (not the real framework): the error codes of the server.
package com.inet.error;

import javax.annotation.Nonnull;

/**
 * The error codes of the server.
 */
public enum BaseErrorCode implements ErrorCode
{
    /**
     * A request came from an origin that is not allowed; parameter: the origin.
     */
    InvalidOrigin( 403, "The origin \"{0}\" is not allowed." );

    private final int status;

    private final String messagePattern;

    private BaseErrorCode( int status, String messagePattern )
    {
        this.status = status;
        this.messagePattern = messagePattern;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    @Nonnull
    public String getMessagePattern()
    {
        return messagePattern;
    }
}
