// Stand-in for the host server (not the real framework): the help page of the configuration.
package com.inet.plugin.help;

import javax.annotation.Nonnull;

import com.inet.permissions.Permission;

/**
 * The help of the configuration.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl
{
    /**
     * Creates the help provider of the configuration.
     *
     * @param name the name of the help
     * @param helpId the id of the help page
     * @param permission the permission needed to see the help
     */
    public ConfigHelpProvider( @Nonnull String name, int helpId, @Nonnull Permission permission )
    {
        super( name, helpId, true, permission );
    }
}
