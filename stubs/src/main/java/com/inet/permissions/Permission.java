// Stand-in for the host server (not the real framework): a named permission.
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * A permission; there is exactly one instance per name.
 */
public final class Permission
{
    private static final Map<String, Permission> PERMISSIONS = new ConcurrentHashMap<>();

    /** Permission to change the configuration of the server. */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String name;

    private Permission( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * The permission of a name, created on first use.
     *
     * @param name the name
     * @return the permission
     */
    @Nonnull
    public static Permission valueOfExistingOrCreate( @Nonnull String name )
    {
        return PERMISSIONS.computeIfAbsent( name, Permission::new );
    }

    @Override
    public String toString()
    {
        return name;
    }
}
