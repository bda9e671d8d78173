// Stand-in for the host server (not the real framework): the one servlet that hands requests to the plugins.
package com.inet.http;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogID;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;

/**
 * Runs every request through the registered {@link Filter}s and then hands it to the registered
 * {@link PluginServlet} whose path spec is a prefix of the request path; answers the context root with the host's
 * plain start page and other paths with 404 if there is none.
 * The same instance may be mapped in several contexts (one per connector); the filters and plugin servlets
 * are initialized with the first and destroyed with the last.
 */
public class PluginDispatcherServlet extends HttpServlet
{
    private int initCount;

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        synchronized( this )
        {
            if( initCount++ > 0 )
            {
                return;
            }
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        FilterConfig filterConfig = new FilterConfig()
        {
            @Override
            public String getFilterName()
            {
                return config.getServletName();
            }

            @Override
            public ServletContext getServletContext()
            {
                return config.getServletContext();
            }

            @Override
            public String getInitParameter( String name )
            {
                return null;
            }

            @Override
            public Enumeration<String> getInitParameterNames()
            {
                return Collections.emptyEnumeration();
            }
        };
        for( Filter filter : spm.get( Filter.class ) )
        {
            filter.init( filterConfig );
        }
        for( PluginServlet servlet : spm.get( PluginServlet.class ) )
        {
            servlet.init( config );
        }
    }

    @Override
    public void destroy()
    {
        synchronized( this )
        {
            if( initCount == 0 || --initCount > 0 )
            {
                return;
            }
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( PluginServlet servlet : spm.get( PluginServlet.class ) )
        {
            servlet.destroy();
        }
        for( Filter filter : spm.get( Filter.class ) )
        {
            filter.destroy();
        }
        super.destroy();
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        LogID.reset();
        resp.setHeader( "X-Server-UID", Persistence.getRecoveryEnabledInstance().getUID() );
        List<Filter> filters = ServerPluginManager.getInstance().get( Filter.class );
        FilterChain chain = new FilterChain()
        {
            private int next;

            @Override
            public void doFilter( ServletRequest request, ServletResponse response ) throws IOException, ServletException
            {
                if( next < filters.size() )
                {
                    filters.get( next++ ).doFilter( request, response, this );
                }
                else
                {
                    dispatch( (HttpServletRequest)request, (HttpServletResponse)response );
                }
            }
        };
        SessionStore.setHttpServletRequest( req );
        try
        {
            chain.doFilter( req, resp );
        }
        finally
        {
            SessionStore.setHttpServletRequest( null );
        }
    }

    /**
     * Calls the plugin servlet with the longest path spec that the request path starts with.
     */
    private static void dispatch( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp )
        throws ServletException, IOException
    {
        String path = req.getServletPath() + ( req.getPathInfo() == null ? "" : req.getPathInfo() );
        PluginServlet target = null;
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) )
        {
            String spec = servlet.getPathSpec();
            if( ( path.equals( spec ) || path.startsWith( spec.endsWith( "/" ) ? spec : spec + '/' ) )
                && ( target == null || spec.length() > target.getPathSpec().length() ) )
            {
                target = servlet;
            }
        }
        if( target == null )
        {
            if( "/".equals( path ) )
            {
                resp.setContentType( "text/html;charset=UTF-8" );
                resp.getWriter().write( "<!DOCTYPE html><html><head><title>Server</title></head><body></body></html>" );
            }
            else
            {
                ServletUtils.sendFileNotExist( req, resp );
            }
            return;
        }
        String servletPath = target.getPathSpec();
        String pathInfo = path.length() > servletPath.length() ? path.substring( servletPath.length() ) : null;
        target.service( new HttpServletRequestWrapper( req )
        {
            @Override
            public String getServletPath()
            {
                return servletPath;
            }

            @Override
            @Nullable
            public String getPathInfo()
            {
                return pathInfo;
            }
        }, resp );
    }
}
