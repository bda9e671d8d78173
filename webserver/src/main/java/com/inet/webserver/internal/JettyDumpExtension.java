/*
 * Adds a diagnostics dump widget that delivers the web server's internal state dump as a
 * plain-text download. The title, description and button label are read from the message bundle
 * through MSG. generateDump does nothing, so all the work happens in includeDump, which sets the
 * response headers and then writes the dump of the server the supplier returns at request time.
 */
package com.inet.webserver.internal;

import com.inet.classloader.I18nMessages;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.shared.servlet.ServletUtils;
import com.inet.webserver.WebServer;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Implementation of the jetty dump extension.
 */
public class JettyDumpExtension implements DumpWidgetExtension
{

    public static final I18nMessages MSG = new I18nMessages( "com.inet.webserver.internal.i18n.webserver", JettyDumpExtension.class );

    /**
     * Held as a supplier so the server is looked up on each includeDump call, not fixed at
     * construction.
     */
    private Supplier<WebServer> serverSupplier;

    /**
     * New instance of {@link JettyDumpExtension}.
     * 
     * @param serverSupplier the {@link Supplier} of the web server.
     */
    public JettyDumpExtension( @Nonnull Supplier<WebServer> serverSupplier )
    {
        this.serverSupplier = serverSupplier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        // Fixed key that identifies this widget among the dump extensions.
        return "jettydump";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return MSG.getMsg( "jettydump.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return MSG.getMsg( "jettydump.desc" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getButtonLabel()
    {
        return MSG.getMsg( "jettydump.button" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateDump() throws IOException
    {
        // not needed here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void includeDump( HttpServletResponse resp ) throws IOException
    {
        // The headers and status are set before the output stream is opened, because they can no
        // longer change once the body is committed.
        resp.setCharacterEncoding( "UTF-8" );
        resp.setContentType( "text/plain; charset=utf-8" );
        ServletUtils.setContentDisposition( resp, "jettydump.txt", false );
        resp.setStatus( HttpServletResponse.SC_OK );
        WebServer server = serverSupplier.get();
        // The writer is closed when the block ends, even if dump throws.
        try (UTF8StreamWriter writer = new UTF8StreamWriter( resp.getOutputStream() ))
        {
            server.dump( writer );
        }
    }
}
