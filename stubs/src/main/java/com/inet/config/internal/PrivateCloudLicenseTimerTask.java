// Stand-in for the host server (not the real framework): licence-server check, always refuses (unlicensed).
package com.inet.config.internal;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks host names of the server against the licence server. There is no licence server and no licence here,
 * so every check refuses.
 */
public class PrivateCloudLicenseTimerTask
{
    /**
     * Whether the licence server knows the host of the URL.
     *
     * @param url the external URL of the server
     * @return always false
     */
    public static boolean isKnown( @Nonnull URL url )
    {
        return false;
    }

    /**
     * Whether the URL can be assigned as external URL of the server.
     *
     * @param url the external URL of the server
     * @return the reason why it cannot be assigned; never null because there is no licence
     */
    @Nullable
    public static String externalUrlAssignable( @Nonnull URL url )
    {
        return "The URL " + url + " cannot be assigned: the server is not licensed.";
    }
}
