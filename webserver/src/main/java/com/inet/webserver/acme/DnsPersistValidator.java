package com.inet.webserver.acme;

import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.net.IDN;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.shredzone.acme4j.challenge.DnsPersist01Challenge;
import org.shredzone.acme4j.exception.AcmeException;

/**
 * Validation helpers for dns-persist-01 ACME challenges.
 */
public final class DnsPersistValidator {

  /**
   * Normalize an ACME identifier to a lower-case ASCII DNS name.
   *
   * @param domain domain from webserver user input
   * @return normalized domain name
   */
  public static String normalizeDomain( String domain ) {
    // Rejects null, empty and space-padded input before any other check.
    if( domain == null || domain.isEmpty() || domain.trim().length() != domain.length() ) {
      throw new IllegalArgumentException( "domain must not be empty or contain surrounding whitespace" );
    }
    if( domain.indexOf( '*' ) >= 0 || domain.endsWith( "." ) ) {
      throw new IllegalArgumentException( "wildcard and trailing-dot names are not supported" );
    }
    // A dot at index 0 or no dot at all counts as a single-label name; "a.b" passes.
    if( domain.indexOf( ':' ) >= 0 || isIpAddress( domain ) || domain.indexOf( '.' ) < 1 ) {
      throw new IllegalArgumentException( "IP and single-label names are not supported" );
    }
    String normalized;
    try {
      normalized = IDN.toASCII( domain, IDN.USE_STD3_ASCII_RULES ).toLowerCase( Locale.ROOT );
    } catch( IllegalArgumentException e ) {
      throw new IllegalArgumentException( "invalid domain: " + domain, e );
    }
    // 253 is the DNS name limit; it is checked after IDN conversion because punycode makes names
    // longer.
    if( normalized.length() > 253 || normalized.isEmpty() ) {
      throw new IllegalArgumentException( "domain has an invalid length" );
    }
    // The limit of -1 keeps empty labels, so "a..b" fails here.
    for( String label : normalized.split( "\\.", -1 ) ) {
      if( label.isEmpty() || label.length() > 63 || label.startsWith( "-" ) || label.endsWith( "-" ) ) {
        throw new IllegalArgumentException( "invalid DNS label: " + label );
      }
    }
    // The name with the "_validation-persist." prefix must also fit; for example a 234-character
    // domain gives 20 + 234 = 254 and is rejected.
    if( validationRecordLength( normalized ) > 253 ) {
      throw new IllegalArgumentException( "validation record name is too long" );
    }
    return normalized;
  }

  /**
   * Normalize a list of unique ACME identifiers.
   *
   * @param domains domains from webserver
   * @return normalized domains
   */
  public static String[] normalizeDomains( String[] domains ) {
    if( domains == null || domains.length == 0 ) {
      throw new IllegalArgumentException( "at least one domain is required" );
    }
    Set<String> normalized = new LinkedHashSet<>();
    for( String domain : domains ) {
      normalized.add( normalizeDomain( domain ) );
    }
    // Two inputs that normalize to the same name shrink the set and are rejected.
    if( normalized.size() != domains.length ) {
      throw new IllegalArgumentException( "duplicate domains are not supported" );
    }
    return normalized.toArray( new String[0] );
  }

  /**
   * Validate a list of unique ACME identifiers.
   *
   * @param domains domains from webserver
   */
  public static void validateDomains( String[] domains ) {
    normalizeDomains( domains );
  }

  private static int validationRecordLength( String domain ) {
    return "_validation-persist".length() + 1 + domain.length();
  }

  /**
   * Validate a dns-persist-01 challenge accepted from an ACME server.
   *
   * @param challenge ACME client challenge object
   */
  public static void validateChallenge( DnsPersist01Challenge challenge ) {
    if( challenge == null ) {
      throw new IllegalArgumentException( "challenge must not be null" );
    }
    Set<String> issuers = new HashSet<>();
    for( String issuer : challenge.getIssuerDomainNames() ) {
      String normalized = normalizeDomain( issuer );
      // Issuers must already be normalized; "Example.org" fails because it differs from
      // "example.org".
      if( !normalized.equals( issuer ) || !issuers.add( issuer ) ) {
        throw new IllegalArgumentException( "dns-persist-01 issuer name is not normalized or is duplicated" );
      }
    }
  }

