// Stand-in for the host server (not the real framework): event log of failed requests.
package com.inet.logging;

import javax.annotation.Nullable;

/**
 * Event logs of the request dispatching.
 */
public enum PluginDispatcherEventLog
{
    /**
     * Requests of the web server that ended with an error.
     */
    Webserver;

    /**
     * Logs a request that ended with an error status.
     *
     * @param status the HTTP status
     * @param port the port of the request URI
     * @param path the path
     * @param query the query or null
     * @param method the HTTP method
     * @param contentType the content type or null
     * @param contentLength the content length or -1
     * @param hostname the client host or null
     * @param userAgent the user agent or null
     */
    public void log( int status, int port, @Nullable String path, @Nullable String query, @Nullable String method,
                     @Nullable String contentType, long contentLength, @Nullable String hostname,
                     @Nullable String userAgent )
    {
        LogManager.getLogger( name() ).warn( "Request failed: status=" + status + " method=" + method + " port=" + port
            + " path=" + path + ( query == null ? "" : " query=" + query ) + " contentType=" + contentType
            + " contentLength=" + contentLength + " client=" + hostname + " userAgent=" + userAgent );
    }
}
