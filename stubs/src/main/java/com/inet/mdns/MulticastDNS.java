// Stand-in for the host server (not the real framework): announces services in the local network (via JmDNS).
package com.inet.mdns;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Announces services of the server in the local network through multicast DNS (DNS-SD), using JmDNS.
 */
public class MulticastDNS
{
    private JmDNS jmdns;

    /**
     * Announces a service.
     *
     * @param serviceType the service type, e.g. {@code _http._tcp.local.}
     * @param name the instance name, optionally followed by "." and the service type
     * @param port the port of the service
     * @param url the URL of the service, announced as text
     * @throws IOException if multicast DNS cannot be started
     */
    public synchronized void publishService( @Nonnull String serviceType, @Nonnull String name, int port,
                                             @Nonnull String url ) throws IOException
    {
        if( jmdns == null )
        {
            jmdns = JmDNS.create();
        }
        String suffix = "." + serviceType;
        String instance = name.endsWith( suffix ) ? name.substring( 0, name.length() - suffix.length() ) : name;
        jmdns.registerService( ServiceInfo.create( serviceType, instance, port, url ) );
    }

    /**
     * Withdraws all announced services and stops multicast DNS.
     */
    public synchronized void close()
    {
        if( jmdns != null )
        {
            jmdns.unregisterAllServices();
            try
            {
                jmdns.close();
            }
            catch( IOException e )
            {
                // already closed
            }
            jmdns = null;
        }
    }
}
