// Stand-in for the host server (not the real framework): a version number.
package com.inet.shared.utils;

import javax.annotation.Nonnull;

/**
 * A version number such as {@code 26.10.216}.
 */
public class Version
{
    private final String version;

    /**
     * Creates a version.
     *
     * @param version the version text
     */
    public Version( @Nonnull String version )
    {
        this.version = version;
    }
}
