// Stand-in for the host server (not the real framework): helpers for servlet responses.
package com.inet.shared.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Helpers for servlet responses.
 */
public class ServletUtils
{
    /**
     * Answers with 404; the page is made by the error handler of the web server.
     *
     * @param req the request
     * @param resp the response
     * @throws IOException if sending fails
     */
    public static void sendFileNotExist( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp )
        throws IOException
    {
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Sets the Content-Disposition header with the file name (also for non-ASCII names, RFC 6266).
     *
     * @param resp the response
     * @param filename the file name
     * @param inline true to show the content in the browser, false to offer it as download
     */
    public static void setContentDisposition( @Nonnull HttpServletResponse resp, @Nonnull String filename,
                                              boolean inline )
    {
        String ascii = filename.replaceAll( "[^\\x20-\\x7e]|[\"\\\\]", "_" );
        String encoded = URLEncoder.encode( filename, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        resp.setHeader( "Content-Disposition", ( inline ? "inline" : "attachment" ) + "; filename=\"" + ascii
            + "\"; filename*=UTF-8''" + encoded );
    }
}
