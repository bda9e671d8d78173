// Stand-in for the host server (not the real framework): the user manager (no users in the stand-in).
package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;

/**
 * The manager of the users. The stand-in host has only the local administrator and keeps no users.
 */
public class UserManager
{
    private static final UserManager INSTANCE = new UserManager();

    private UserManager()
    {
    }

    /**
     * The user manager.
     *
     * @return the manager
     */
    @Nonnull
    public static UserManager getInstance()
    {
        return INSTANCE;
    }
}
