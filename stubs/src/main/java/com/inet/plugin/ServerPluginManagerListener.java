// Stand-in for the host server (not the real framework): listener for the end of a server start or restart.
package com.inet.plugin;

import javax.annotation.Nullable;

import com.inet.plugin.veto.VetoType;

/**
 * Listener registered as extension; informed when a start or restart of the server has finished.
 */
public interface ServerPluginManagerListener
{
    /**
     * Called when a start or restart has finished.
     *
     * @param vetoType null if it succeeded, else what was vetoed
     */
    void vetoFinished( @Nullable VetoType vetoType );
}
