// Stand-in for the host server (not the real framework): a plugin servlet announced through multicast DNS.
package com.inet.http;

import javax.annotation.Nonnull;

/**
 * Extension: a plugin servlet that the web server announces in the local network through multicast DNS.
 */
public interface MDNSServletService extends PluginServlet
{
    /**
     * The DNS-SD service type, e.g. {@code _http._tcp.local.}.
     *
     * @return the service type
     */
    @Nonnull
    String getMDNSServiceType();
}
