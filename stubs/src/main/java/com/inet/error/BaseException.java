// Stand-in for the host server (not the real framework): an exception with an error code.
package com.inet.error;

import java.text.MessageFormat;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An exception with an {@link ErrorCode}; the message is the pattern of the code filled with the parameters.
 */
public class BaseException extends RuntimeException
{
    private final ErrorCode errorCode;

    /**
     * Creates the exception.
     *
     * @param errorCode the error code
     * @param cause the cause or null
     * @param params the parameters of the message
     */
    public BaseException( @Nonnull ErrorCode errorCode, @Nullable Throwable cause, Object... params )
    {
        super( MessageFormat.format( errorCode.getMessagePattern(), params ), cause );
        this.errorCode = errorCode;
    }

    /**
     * The error code.
     *
     * @return the code
     */
    @Nonnull
    public ErrorCode getErrorCode()
    {
        return errorCode;
    }
}
