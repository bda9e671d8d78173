// Stand-in for the host server (not the real framework): identifiers of this machine.
package com.inet.config;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Identifies the machine the server runs on.
 */
public class SystemID
{
    /**
     * The IDs of this machine: the hardware addresses of its physical network interfaces as hex text, sorted.
     *
     * @return the IDs, empty if the machine has none
     */
    @Nonnull
    public static List<String> get()
    {
        List<String> ids = new ArrayList<>();
        try
        {
            for( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
            {
                byte[] mac = ni.getHardwareAddress();
                if( mac == null || mac.length == 0 || ni.isLoopback() || ni.isVirtual() )
                {
                    continue;
                }
                StringBuilder id = new StringBuilder();
                for( byte b : mac )
                {
                    id.append( String.format( "%02x", b & 0xff ) );
                }
                if( !ids.contains( id.toString() ) )
                {
                    ids.add( id.toString() );
                }
            }
        }
        catch( SocketException e )
        {
            // no interfaces can be listed
        }
        Collections.sort( ids );
        return ids;
    }
}
