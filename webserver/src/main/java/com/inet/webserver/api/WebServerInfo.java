package com.inet.webserver.api;

import com.inet.annotations.InternalApi;

import java.security.cert.Certificate;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * The WebServer Info is a api to the web server.
 * For example from the web server module.
 *
 */
@InternalApi
public interface WebServerInfo
{
  /**
   * Get the certificates that are used by the webserver.
   *
   * @return the certificates if any, otherwise NULL
   */
  @Nullable
  public Collection<? extends Certificate> getCertificates();
}
