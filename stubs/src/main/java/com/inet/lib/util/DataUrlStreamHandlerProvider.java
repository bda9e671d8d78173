// Stand-in for the host server (not the real framework): handler for data: URLs (RFC 2397).
package com.inet.lib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Makes "data:" URLs readable. Registered in META-INF/services/java.net.spi.URLStreamHandlerProvider so
 * that {@code new URL( "data:..." )} works when this class is on the class path; the URLs made by
 * {@link IOFunctions#getDataUrl(String, byte[])} carry the handler themselves.
 */
public class DataUrlStreamHandlerProvider extends URLStreamHandlerProvider
{
    static final URLStreamHandler HANDLER = new DataHandler();

    @Override
    public URLStreamHandler createURLStreamHandler( String protocol )
    {
        return "data".equalsIgnoreCase( protocol ) ? HANDLER : null;
    }

    /**
     * Keeps everything after "data:" as the path, so that nothing of the content is changed.
     */
    private static class DataHandler extends URLStreamHandler
    {
        @Override
        protected void parseURL( URL u, String spec, int start, int limit )
        {
            setURL( u, "data", null, -1, null, null, spec.substring( start, limit ), null, u.getRef() );
        }

        @Override
        protected URLConnection openConnection( URL u )
        {
            return new DataConnection( u );
        }
    }

    /**
     * Decodes the content of the URL: "mediatype[;base64],data".
     */
    private static class DataConnection extends URLConnection
    {
        private byte[] data;

        DataConnection( URL url )
        {
            super( url );
        }

        @Override
        public void connect() throws IOException
        {
            if( connected )
            {
                return;
            }
            String path = getURL().getPath();
            int comma = path.indexOf( ',' );
            if( comma < 0 )
            {
                throw new IOException( "Malformed data URL, no ',' found" );
            }
            byte[] body = percentDecode( path.substring( comma + 1 ) );
            try
            {
                data = path.substring( 0, comma ).endsWith( ";base64" ) ? Base64.getMimeDecoder().decode( body ) : body;
            }
            catch( IllegalArgumentException e )
            {
                throw new IOException( "Malformed data URL: " + e.getMessage(), e );
            }
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            connect();
            return new ByteArrayInputStream( data );
        }

        private static byte[] percentDecode( String text )
        {
            byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
            ByteArrayOutputStream out = new ByteArrayOutputStream( bytes.length );
            for( int i = 0; i < bytes.length; i++ )
            {
                if( bytes[i] == '%' && i + 2 < bytes.length
                    && Character.digit( bytes[i + 1], 16 ) >= 0 && Character.digit( bytes[i + 2], 16 ) >= 0 )
                {
                    out.write( Character.digit( bytes[i + 1], 16 ) * 16 + Character.digit( bytes[i + 2], 16 ) );
                    i += 2;
                }
                else
                {
                    out.write( bytes[i] );
                }
            }
            return out.toByteArray();
        }
    }
}
