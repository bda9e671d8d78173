// Stand-in for the host server (not the real framework): life cycle of a server plugin.
package com.inet.plugin;

/**
 * A plugin of the server. The host calls {@link #registerHelp}, {@link #registerExtension} and {@link #init}
 * at start, {@link #reset} at stop and {@link #restart} after a reset.
 */
public interface ServerPlugin
{
    /**
     * Registers the help pages of the plugin.
     *
     * @param container receives the help providers
     */
    void registerHelp( HelpProviderContainer container );

    /**
     * Registers the extensions of the plugin.
     *
     * @param spm the plugin manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Starts the plugin after all plugins have registered their extensions.
     *
     * @param spm the plugin manager
     */
    void init( ServerPluginManager spm );

    /**
     * Stops the plugin.
     */
    void reset();

    /**
     * Starts the plugin again after a reset.
     */
    void restart();
}
