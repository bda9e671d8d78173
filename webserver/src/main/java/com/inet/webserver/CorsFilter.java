/*
 * Decides which browser origins may make cross-origin requests and adds CORS response headers for
 * them. The allow list is built from the ALLOW_ORIGIN setting, the SERVER_URL setting and the
 * listener URLs passed to setServerUrls, and it is rebuilt whenever either setting changes. All
 * state is static, so every instance shares one list. Until setServerUrls has run, no list is
 * built and both flags stay false, so doFilter passes every request through and checkOrigin
 * accepts any origin.
 */
package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.error.BaseErrorCode;
import com.inet.error.BaseException;
import com.inet.http.OriginChecker;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.util.NetworkFunctions;
import com.inet.webserver.structure.WebConfigKeys;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Filter that check origins and add CORS header if it is allowed.
 */
class CorsFilter implements OriginChecker, Filter
{

    /**
     * True when ALLOW_ORIGIN is not blank; while false, doFilter adds no headers and checkOrigin
     * accepts everything.
     */
    private static boolean allowOriginEnabled;

    /**
     * True only when ALLOW_ORIGIN is exactly "*" after trimming; such requests get a wildcard
     * header and no credentials header.
     */
    private static boolean allowAllOrigins;

    private static Set<String> allowedOrigins = new HashSet<>();

    /**
     * Domain suffixes from "*." entries with the star removed, e.g. "*.example.com" is stored as
     * ".example.com".
     */
    private static Set<String> allowedWildcardDomains = new HashSet<>();

    /**
     * Comma-separated listener URLs; null until setServerUrls runs, which keeps
     * rebuildAllowedOrigins a no-op until then.
     */
    private static String serverUrls;

    /**
     * Watches both keys; changed() rebuilds the lists from the current values.
     */
    private static final ConfigValues config = new ConfigValues( WebConfigKeys.ALLOW_ORIGIN, ConfigKey.SERVER_URL )
    {
        @Override
        protected void changed()
        {
            rebuildAllowedOrigins();
        }
    };

    private static void rebuildAllowedOrigins()
    {
        // config can only be null while the class is still initializing, and serverUrls is null
        // until setServerUrls is called.
        if( config == null || serverUrls == null )
        {
            return;
        }

        String allowOrigin = config.get( WebConfigKeys.ALLOW_ORIGIN ).trim();

        Set<String> origins = new HashSet<>();
        Set<String> wildcardDomains = new HashSet<>();
        // Each entry is normalized the same way as the server URLs below, so scheme case, paths
        // and default ports do not matter.
        for( String entry : allowOrigin.split( "," ) )
        {
            entry = normalizeOrigin( entry );
            if( entry.startsWith( "*." ) )
            {
                wildcardDomains.add( entry.substring( 1 ) );
            }
            else
            {
                origins.add( entry );
            }
        }

        String singleOrigin = normalizeOrigin( config.get( ConfigKey.SERVER_URL ) );
        if( !singleOrigin.isEmpty() )
        {
            origins.add( singleOrigin );
        }

        String localhost = "//" + NetworkFunctions.getCanonicalLocalHostName();
        for( String serverUrl : serverUrls.split( "," ) )
        {
            serverUrl = normalizeOrigin( serverUrl );
            origins.add( serverUrl );
            origins.add( serverUrl.replace( "//localhost", localhost ) );
            int start = serverUrl.indexOf( "://" ) + 3;
            // indexOf gives -1 when there is no scheme, so start becomes 2 and this branch runs
            // too.
            if( start > 0 )
            {
                // The host ends at the next colon or, when there is no port, at the end of the
                // string.
                int end = serverUrl.indexOf( ":", start );
                if( end < 0 )
                {
                    end = serverUrl.length();
                }
                origins.add( serverUrl.substring( 0, start ) + "localhost" + serverUrl.substring( end ) );
                origins.add( serverUrl.substring( 0, start ) + "127.0.0.1" + serverUrl.substring( end ) );
                origins.add( serverUrl.substring( 0, start ) + "[::1]" + serverUrl.substring( end ) );
            }
        }

        // The flags and sets are assigned only after the new sets are complete.
        allowOriginEnabled = !allowOrigin.isEmpty();
        allowAllOrigins = "*".equals( allowOrigin );
        allowedOrigins = origins;

        allowedWildcardDomains = wildcardDomains;
        WebLog.LOG.info( "Allow Origin: " + origins + wildcardDomains );
    }

