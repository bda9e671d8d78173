package com.inet.webserver.structure;

import com.inet.config.ConfigKey;

/**
 * Configuration keys that are used by the web server.
 *
 */
public class ServerConfigKeys
{
  /**
   * These keys default to an empty string when nothing is configured.
   */
  public final static ConfigKey MAX_HEAP_MEMORY = new ConfigKey( "vm.maxHeapMemory", "", Integer.class );
  public final static ConfigKey USER_LANGUAGE = new ConfigKey( "vm.user.language", "", String.class );
  public final static ConfigKey USER_COUNTRY = new ConfigKey( "vm.user.country", "", String.class );
  public final static ConfigKey VM_ARGUMENTS = new ConfigKey( "vm.arguments", "", String.class );

  /**
   * The type of the SSL certificate definition.
   */
  public final static ConfigKey SSL_CERTIFICATE_TYPE = new ConfigKey( "listener.ssl.certificate.type", "fix", String.class );

  /**
   * The domains for the SSL certificate definition.
   */
  public final static ConfigKey SSL_DOMAINS = new ConfigKey( "listener.ssl.domains", "", String.class );

  /**
   * The allowed origin of the listener.
   */
  public final static ConfigKey ALLOW_ORIGIN = new ConfigKey( "listener.allow.origin", "", String.class );

}
