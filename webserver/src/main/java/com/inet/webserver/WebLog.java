package com.inet.webserver;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Holds the web server's single shared logger as a static constant.
 */
public class WebLog
{

  /**
   * Logger of the web server.
   */
  public static final Logger LOG = LogManager.getLogger( "Webserver" );

}
