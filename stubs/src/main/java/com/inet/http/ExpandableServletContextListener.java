// Stand-in for the host server (not the real framework): context listener that forwards to the registered ones.
package com.inet.http;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import com.inet.plugin.ServerPluginManager;

/**
 * Forwards servlet context events to all {@link ServletContextListener}s registered as extension.
 */
public class ExpandableServletContextListener implements ServletContextListener
{
    @Override
    public void contextInitialized( ServletContextEvent sce )
    {
        for( ServletContextListener listener : ServerPluginManager.getInstance().get( ServletContextListener.class ) )
        {
            listener.contextInitialized( sce );
        }
    }

    @Override
    public void contextDestroyed( ServletContextEvent sce )
    {
        for( ServletContextListener listener : ServerPluginManager.getInstance().get( ServletContextListener.class ) )
        {
            listener.contextDestroyed( sce );
        }
    }
}
