// Stand-in for the host server (not the real framework): extension that decides about request origins.
package com.inet.http;

import javax.annotation.Nonnull;

/**
 * Extension that decides whether requests from a foreign origin (e.g. web sockets) are allowed.
 */
public interface OriginChecker
{
    /**
     * Whether the origin is allowed.
     *
     * @param origin the value of the Origin header
     * @return true if allowed
     */
    boolean checkOrigin( @Nonnull String origin );
}
