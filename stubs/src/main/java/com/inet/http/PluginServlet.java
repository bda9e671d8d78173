// Stand-in for the host server (not the real framework): a servlet of a plugin below a path.
package com.inet.http;

import java.io.IOException;

import javax.annotation.Nonnull;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Extension: a servlet that the {@link PluginDispatcherServlet} calls for all requests below its path.
 */
public interface PluginServlet
{
    /**
     * The path the servlet serves, e.g. {@code /api}; it becomes the servlet path, the rest the path info.
     *
     * @return the path, starting with '/'
     */
    @Nonnull
    String getPathSpec();

    /**
     * Called when the web server starts.
     *
     * @param config the configuration of the dispatcher servlet
     * @throws ServletException if the servlet cannot start
     */
    void init( @Nonnull ServletConfig config ) throws ServletException;

    /**
     * Called when the web server stops.
     */
    void destroy();

    /**
     * Serves a request.
     *
     * @param req the request
     * @param resp the response
     * @throws ServletException on a servlet error
     * @throws IOException on an I/O error
     */
    void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp ) throws ServletException, IOException;
}