  /**
   * Build the TXT value for a dns-persist-01 challenge.
   *
   * @param challenge ACME client challenge object
   * @return TXT value to publish
   */
  public static String buildTxtValue( DnsPersist01Challenge challenge ) {
    // use the first issuer name offered by the challenge
    String issuer = challenge.getIssuerDomainNames().get( 0 );
    return challenge.buildRData().issuerDomainName( issuer ).noQuotes().build();
  }

  /**
   * Verify that the computed dns-persist-01 RDATA matches the challenge binding.
   *
   * @param challenge ACME client challenge object
   * @param accountUri expected ACME account URI
   */
  public static void verifyBinding( @Nonnull DnsPersist01Challenge challenge, @Nonnull String accountUri ) {
    verifyAccountBinding( challenge.buildRData().noQuotes().build(), accountUri );
  }

  /**
   * Verify the generated TXT value before it is trigger to the ACME server.
   *
   * @param value TXT value to check
   * @param accountUri expected ACME account URI
   */
  public static void verifyAccountBinding( String value, String accountUri ) {
    if( value == null || accountUri == null || accountUri.isEmpty() ) {
      throw new IllegalArgumentException( "dns-persist-01 TXT value is not bound to the ACME account" );
    }
    String actual = null;
    // The limit of -1 keeps empty trailing parts; exactly one accounturi= part is allowed, and it
    // must match the URI exactly.
    for( String part : value.split( "; ", -1 ) ) {
      if( part.startsWith( "accounturi=" ) ) {
        if( actual != null ) {
          throw new IllegalArgumentException( "dns-persist-01 TXT value contains duplicate account bindings" );
        }
        actual = part.substring( "accounturi=".length() );
      }
    }
    if( !accountUri.equals( actual ) ) {
      throw new IllegalArgumentException( "dns-persist-01 TXT value is not bound to the ACME account" );
    }
  }

  private static boolean isIpAddress( String domain ) {
    String[] parts = domain.split( "\\.", -1 );
    if( parts.length != 4 ) {
      return false;
    }
    for( String part : parts ) {
      if( part.isEmpty() ) {
        return false;
      }
      for( int i = 0; i < part.length(); i++ ) {
        if( !Character.isDigit( part.charAt( i ) ) ) {
          return false;
        }
      }
    }
    return true;
  }

  static void verifyTxtRecord( @Nonnull String dnsValidation, @Nonnull String expectedValue ) throws AcmeException {
    try {
      Set<Set<String>> txts = queryTxtRecords( dnsValidation );
      Set<String> expected = splitTxtValues( expectedValue );
      // The record set must match exactly, ignoring order and spaces; extra properties in a record
      // make it a mismatch.
      if( !txts.contains( expected ) ) {
        throw new AcmeException( "TXT record check failed for " + dnsValidation
            + ( txts.isEmpty() ? " no TXT records were returned" : " TXT records has not the expected value" ) );
      }
    } catch( IOException e ) {
      throw new AcmeException( StringFunctions.getUserFriendlyErrorMessage( e ), e );
    }
  }

