/*
 * Holds the certificates the web server uses in one shared instance and returns null until
 * setCertificates is first called.
 */
package com.inet.webserver.internal;

import com.inet.webserver.api.WebServerInfo;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;

/**
 * Implementation for the web server
 *
 */
public class WebServerInfoImpl implements WebServerInfo
{

  /**
   * Singleton
   */
  public static WebServerInfoImpl INSTANCE = new WebServerInfoImpl();

  private Collection<? extends Certificate> certificates;

  private WebServerInfoImpl()
  {
  }

  public void setCertificates( Collection<? extends Certificate> certs )
  {
    // Stores a read-only view of the given collection; a null argument throws
    // NullPointerException.
    this.certificates = Collections.unmodifiableCollection( certs );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<? extends Certificate> getCertificates()
  {
    return certificates;
  }

}
