/*
 * Redirects plain HTTP requests to HTTPS, but only when the redirect setting is on, the secure
 * flag from detectHttps is set and the connection type is "plain_and_secure". The connection type,
 * SSL port and secure flag are static, so all filter instances share them. init must run and
 * detectHttps must see a secure URL before any redirect happens; until then the defaults (null
 * type, false flag) let every request pass through.
 */
package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * HTTPS redirect filter to redirects HTTP request to secure connection.
 */
public class SslRedirectFilter implements Filter {

	private static final ConfigValue<Boolean> redirectEnabled = new ConfigValue<>( ConfigKey.LISTENER_SSL_REDIRECT );

	private static String connectionType;

	private static int sslPort;

	private static boolean secureRequest;

	/**
	 * Default constructor.
	 */
	public SslRedirectFilter() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init( FilterConfig filterConfig ) throws ServletException {
		Configuration config = ConfigurationManager.getInstance().getCurrent();
		connectionType = config.get( ConfigKey.LISTENER_CONNECTION_TYPE );
		sslPort = ListenerSettings.getSslPort( config );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "only protocol is changed")
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
			throws IOException, ServletException {

		if( redirectEnabled.get() && secureRequest && "plain_and_secure".equals( connectionType ) ) {
			HttpServletRequest proxyRequest = ProxyHttpServletRequest.wrapRequestIfNeeded(
					(HttpServletRequest)request );

			StringBuffer urlBuffer = proxyRequest.getRequestURL();
			try {
				URL url = new URL( urlBuffer.toString() );
				String protocol = url.getProtocol();
				// Requests that already use https fall through to the chain, so a redirected
				// request is not redirected again.
				if( protocol != null && protocol.toLowerCase().equals( "http" ) ) {
					String file = url.getFile();
					String query = proxyRequest.getQueryString();
					if( query != null ) {
						file = file + '?' + query;
					}
					URL https = new URL( "https", url.getHost(), sslPort == 443 ? -1 : sslPort, file );
					((HttpServletResponse)response).sendRedirect( https.toString() );
					return;
				}
			} catch( MalformedURLException | IllegalArgumentException e ) {
				// A URL that cannot be parsed is logged at debug level, and the request continues
				// unredirected.
				WebLog.LOG.debug( e );
			}
		}
		// no SSL redirect, continue in the filter stack.
		chain.doFilter( request, response );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
	}

	/**
	 * Set secure type.
	 *
	 * @param secureURL the secure URL
	 */
	static void detectHttps( @Nonnull String secureURL ) {
		secureRequest = secureURL.contains( "https://" );
	}
}