  /**
   * Query the TXT record of a specific DNS name.
   *
   * @param name the DNS name to query
   * @return All text entries, never returns null but can return an empty list
   */
  private static @Nonnull Set<Set<String>> queryTxtRecords( @Nonnull String name ) throws IOException {
    Hashtable<String, String> env = new Hashtable<>();
    env.put( "java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory" );
    // Limits retries so an unreachable name server fails fast.
    env.put( "com.sun.jndi.dns.timeout.retries", "1" );

    InitialDirContext ictx = null;
    String domain = name;
    String server = null;
    Set<Set<String>> records = new HashSet<>();

    try {
      for( ;; ) {
        try {
          if( server != null ) {
            env.put( Context.PROVIDER_URL, server );
          }
          // Performs a DNS query (can take up to the timeout)
          ictx = new InitialDirContext( env );

          // Always queries the original name; only the server changes between passes.
          Attributes attrs = ictx.getAttributes( name, new String[]{"TXT"} );
          Attribute attribute = attrs.get( "TXT" );
          if( attribute == null ) {
            throw new NameNotFoundException();
          }
          @SuppressWarnings("unchecked")
          NamingEnumeration<String> en = (NamingEnumeration<String>)attribute.getAll();
          while( en.hasMore() ) {
            records.add( splitTxtValues( unquoteTxt( String.valueOf( en.next() ) ) ) );
          }
          break;
        } catch( NameNotFoundException e ) {
          // Start with a particular nameserver if this is a
          // sub-domain and not the top-level domain.
          for( ;; ) {
            int i = domain.indexOf( '.' );
            // Stops when no parent with at least two labels is left, returning what was collected
            // so far, which may be empty.
            if( i <= 0 || domain.indexOf( '.', i + 1 ) <= 0 ) {
              // No more dots or only a single trailing dot left
              return records;
            }
            domain = domain.substring( i + 1 );
            try {
              // This will also follow and resolve CNAMEs
              Attributes attrs = ictx.getAttributes( domain, new String[]{"NS"} );
              Attribute attribute = attrs.get( "NS" );
              if( attribute == null ) {
                continue;
              }
              StringBuilder servers = new StringBuilder();
              @SuppressWarnings("unchecked")
              NamingEnumeration<String> en = (NamingEnumeration<String>)attribute.getAll();
              while( en.hasMore() ) {
                String ns = en.next();
                servers.append( "dns://" ).append( ns ).append( " " );
              }
              server = servers.toString().trim();
              break;
            } catch( NamingException ex ) {
              // Ignore and continue to walk up
            }
          }
          // release the context before querying the found name servers
          if( ictx != null ) {
            try {
              ictx.close();
            } catch( Exception ex ) {
              // Ignore on close
            }
          }
        } catch( Exception ex ) {
          // Any other failure, including missing TXT on a server that was already chosen and then
          // fails, becomes an IOException.
          throw new IOException( "Could not resolve TXT record " + name, ex );
        }
      }
    } finally {
      if( ictx != null ) {
        try {
          ictx.close();
        } catch( Exception e ) {
          // Ignore on close
        }
      }
    }
    return records;
  }

  static String unquoteTxt( @Nonnull String txt ) {
    String raw = txt.trim();
    // Unquoted values are returned trimmed and otherwise as they are.
    if( !raw.startsWith( "\"" ) ) {
      return raw;
    }
    StringBuilder value = new StringBuilder();
    boolean quoted = false;
    boolean escaped = false;
    for( int i = 0; i < raw.length(); i++ ) {
      char c = raw.charAt( i );
      if( escaped ) {
        value.append( c );
        escaped = false;
        continue;
      }
      // A backslash escapes the next character only inside quotes; "\"a\" \"b\"" gives "ab".
      if( quoted && c == '\\' ) {
        escaped = true;
        continue;
      }
      if( c == '"' ) {
        quoted = !quoted;
        continue;
      }
      if( quoted ) {
        value.append( c );
      } else if( !Character.isWhitespace( c ) ) {
        // Text outside quotes, or an unbalanced quote or escape, returns the raw value as it is.
        return raw;
      }
    }
    if( quoted || escaped ) {
      return raw;
    }
    return value.toString();
  }

  private static @Nonnull Set<String> splitTxtValues( @Nonnull String value ) {
    final Set<String> props = new HashSet<>();
    // Empty parts are dropped and each part is trimmed, so "a; b;" gives {a, b}.
    String[] parts = value.split( ";" );
    for( String part : parts ) {
      String prop = part.trim();
      if( !prop.isEmpty() ) {
        props.add( prop );
      }
    }
    return props;
  }

}
