/*
 * A diagnostic dump widget that streams the embedded web server's own dump as a plain-text
 * download. The labels come from the web server message bundle, and generateDump prepares nothing.
 * includeDump sets the response headers, fetches the current WebServer from the supplier and lets
 * it write directly into the response body.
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
 * Generates a Dump of the Jetty Server and its configuration for Diagnostics purposes.
 */
public class JettyDumpWidget implements DumpWidgetExtension
{
  /**
   * Localized messages.
   */
  public static final I18nMessages MESSAGES = new I18nMessages( "com.inet.webserver.internal.i18n.webserver",
                                                                JettyDumpWidget.class );

  /**
   * Queried on every includeDump call rather than once, so each dump uses the WebServer instance
   * current at that moment.
   */
  private Supplier<WebServer> webServerSupplier;

  /**
   * @param webServerSupplier to get the webserver instance
   */
  public JettyDumpWidget( @Nonnull Supplier<WebServer> webServerSupplier )
  {
    this.webServerSupplier = webServerSupplier;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey()
  {
    return "jettydump";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle()
  {
    return MESSAGES.getMsg( "jettydump.title" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return MESSAGES.getMsg( "jettydump.desc" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getButtonLabel()
  {
    return MESSAGES.getMsg( "jettydump.button" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generateDump() throws IOException
  {
    // nothing to prepare, the dump is written in includeDump
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void includeDump( HttpServletResponse response ) throws IOException
  {
    // Encoding, type, disposition and status are set before the output stream is opened and
    // written, because headers cannot change once the response is committed.
    response.setCharacterEncoding( "UTF-8" );
    response.setContentType( "text/plain; charset=utf-8" );
    ServletUtils.setContentDisposition( response, "jettydump.txt", false );
    response.setStatus( HttpServletResponse.SC_OK );

    WebServer server = webServerSupplier.get();
    // The try-with-resources closes the UTF-8 writer whether dump returns or throws.
    try( UTF8StreamWriter utf8 = new UTF8StreamWriter( response.getOutputStream() ) )
    {
      server.dump( utf8 );
    }
  }

}
