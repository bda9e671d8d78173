// Stand-in for the host server (not the real framework): description of the running application.
package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * Description of the application the plugins run in.
 */
public class ApplicationDescription
{
    private static final ApplicationDescription INSTANCE = new ApplicationDescription();

    private ApplicationDescription()
    {
    }

    /**
     * The description of the running application.
     *
     * @return the description
     */
    @Nonnull
    public static ApplicationDescription get()
    {
        return INSTANCE;
    }

    /**
     * The HTTP port the application uses when none is configured.
     *
     * @return the port
     */
    public int getDefaultPort()
    {
        return 9000;
    }
}
