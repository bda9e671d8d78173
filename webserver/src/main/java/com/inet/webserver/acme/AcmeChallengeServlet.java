package com.inet.webserver.acme;

import com.inet.http.PluginServlet;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.shared.servlet.ServletUtils;
import com.inet.webserver.WebLog;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Serves the &quot;HTTP&quot; challenge for the ACME client, see {@link AcmeClient#obtainCertificate}.
 */
public class AcmeChallengeServlet implements PluginServlet {

  @Override
  @Nonnull
  public String getPathSpec() {
    return "/.well-known/acme-challenge";
  }

  @Override
  public void init( @Nonnull ServletConfig config ) throws ServletException {
  }

  @Override
  public void destroy() {
    // remove all stored challenges
    Persistence.getInstance().resolve( "/.well-known/acme-challenge" ).deleteTree();
  }

  @Override
  public void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp )
      throws ServletException, IOException {
    // getPathInfo is the part after the servlet path, so a request for
    // /.well-known/acme-challenge/abc yields "/abc" and the token "abc".
    String path = req.getPathInfo();
    // Only a leading-slash path that is not a traversal is looked up; everything else falls
    // through to the not-found answer.
    if( path != null && path.startsWith( "/" ) && !IOFunctions.isPathTraversal( path ) ) {
      byte[] challenge = loadChallenge( path.substring( 1 ) );
      if( challenge != null ) {
        resp.getOutputStream().write( challenge );
        return;
      }
    }
    // Reached for a missing path, a rejected path or a token with no stored value, so all three
    // answer the same way.
    ServletUtils.sendFileNotExist( req, resp );
  }

  /**
   * Store an challenge into the server to make is accessible.
   * 
   * @param location location of the challenge
   * @param data data of the challenge
   */
  public static void storeChallenge( @Nonnull String location, byte @Nonnull [] data ) {
    Persistence persistence = Persistence.getInstance();
    // The token becomes the entry name below the challenge root, the same entry loadChallenge
    // reads and removeChallenge deletes.
    persistence.resolve( "/.well-known/acme-challenge" ).resolve( location ).setBytes( data );
  }

  /**
   * Remove a challenge form the server.
   * 
   * @param location URL of the challenge to remove
   */
  public static void removeChallenge( @Nonnull String location ) {
    Persistence persistence = Persistence.getInstance();
    persistence.resolve( "/.well-known/acme-challenge" ).resolve( location ).deleteValue();
  }

  private static byte[] loadChallenge( @Nonnull String location ) {
    try {
      // Any failure while reading is logged at debug level and treated as a missing token.
      return Persistence.getInstance().resolve( "/.well-known/acme-challenge" ).resolve( location ).getBytes();
    } catch( Throwable e ) {
      // ignore at the end is return that the file is not exist
      WebLog.LOG.debug( e );
    }
    return null;
  }
}
