// Stand-in for the host server (not the real framework): a piece of code run by the plugin manager.
package com.inet.plugin;

/**
 * Code that the plugin manager runs, see {@link ServerPluginManager#runIfPluginLoaded(String, Executable)}.
 */
public interface Executable
{
    /**
     * Runs the code.
     */
    void execute();
}
