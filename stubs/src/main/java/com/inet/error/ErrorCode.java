// Stand-in for the host server (not the real framework): an error code with an HTTP status.
package com.inet.error;

import javax.annotation.Nonnull;

/**
 * An error code; it gives the HTTP status and the message pattern of a {@link BaseException}.
 */
public interface ErrorCode
{
    /**
     * The HTTP status of the error.
     *
     * @return the status
     */
    int getStatus();

    /**
     * The message, a {@link java.text.MessageFormat} pattern for the parameters of the exception.
     *
     * @return the pattern
     */
    @Nonnull
    String getMessagePattern();

    /**
     * Throws any Throwable, also a checked one, without declaring it.
     *
     * @param th the Throwable
     * @return never returns; declared so that callers can write {@code throw ErrorCode.throwAny( e )}
     */
    static RuntimeException throwAny( @Nonnull Throwable th )
    {
        throw ErrorCode.<RuntimeException>sneakyThrow( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> T sneakyThrow( Throwable th ) throws T
    {
        throw (T)th;
    }
}
