// Stand-in for the host server (not the real framework): checks permissions against a granted set.
package com.inet.permissions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Checks whether the current user has a permission.
 */
public class SystemPermissionChecker
{
    private static volatile Set<Permission> granted = Set.of();

    /**
     * Whether the permission is granted.
     *
     * @param permission the permission
     * @return true if granted
     */
    public static boolean checkAccess( @Nonnull Permission permission )
    {
        return granted.contains( permission );
    }

    /**
     * Stand-in setter for the launcher and tests: the permissions that are granted from now on.
     *
     * @param permissions the granted permissions
     */
    public static void setGranted( @Nonnull Set<Permission> permissions )
    {
        granted = Set.copyOf( permissions );
    }
}
