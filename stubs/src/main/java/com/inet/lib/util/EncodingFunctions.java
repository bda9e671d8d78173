// Stand-in for the host server (not the real framework): URL encoding helpers.
package com.inet.lib.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes strings for use in URLs.
 */
public class EncodingFunctions
{
    /**
     * Encode a value for a URL query parameter (UTF-8, form encoding).
     *
     * @param value the value
     * @return the encoded value
     */
    public static String encodeUrlParameter( String value )
    {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    /**
     * Encode a URL path: every UTF-8 byte other than an unreserved character or '/' becomes %XX.
     *
     * @param path the path, e.g. "/my context"
     * @return the encoded path, e.g. "/my%20context"
     */
    public static String encodeUrlPath( String path )
    {
        StringBuilder builder = new StringBuilder();
        for( byte b : path.getBytes( StandardCharsets.UTF_8 ) )
        {
            char c = (char)(b & 0xFF);
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf( c ) >= 0 )
            {
                builder.append( c );
            }
            else
            {
                builder.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) )
                       .append( Character.toUpperCase( Character.forDigit( c & 0xF, 16 ) ) );
            }
        }
        return builder.toString();
    }
}
