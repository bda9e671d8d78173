// Stand-in for the host server (not the real framework): the servlet that routes web API requests to the handlers.
package com.inet.plugin.webapi.api;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import com.google.gson.Gson;

/**
 * Serves {@code /api/<extension name>/<handler path>[/<more>...]}: finds the registered {@link WebAPIExtension} by
 * name and its handler by path, checks the extension's required permission (403 if denied) and calls the handler.
 * A {@link ClientMessageException} answers 400 with its message; unknown paths answer 404.
 */
public class WebAPIServlet implements PluginServlet
{
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/api";
    }

    @Override
    public void init( @Nonnull ServletConfig config ) throws ServletException
    {
        // nothing to set up
    }

    @Override
    public void destroy()
    {
        // nothing to release
    }

    @Override
    public void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp ) throws ServletException, IOException
    {
        String pathInfo = req.getPathInfo();
        List<String> parts = new ArrayList<>();
        if( pathInfo != null )
        {
            for( String part : pathInfo.split( "/" ) )
            {
                if( !part.isEmpty() )
                {
                    parts.add( part );
                }
            }
        }
        WebAPIExtension extension = null;
        if( !parts.isEmpty() )
        {
            for( WebAPIExtension ext : ServerPluginManager.getInstance().get( WebAPIExtension.class ) )
            {
                if( ext.getExtensionName().equals( parts.get( 0 ) ) )
                {
                    extension = ext;
                    break;
                }
            }
        }
        if( extension == null )
        {
            ServletUtils.sendFileNotExist( req, resp );
            return;
        }
        List<String> extensionPath = parts.subList( 1, parts.size() );
        Permission permission = extension.getRequiredPermission( req, extensionPath );
        if( permission != null && !SystemPermissionChecker.checkAccess( permission ) )
        {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }
        RequestHandlerBase<?, ?> handler = extensionPath.isEmpty() ? null : extension.getRequestHandler( extensionPath.get( 0 ) );
        if( handler == null )
        {
            ServletUtils.sendFileNotExist( req, resp );
            return;
        }
        List<String> handlerPath = new ArrayList<>( extensionPath.subList( 1, extensionPath.size() ) );
        Object result;
        try
        {
            result = handler.handle( req, resp, null, handlerPath, "HEAD".equals( req.getMethod() ) );
        }
        catch( ClientMessageException e )
        {
            resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            resp.setContentType( "text/plain; charset=utf-8" );
            resp.getOutputStream().write( String.valueOf( e.getMessage() ).getBytes( StandardCharsets.UTF_8 ) );
            return;
        }
        if( result != null )
        {
            resp.setContentType( "application/json; charset=utf-8" );
            resp.getOutputStream().write( new Gson().toJson( result ).getBytes( StandardCharsets.UTF_8 ) );
        }
    }
}