    private static @Nonnull String normalizeOrigin( @Nonnull String origin )
    {
        origin = origin.trim().toLowerCase();
        int start = origin.indexOf( ':' );
        if( start > 0 )
        {
            // remove all path entries
            int pos = origin.indexOf( '/', start + 3 );
            if( pos > 0 )
            {
                origin = origin.substring( 0, pos );
            }
            // remove default port of http or https
            pos = origin.indexOf( ':', start + 1 );
            if( pos > 0 && ((origin.startsWith( "http:" ) && origin.endsWith( ":80" ))
                    || (origin.startsWith( "https:" ) && origin.endsWith( ":443" ))) )
            {
                origin = origin.substring( 0, pos );
            }
        }
        return origin;
    }

    private static boolean matchesWildcardDomain( String origin )
    {
        for( String domain : allowedWildcardDomains )
        {
            if( origin.endsWith( domain ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by the WebServerPlugin to add the server URL in a delayed mode
     *
     * @param urls see {@link Listener#getUrls() }
     */
	void setServerUrls( @Nonnull String urls)
    {
        serverUrls = urls;
        // Setting the URLs triggers the rebuild; before the first call here the filter allows
        // everything.
        rebuildAllowedOrigins();
    }

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        // nothing to do
    }

    @Override
    @SuppressFBWarnings(value= {"PERMISSIVE_CORS", "HRS_REQUEST_PARAMETER_TO_HTTP_HEADER", "SERVLET_HEADER_REFERER",
        "SERVLET_CONTENT_TYPE"}, justification="administrator enable cross origin")
    public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain )
            throws IOException, ServletException
    {
        // Requests without an Origin header, or with the feature off, go straight down the chain.
        if( allowOriginEnabled )
        {
            HttpServletRequest request = (HttpServletRequest)req;
            String origin = request.getHeader( "Origin" );
            if( origin != null )
            {
                HttpServletResponse response = (HttpServletResponse)res;
                if( allowAllOrigins )
                {
                    response.setHeader( "Access-Control-Allow-Origin", "*" );
                }
                else
                {
                    // The header is compared as sent, without normalizeOrigin, so it must equal a
                    // stored entry exactly.
                    if( !allowedOrigins.contains( origin ) && !matchesWildcardDomain( origin ) )
                    {
                        // A rejected origin is logged as a warning with method, full URL, content
                        // type, referer and client address, answered with an error page, and the
                        // chain is not called.
                        StringBuilder msg = new StringBuilder();
                        msg.append( request.getMethod() ).append( ' ' );
                        msg.append( request.getRequestURL() );
                        String qs = request.getQueryString();
                        if( qs != null )
                        {
                            msg.append( '?' ).append( qs );
                        }
                        msg.append( "\n\tContentType: " ).append( request.getContentType() );
                        msg.append( "\n\tReferer: " ).append( request.getHeader( "Referer" ) );
                        msg.append( "\n\tClient Address: " ).append( request.getRemoteAddr() );
                        BaseException ex = new BaseException( BaseErrorCode.InvalidOrigin, null, origin );
                        WebLog.LOG.warn( ex.getMessage() + "\n" + msg );

                        ServletErrorHandler.sendErrorPage( request, response, ex );
                        return;
                    }
                    // Echoing the exact origin instead of "*" is what permits the credentials
                    // header; Vary tells caches that the answer depends on Origin.
                    response.setHeader( "Access-Control-Allow-Origin", origin );
                    response.setHeader( "Access-Control-Allow-Credentials", "true" );
                    response.addHeader( "Vary", "Origin" );
                }

                // A preflight carrying either request header is answered here by echoing the
                // requested method and headers and is not passed on; a plain OPTIONS request
                // continues down the chain.
                if( "OPTIONS".equals( request.getMethod() ) )
                {
                    String control = request.getHeader( "Access-Control-Request-Method" );
                    String headers = request.getHeader( "Access-Control-Request-Headers" );
                    if( control != null || headers != null )
                    {
                        if( control != null )
                        {
                            response.setHeader( "Access-Control-Allow-Methods", control );
                        }
                        if( headers != null )
                        {
                            response.setHeader( "Access-Control-Allow-Headers", headers );
                        }
                        return;
                    }
                }
            }
        }

        chain.doFilter( req, res );
    }

    @Override
    public void destroy()
    {
        // nothing to do
    }

    @Override
    public boolean checkOrigin( @Nonnull String origin )
    {
        if( allowOriginEnabled )
        {
            // Same decision as doFilter, but no headers are written.
            return allowAllOrigins || allowedOrigins.contains( origin ) || matchesWildcardDomain( origin );
        }
        // With ALLOW_ORIGIN blank, or before setServerUrls has run, every origin passes.
        return true;
    }

}
