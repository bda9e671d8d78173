// Stand-in for the host server (not the real framework): session listener that forwards to the registered ones.
package com.inet.http;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import com.inet.plugin.ServerPluginManager;

/**
 * Forwards session events to all {@link HttpSessionListener}s registered as extension.
 */
public class ExpandableHttpSessionListener implements HttpSessionListener
{
    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        for( HttpSessionListener listener : ServerPluginManager.getInstance().get( HttpSessionListener.class ) )
        {
            listener.sessionCreated( se );
        }
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        for( HttpSessionListener listener : ServerPluginManager.getInstance().get( HttpSessionListener.class ) )
        {
            listener.sessionDestroyed( se );
        }
    }
}
