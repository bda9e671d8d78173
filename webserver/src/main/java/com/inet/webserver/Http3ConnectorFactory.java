package com.inet.webserver;

import com.inet.annotations.InternalApi;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Service that adds an HTTP/3 connector to the server.
 */
@InternalApi
public interface Http3ConnectorFactory
{

  /**
   * Add a new quic connector to the server.
   * 
   * @param server the server
   * @param listenerConnector the connector definition with infos about the ssl certificates.
   * @param httpConfiguration the config for http protocols
   * @param sslContextFactory the ssl context
   * @return the connector or null
   * @throws IOException if connector could not be initialized.
   */
  @Nullable
  AbstractConnector addHttp3Connector( @Nonnull Server server,
                                       @Nonnull ListenerConnector listenerConnector,
                                       @Nonnull HttpConfiguration httpConfiguration,
                                       @Nonnull SslContextFactory.Server sslContextFactory ) throws IOException;

}
