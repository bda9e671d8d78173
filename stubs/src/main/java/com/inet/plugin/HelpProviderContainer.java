// Stand-in for the host server (not the real framework): receives the help providers of the plugins.
package com.inet.plugin;

import javax.annotation.Nonnull;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Receives the help providers of the plugins, see {@link ServerPlugin#registerHelp(HelpProviderContainer)}.
 */
public interface HelpProviderContainer
{
    /**
     * Adds a help provider.
     *
     * @param provider the provider
     * @param pluginIds the ids of the plugins the help belongs to
     */
    void add( @Nonnull HelpProviderImpl provider, @Nonnull String... pluginIds );
}
