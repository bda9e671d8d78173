// Stand-in for the host server (not the real framework): reads persistence: URLs of entries.
package com.inet.persistence;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens URLs of the form {@code persistence:/<entry name>} made by {@link PersistenceEntry#toURL()}; the
 * content is read from the persistence that made the URL.
 */
class PersistenceUrlHandler extends URLStreamHandler
{
    static final String PROTOCOL = "persistence";

    private final Persistence persistence;

    PersistenceUrlHandler( Persistence persistence )
    {
        this.persistence = persistence;
    }

    @Override
    protected URLConnection openConnection( URL url )
    {
        PersistenceEntry entry = persistence.resolve( url.getPath() );
        return new URLConnection( url )
        {
            @Override
            public void connect()
            {
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException
            {
                InputStream in = entry.getInputStream();
                if( in == null )
                {
                    throw new FileNotFoundException( url.toExternalForm() );
                }
                return in;
            }
        };
    }
}
