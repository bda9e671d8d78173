// Stand-in for the host server (not the real framework): locates the base directory of the server.
package com.inet.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * The base directory of the server, where configuration and persistence live.
 */
public class BaseLocator
{
    private static BaseLocator baseDirectory;

    private final File dir;

    private BaseLocator( @Nonnull File dir )
    {
        this.dir = dir.getAbsoluteFile();
    }

    /**
     * Sets the base directory; called by the launcher (and tests) before anything else.
     *
     * @param dir the base directory
     */
    public static synchronized void setBaseDirectory( @Nonnull File dir )
    {
        baseDirectory = new BaseLocator( dir );
    }

    /**
     * The base directory.
     *
     * @return the base directory
     * @throws IllegalStateException if it was not set
     */
    @Nonnull
    public static synchronized BaseLocator getBaseDirectory()
    {
        if( baseDirectory == null )
        {
            throw new IllegalStateException( "The base directory was not set" );
        }
        return baseDirectory;
    }

    /**
     * The absolute path of the directory.
     *
     * @return the path
     */
    @Nonnull
    public String getPath()
    {
        return dir.getPath();
    }

    /**
     * The file URL of the directory.
     *
     * @return the URL
     * @throws MalformedURLException if the path gives no valid URL
     */
    @Nonnull
    public URL getURL() throws MalformedURLException
    {
        return dir.toURI().toURL();
    }
}
