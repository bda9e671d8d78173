// Stand-in for the host server (not the real framework): request listener that forwards to the registered ones.
package com.inet.http;

import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;

import com.inet.plugin.ServerPluginManager;

/**
 * Forwards request events to all {@link ServletRequestListener}s registered as extension.
 */
public class ExpandableServletRequestListener implements ServletRequestListener
{
    @Override
    public void requestInitialized( ServletRequestEvent sre )
    {
        for( ServletRequestListener listener : ServerPluginManager.getInstance().get( ServletRequestListener.class ) )
        {
            listener.requestInitialized( sre );
        }
    }

    @Override
    public void requestDestroyed( ServletRequestEvent sre )
    {
        for( ServletRequestListener listener : ServerPluginManager.getInstance().get( ServletRequestListener.class ) )
        {
            listener.requestDestroyed( sre );
        }
    }
}
