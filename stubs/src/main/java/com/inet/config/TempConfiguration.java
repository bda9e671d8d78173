// Stand-in for the host server (not the real framework): a configuration that lives in memory only.
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * A configuration that is not stored anywhere, e.g. to compute values from a few settings.
 */
public class TempConfiguration extends Configuration
{
    /**
     * Create an empty configuration.
     *
     * @param name the name of the configuration; it only tells the purpose
     */
    public TempConfiguration( @Nonnull String name )
    {
        super( null );
    }
}
