// Stand-in for the host server (not the real framework): answers a request with an error page.
package com.inet.http.error;

import java.io.IOException;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.error.BaseException;
import com.inet.http.ClientMessageException;

/**
 * Answers a request with the error page of an exception.
 */
public class ServletErrorHandler
{
    /**
     * Sends the error page; the status comes from the exception: the status of the error code of a
     * {@link BaseException}, 400 for a {@link ClientMessageException}, 500 otherwise. The page itself is made
     * by the error handler of the web server.
     *
     * @param req the request
     * @param resp the response
     * @param th the exception
     * @throws IOException if sending fails
     */
    public static void sendErrorPage( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                      @Nonnull Throwable th ) throws IOException
    {
        int status;
        if( th instanceof BaseException )
        {
            status = ( (BaseException)th ).getErrorCode().getStatus();
        }
        else if( th instanceof ClientMessageException )
        {
            status = HttpServletResponse.SC_BAD_REQUEST;
        }
        else
        {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        resp.sendError( status, th.getMessage() );
    }
}
