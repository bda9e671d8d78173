// Stand-in for the host server (not the real framework): a help page of a plugin.
package com.inet.plugin.help;

import javax.annotation.Nonnull;

import com.inet.permissions.Permission;

/**
 * A help page of a plugin. The stand-in host shows no help; the values are only kept.
 */
public abstract class HelpProviderImpl
{
    private final String name;

    private final int helpId;

    private final boolean listed;

    private final Permission[] permissions;

    /**
     * Creates a help provider.
     *
     * @param name the name of the help
     * @param helpId the id of the help page
     * @param listed whether the help is listed in the contents
     * @param permissions the permissions of which a user needs one to see the help
     */
    public HelpProviderImpl( @Nonnull String name, int helpId, boolean listed, @Nonnull Permission... permissions )
    {
        this.name = name;
        this.helpId = helpId;
        this.listed = listed;
        this.permissions = permissions;
    }

    @Override
    public String toString()
    {
        return name + " (" + helpId + ( listed ? ", listed" : "" ) + ", " + permissions.length + " permission(s))";
    }
}
