/*
 * Redirects a plain HTTP request to the same host and path over HTTPS. This happens only while SSL
 * redirect is enabled, the listener runs both plain and secure connectors, and these use ports 80
 * and 443. Every other request goes down the filter chain unchanged.
 */
package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter that redirects an incoming non-HTTPS request (on port 80) to HTTPS.
 */
public class HttpsRedirectFilter implements Filter {
  
  private static final ConfigValue<Boolean> sslRedirect =  new ConfigValue<>( ConfigKey.LISTENER_SSL_REDIRECT );
  private static final ConfigValue<String>  connectionType = new ConfigValue<>( ConfigKey.LISTENER_CONNECTION_TYPE );
  

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // nothing to do
  }

  @Override
  @SuppressWarnings("deprecation")
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

    if (sslRedirect.get() && "plain_and_secure".equals(connectionType.get())) {
      final Configuration configuration = ConfigurationManager.getInstance().getCurrent();
      // Any other port pair skips the redirect, because the target URL leaves the port out and so
      // can only point at 443.
      if (ListenerSettings.getPlainPort(configuration) == 80 && ListenerSettings.getSslPort(configuration) == 443) {
        ProxyHttpServletRequest req = ProxyHttpServletRequest.wrapRequestIfNeeded((HttpServletRequest) request);
        final URL url = new URL(req.getRequestURL().toString());
        final String protocol = url.getProtocol();
        if (protocol != null && protocol.toLowerCase().equals("http")) {
          // Port -1 leaves the port out, so the browser uses 443. The request URL holds only the
          // path, so the query string is added to it.
          final String query = req.getQueryString();
          final URL httpsURL = new URL("https", url.getHost(), -1, query == null ? url.getFile() : url.getFile() + '?' + query);
          HttpServletResponse res = (HttpServletResponse) response;
          res.sendRedirect(httpsURL.toString());
          // Returning here stops the chain, so no servlet handles the plain request.
          return;
        }
      }
    }
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {
    // nothing to do
  }

}
