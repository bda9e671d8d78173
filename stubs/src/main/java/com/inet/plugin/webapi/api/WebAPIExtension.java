// Stand-in for the host server (not the real framework): a group of web API handlers under one name.
package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A web API extension, registered as extension {@code WebAPIExtension.class}; served by {@link WebAPIServlet} under
 * {@code /api/<extension name>/}.
 */
public abstract class WebAPIExtension
{
    private final Map<String, RequestHandlerBase<?, ?>> handlers = new LinkedHashMap<>();

    /**
     * Adds a handler, reached at {@code /api/<extension name>/<handler path>}.
     * @param handler the handler
     */
    protected void registerRequestHandler( @Nonnull RequestHandlerBase<?, ?> handler )
    {
        handlers.put( handler.getHandlerPath(), handler );
    }

    /**
     * Returns the handler for a path.
     * @param handlerPath the path of the handler
     * @return the handler or null
     */
    @Nullable
    RequestHandlerBase<?, ?> getRequestHandler( String handlerPath )
    {
        return handlers.get( handlerPath );
    }

    /**
     * Returns the name of the extension, the first part of its paths.
     * @return the name
     */
    @Nonnull
    public abstract String getExtensionName();

    /**
     * Returns the permission a request needs.
     * @param request the request
     * @param path the path parts after the extension name
     * @return the permission or null if none is needed
     */
    @Nullable
    public abstract Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> path );

    /**
     * Returns the display name.
     * @return the name
     */
    public abstract String extensionDisplayName();

    /**
     * Returns the description.
     * @return the description
     */
    public abstract String extensionDescription();

    /**
     * Returns the key of the help page.
     * @return the key
     */
    public abstract String getHelpPageKey();
}
