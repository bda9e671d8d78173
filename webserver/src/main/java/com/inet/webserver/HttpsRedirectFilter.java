package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.net.URL;

import javax.annotation.SuppressFBWarnings;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A {@link Filter} that redirects to HTTPS. This is only used in case of
 * the connection type plain_and_secure with default ports 80 and 443.
 */
public class HttpsRedirectFilter implements Filter
{
    /**
     * Read on each request, so switching the redirect on or off takes effect without re-init.
     */
    private final static ConfigValue<Boolean> sslRedirectEnabled = new ConfigValue<>( ConfigKey.LISTENER_SSL_REDIRECT );

    /**
     * Static fields are set by init; every filter instance shares the last configuration read.
     */
    private static String connectionType;

    private static int plainPort;

    private static int sslPort;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        Configuration localConfig = ConfigurationManager.getInstance().getCurrent();
        connectionType = localConfig.get( ConfigKey.LISTENER_CONNECTION_TYPE );
        plainPort = ListenerSettings.getPlainPort( localConfig );
        sslPort = ListenerSettings.getSslPort( localConfig );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "only protocol is changed" )
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
        throws IOException, ServletException
    {
        // Redirects happen only for plain_and_secure on exactly 80 and 443, so dropping the port
        // from the target URL is correct.
        if( !sslRedirectEnabled.get() || !"plain_and_secure".equals( connectionType )
            || plainPort != 80 || sslPort != 443 )
        {
            // only if request should be redirected
            chain.doFilter( request, response );
            return;
        }
        // The wrapped request gives the URL as the client saw it behind a proxy, so an
        // HTTPS-ending proxy is not redirected again.
        ProxyHttpServletRequest proxyRequest = ProxyHttpServletRequest.wrapRequestIfNeeded( (HttpServletRequest)request );
        URL url = new URL( proxyRequest.getRequestURL().toString() );
        String protocol = url.getProtocol();
        if( protocol == null || !protocol.toLowerCase().equals( "http" ) )
        {
            // only if http is used as protocol
            chain.doFilter( request, response );
            return;
        }

        // Port -1 leaves the port off, so the HTTPS default 443 is used; the request URL holds only
        // the path, so the query string is added to it.
        String query = proxyRequest.getQueryString();
        URL httpsUrl = new URL( "https", url.getHost(), -1, query == null ? url.getFile() : url.getFile() + '?' + query );
        ((HttpServletResponse)response).sendRedirect( httpsUrl.toString() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {

    }
}
