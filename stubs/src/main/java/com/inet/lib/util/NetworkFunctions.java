// Stand-in for the host server (not the real framework): host name lookups.
package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host name lookups.
 */
public class NetworkFunctions
{
    /**
     * The fully qualified name of the local host, "localhost" if it cannot be resolved.
     *
     * @return the host name
     */
    public static String getCanonicalLocalHostName()
    {
        try
        {
            return getCanonicalHostName( InetAddress.getLocalHost() );
        }
        catch( UnknownHostException e )
        {
            return "localhost";
        }
    }

    /**
     * The fully qualified name of an address (reverse lookup); the address text if there is no name.
     *
     * @param address the address
     * @return the host name
     */
    public static String getCanonicalHostName( InetAddress address )
    {
        return address.getCanonicalHostName();
    }
}
