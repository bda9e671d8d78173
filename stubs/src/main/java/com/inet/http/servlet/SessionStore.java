// Stand-in for the host server (not the real framework): the request the current thread is serving.
package com.inet.http.servlet;

import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Gives access to the request the current thread is serving.
 */
public class SessionStore
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * The request the current thread is serving.
     *
     * @return the request or null outside a request
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest()
    {
        return REQUEST.get();
    }

    /**
     * Sets the request of the current thread; called by the dispatcher servlet around each request.
     *
     * @param request the request or null at the end of the request
     */
    public static void setHttpServletRequest( @Nullable HttpServletRequest request )
    {
        if( request == null )
        {
            REQUEST.remove();
        }
        else
        {
            REQUEST.set( request );
        }
    }
}
