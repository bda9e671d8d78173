// Stand-in for the host server (not the real framework): a request as the client saw it behind a reverse proxy.
package com.inet.shared.servlet;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request so that scheme, host, port and request URL are those the client used, taken from the
 * {@code X-Forwarded-Proto} and {@code X-Forwarded-Host} headers of a reverse proxy (first value if a list).
 */
public class ProxyHttpServletRequest extends HttpServletRequestWrapper
{
    private final String scheme;

    private final String serverName;

    private final int serverPort;

    private ProxyHttpServletRequest( @Nonnull HttpServletRequest request )
    {
        super( request );
        String proto = firstValue( request.getHeader( "X-Forwarded-Proto" ) );
        scheme = proto != null ? proto.toLowerCase() : request.getScheme();
        String host = firstValue( request.getHeader( "X-Forwarded-Host" ) );
        if( host == null )
        {
            serverName = request.getServerName();
            serverPort = proto != null && !scheme.equals( request.getScheme() ) ? defaultPort( scheme )
                : request.getServerPort();
        }
        else
        {
            int colon = host.lastIndexOf( ':' );
            int port = defaultPort( scheme );
            if( colon > 0 && colon > host.lastIndexOf( ']' ) )
            {
                try
                {
                    port = Integer.parseInt( host.substring( colon + 1 ) );
                }
                catch( NumberFormatException e )
                {
                    // not a port, keep the default of the scheme
                }
                host = host.substring( 0, colon );
            }
            serverName = host;
            serverPort = port;
        }
    }

    /**
     * Wraps the request unless it is already wrapped.
     *
     * @param request the request
     * @return the wrapped request
     */
    @Nonnull
    public static ProxyHttpServletRequest wrapRequestIfNeeded( @Nonnull HttpServletRequest request )
    {
        return request instanceof ProxyHttpServletRequest ? (ProxyHttpServletRequest)request
            : new ProxyHttpServletRequest( request );
    }

    @Override
    public StringBuffer getRequestURL()
    {
        StringBuffer url = new StringBuffer( scheme ).append( "://" ).append( serverName );
        if( serverPort > 0 && serverPort != defaultPort( scheme ) )
        {
            url.append( ':' ).append( serverPort );
        }
        return url.append( getRequestURI() );
    }

    private static String firstValue( String header )
    {
        if( header == null )
        {
            return null;
        }
        String value = header.split( "," )[0].trim();
        return value.isEmpty() ? null : value;
    }

    private static int defaultPort( @Nonnull String scheme )
    {
        return "https".equals( scheme ) ? 443 : 80;
    }
}
