// Stand-in for the host server (not the real framework): a handler of one web API path.
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the requests to {@code /api/<extension name>/<handler path>}.
 * @param <I> the type of the request data
 * @param <O> the type of the response data, written as JSON if not null
 */
public abstract class RequestHandlerBase<I, O>
{
    private final String handlerPath;

    /**
     * Creates the handler.
     * @param handlerPath the path of the handler below its extension
     */
    protected RequestHandlerBase( String handlerPath )
    {
        this.handlerPath = handlerPath;
    }

    /**
     * Returns the path of the handler below its extension.
     * @return the path
     */
    public String getHandlerPath()
    {
        return handlerPath;
    }

    /**
     * Returns the key of the help page.
     * @return the key
     */
    public abstract String getHelpPageKey();

    /**
     * Handles a request.
     * @param request the request
     * @param response the response
     * @param data the request data; this stand-in does not parse a request body and passes null
     * @param path the path parts after the handler path
     * @param isHead true for a HEAD request
     * @return the response data or null if the handler wrote the response itself or there is none
     * @throws IOException if handling fails
     */
    @Nullable
    public abstract O handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable I data, @Nonnull List<String> path, boolean isHead ) throws IOException;
}
