package com.inet.webserver.acme;

import com.inet.config.SystemID;
import com.inet.error.ErrorCode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.webserver.WebLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.PollableResource;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Challenge;
import org.shredzone.acme4j.challenge.DnsPersist01Challenge;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;

/**
 * Client with the functionality of requesting certificates from a ACME servers.
 */
public class AcmeClient {

  private final String serverUri;

  /**
   * Shared by all instances and never reset here, so one failed server probe hides the ACME option
   * until restart.
   */
  private static boolean unavailable;

  /**
   * Null means not probed yet; an empty Optional means the server publishes no terms.
   */
  private static Optional<URI> termsOfService;

  /**
   * Create a client for the Let's Encrypt ACME server.
   */
  public AcmeClient() {
    this( "acme://letsencrypt.org" );
  }

  /**
   * Create
   * @param serverUri url of ACME Server, lets encrypt use acme://letsencrypt.org
   */
  public AcmeClient( String serverUri ) {
    this.serverUri = serverUri;
  }

  /**
   * Query the status of the ACME server. If the server can not be reached, the option should not be shown to the
   * user.
   * 
   * @return State of the ACME server. If false it does not make sense to show the tos in the admin panel.
   */
  public boolean isAvailable() {
    // Probes at most once, because getTermsOfService2 caches its result or sets unavailable.
    if( !unavailable ) {
      // trigger a test of the ACME server
      getTermsOfService2();
    }
    return !unavailable;
  }

  /**
   * @return url of document with the terms of service
   */
  public String getTermsOfService2() {
    if( unavailable ) {
      return "";
    }
    if( termsOfService == null ) {
      try {
        // create Session that trigger a https access, that test if the server is available
        Session session = createSession( serverUri );
        // Cached only on success; a failure sets unavailable instead, so later calls return ""
        // without a new probe.
        termsOfService = session.getMetadata().getTermsOfService();
      } catch( Throwable e ) {
        WebLog.LOG.debug( e );
        unavailable = true;
        return "";
      }
    }
    if( termsOfService.isEmpty() ) {
      return "";
    }

    return termsOfService.get().toString();
  }

  private Session createSession( String serverUri ) {
    // The session is built with this class's loader as context loader and the caller's loader is
    // always restored, even when construction throws.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
      return new Session( serverUri );
    } finally {
      Thread.currentThread().setContextClassLoader( cl );
    }
  }

  /**
   * Request an HTTPS certificate from the configured ACME host. This will create a certificate for the given domains
   * for the set label. Certificate and key files will be written to the {@link #certificateStore()} directory.
   *
   * @param domains The domain names to have on the certificate
   * @param createKeys false if the domain key should only crated if there is no domain key or true to create a new key
   * @throws Exception when anything went wrong
   */
  public void obtainCertificate( String[] domains, boolean createKeys ) throws Exception {
    // With createKeys true both the account key and the domain key are replaced, which also yields
    // a new ACME account.
    KeyPair userKeyPair = loadOrCreateKeyPair( "user.key", createKeys );
    Account acct = createAccount( userKeyPair );

    // Load or create a key pair for the domains. This should not be the
    // userKeyPair!
    KeyPair domainKeyPair = loadOrCreateKeyPair( "domain.key", createKeys );

    // Order the certificate, get the end-point for HTTP challenge tokens
    Order order = acct.newOrder().domains( domains ).create();

    // Perform the necessary authorizations
    for( Authorization auth : order.getAuthorizations() ) {
      // Authorizations that end with no http-01 challenge are skipped here; a failure then shows
      // up when the order is polled.
      authorizeHttp( auth );
    }

    // Generate a CSR for all the domains, and submit it to the order.
    order.execute( buildCsr( domains, domainKeyPair ) );

    // Polling starts only after the CSR is submitted, since the order cannot become valid before
    // finalization.
    waitForValid( order, () -> "Order failed... Giving up: " + order.getError() );

    // Get the certificate
    Certificate certificate = order.getCertificate();

    WebLog.LOG.info(
        "Success! The certificate for domains " + Arrays.toString( domains ) + " has been generated!" +
            " Certificate URI: " + certificate.getLocation() );

    // Write a combined file containing the certificate and chain.
    try( Writer fw = new OutputStreamWriter( certificateStore().resolve( "domain.crt" ).getOutputStream() ) ) {
      certificate.writeCertificate( fw );
    }
  }

  /**
   * Reset the persisted certificates and keys.
   */
  static public void resetCredentials() {
    certificateStore().resolve( "user.key" ).deleteValue();
    certificateStore().resolve( "domain.key" ).deleteValue();
    certificateStore().resolve( "domain.crt" ).deleteValue();
  }

  /**
   * Request an HTTPS certificate from the configured ACME host. This will create a certificate for the given domains
   * for the set label. Certificate and key files will be written to the {@link #certificateStore()} directory.
   *
   * @param domains The whitespace-separated domain names to have on the certificate
   * @throws Exception when anything went wrong
   */
  public void requestDnsCertificate( String domains ) throws Exception {
    KeyPair userKeyPair = loadOrCreateKeyPair( "user.key", false );
    Account account = createAccount( userKeyPair );
    final String accountUri = account.getLocation().toString();

    String[] domainList = domains.trim().split( "\\s+" );

    for( String domain : domainList ) {
      // All TXT records are checked before an order is created, so a missing record fails without
      // contacting the order endpoint.
      DnsPersistValidator.verifyTxtRecord( validationRecordName( domain ), accountBinding( accountUri ) );
    }

    Order order = account.newOrder().domains( domainList ).create();

    for( Authorization auth : order.getAuthorizations() ) {
      validateDnsAuthorization( auth, accountUri );
    }

    // Reuses an existing domain key and only creates one when none is stored.
    KeyPair domainKeyPair = loadOrCreateKeyPair( "domain.key", !certificateStore().resolve( "domain.key" ).exists() );
    order.execute( buildCsr( domainList, domainKeyPair ) );

    waitForValid( order, () -> "Order failed... Giving up: " + order.getError() );

    Certificate certificate = order.getCertificate();

    try( Writer fw = new OutputStreamWriter( certificateStore().resolve( "domain.crt" ).getOutputStream() ) ) {
      certificate.writeCertificate( fw );
    }
  }

  /**
   * Return the exact dns-persist-01 TXT records that must exist before issuing.
   *
   * @param domains space-separated list of DNS names
   * @return mapping from DNS validation name to required TXT value
   * @throws Exception on ACME account setup failures
   */
  public Map<String, String> getValidationRecords( String domains ) throws Exception {
    // Holds only the last computed name; the map carries the actual result.
    String dnsValidation = null;
    KeyPair userKeyPair = loadOrCreateKeyPair( "user.key", false );
    Account account = createAccount( userKeyPair );
    String accountUri = account.getLocation().toString();
    Map<String, String> tokenMap = new LinkedHashMap<>();
    String[] domainList = domains.trim().split( "\\s+" );
    for( String domain : domainList ) {
      dnsValidation = validationRecordName( domain );
      // Every domain maps to the same value, because the binding depends only on the account URI.
      tokenMap.put( dnsValidation, accountBinding( accountUri ) );
    }
    return tokenMap;
  }

  @Nonnull
  private static String validationRecordName( @Nonnull String domain ) {
    // Example: "example.com" gives "_validation-persist.example.com".
    return "_validation-persist." + domain;
  }

  @Nonnull
  private static String accountBinding( @Nonnull String accountUri ) {
    return "letsencrypt.org; accounturi=" + accountUri;
  }

  /**
   * Generates an RSA key pair and saves it encrypted to a PersistenceEntry.
   *
   * @param entry from where the key pair will be written
   * @return the generated key pair
   */
  private @Nonnull KeyPair createKeyPair( PersistenceEntry entry ) throws Exception {
    KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance( "RSA" );
    // 4096-bit RSA is used for both the account key and the domain key.
    keyPairGen.initialize( 4096 );
    KeyPair keyPair = keyPairGen.generateKeyPair();
    JcePEMEncryptorBuilder encryptorBuilder = new JcePEMEncryptorBuilder( "AES-256-CBC" );
    encryptorBuilder.setProvider( new BouncyCastleFipsProvider() );
    // The PEM is encrypted with the system-derived password, so loadKeyPair must be able to derive
    // the same password.
    PEMEncryptor encryptor = encryptorBuilder.build( getKeyPassword() );
    try( JcaPEMWriter pemWriter = new JcaPEMWriter( new OutputStreamWriter( entry.getOutputStream() ) ) ) {
      pemWriter.writeObject( keyPair, encryptor );
    }
    return keyPair;
  }

  /**
   * Loads a key pair from a persistence entry. An encrypted key pair is decrypted with the key password.
   *
   * @param entry from where the key pair will be loaded
   * @return the loaded key pair
   */
  private KeyPair loadKeyPair( PersistenceEntry entry ) throws Exception {
    try( PEMParser parser = new PEMParser( new InputStreamReader( entry.getInputStream() ) ) ) {
      Object object = parser.readObject();
      PEMKeyPair pemKeyPair;
      if( object instanceof PEMEncryptedKeyPair ) {
        PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair)object;
        PEMDecryptorProvider provider =
            ( new JcePEMDecryptorProviderBuilder() ).setProvider( new BouncyCastleFipsProvider() ).build(
                getKeyPassword() );
        pemKeyPair = encryptedKeyPair.decryptKeyPair( provider );
      } else {
        // Unencrypted PEM key pairs, for example ones stored through storeUserKey, are accepted
        // too; any other PEM object fails with a ClassCastException.
        pemKeyPair = (PEMKeyPair)object;
      }
      return new JcaPEMKeyConverter().getKeyPair( pemKeyPair );
    }
  }

  /**
   * Generates a CSR for all of the given domains.
   * 
   * @throws IOException if anything went wrong
   */
  private byte[] buildCsr( String[] domains, KeyPair keyPair ) throws IOException {
    try {
      // Prepare a set of domains to put on the CSR
      X500NameBuilder x500NameBuilder = new X500NameBuilder( X500Name.getDefaultStyle() );
      // Every domain becomes a DNS subject alternative name; the subject itself stays empty.
      GeneralName[] gens = new GeneralName[domains.length];
      for( int i = 0; i < domains.length; i++ ) {
        gens[i] = new GeneralName( GeneralName.dNSName, domains[i] );
      }
      GeneralNames subjectAltNames = new GeneralNames( gens );
      PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
          x500NameBuilder.build(), keyPair.getPublic() );

      // Add the subject alternative names extension.
      ExtensionsGenerator extGen = new ExtensionsGenerator();
      extGen.addExtension( Extension.subjectAlternativeName, false, subjectAltNames );
      p10Builder.addAttribute( PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate() );

      // Sign the CSR with the same keys that we generated it with.
      JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder( "SHA256withRSA" );
      return p10Builder.build( csBuilder.build( keyPair.getPrivate() ) ).getEncoded();
    } catch( OperatorCreationException e ) {
      throw new IOException( "Could not generate CSR", e );
    }
  }

  private static PersistenceEntry certificateStore() {
    // Holds user.key, domain.key and domain.crt.
    return Persistence.getInstance().resolve( "acme_certificates" );
  }

  /**
   * Get the URL of the certificate
   * 
   * @return URL or null if not exist
   */
  public static URL getCertificateUrl() {
    PersistenceEntry entry = certificateStore().resolve( "domain.crt" );
    if( entry.exists() ) {
      return entry.toURL();
    }
    return null;
  }

  /**
   * Get the URL of the certificate key
   * 
   * @return URL or null if not exist
   */
  public static URL getDomainKeyUrl() {
    PersistenceEntry entry = certificateStore().resolve( "domain.key" );
    if( entry.exists() ) {
      return entry.toURL();
    }
    return null;
  }

  /**
   * Get the URL of the user key
   * @return URL or null if not exist
   * @throws IOException if resolving the entry failed
   */
  public static URL getUserKeyUrl() throws IOException {
    PersistenceEntry entry = certificateStore().resolve( "user.key" );
    if( entry.exists() ) {
      return entry.toURL();
    }
    return null;
  }

  /**
   * Store the certificate and domain key into the persistence
   * @param certificateBytes bytes of the certificate
   * @param keyBytes bytes of the domain key
   */
  public static void storeCertificate( byte @Nonnull [] certificateBytes, byte @Nonnull [] keyBytes ) {
    certificateStore().resolve( "domain.crt" ).setBytes( certificateBytes );
    certificateStore().resolve( "domain.key" ).setBytes( keyBytes );
  }

  /**
   * Store the user key into the persistence
   * @param userKey bytes of the user key
   * @throws IOException declared for callers
   */
  public static void storeUserKey( byte @Nonnull [] userKey ) throws IOException {
    certificateStore().resolve( "user.key" ).setBytes( userKey );
  }

  /**
   * Load or create a new account for the given user key.
   * 
   * @return the account
   */
  private Account createAccount( KeyPair userKeyPair ) throws AcmeException {
    Session acmeSession = createSession( serverUri );
    AccountBuilder accountBuilder = new AccountBuilder().agreeToTermsOfService();
    accountBuilder = accountBuilder.useKeyPair( userKeyPair );
    return accountBuilder.create( acmeSession );
  }

  public static char @Nonnull [] getKeyPassword() {
    List<String> id = SystemID.get();
    String pass;
    // Falls back to a fixed password when no system ID exists; keys stored under one password
    // cannot be read after the system ID changes.
    if( id.isEmpty() ) {
      pass = "webserver";
    } else {
      pass = id.get( 0 );
    }
    return pass.toCharArray();
  }

  /**
   * Loads a key pair from a entry with the given filename. If the file exists, the key pair will be read from it.
   * Otherwise a new key pair is generated and stored.
   *
   * @param filename The filename to store the key pair in.
   * @param createNew true to always create a new key pair
   * @return {@link KeyPair}.
   */
  private KeyPair loadOrCreateKeyPair( String filename, boolean createNew ) throws Exception {
    PersistenceEntry entry = certificateStore().resolve( filename );
    // If a key pair exists, read and use it
    if( !createNew && entry.exists() ) {
      return loadKeyPair( entry );
    }

    // Otherwise create a new key pair and store it
    return createKeyPair( entry );
  }

  private static DnsPersist01Challenge findDnsChallenge( Authorization auth ) throws AcmeException {
    // A missing dns-persist-01 offer and invalid issuer data both surface as AcmeException.
    DnsPersist01Challenge challenge = auth.findChallenge( DnsPersist01Challenge.class )
        .orElseThrow( () -> new AcmeException( "ACME server did not offer dns-persist-01" ) );
    try {
      DnsPersistValidator.validateChallenge( challenge );
      return challenge;
    } catch( IllegalArgumentException e ) {
      throw new AcmeException( "Invalid dns-persist-01 challenge data", e );
    }
  }

  private void validateDnsAuthorization( Authorization auth, String accountUri ) throws Exception {
    // An authorization that is already valid needs no challenge.
    if( auth.getStatus() == Status.VALID ) {
      return;
    }
    DnsPersist01Challenge challenge = findDnsChallenge( auth );
    // ensure match with ACME Account
    String dnsValidation = DnsPersistValidator.buildTxtValue( challenge );
    // Both the server-built RDATA and the locally built TXT value must carry exactly this account
    // URI before the challenge is triggered.
    DnsPersistValidator.verifyBinding( challenge, accountUri );
    DnsPersistValidator.verifyAccountBinding( dnsValidation, accountUri );
    challenge.trigger();
    waitForValid( challenge, () -> "Challenge failed: " + challenge.getError() );
  }

  private void waitForValid( @Nonnull PollableResource resource, @Nonnull Supplier<String> supplier ) throws AcmeException {
    try {
      Optional<Instant> retryAfter = Optional.empty();
      // At most 10 polls of at least 3 seconds each, so a resource gives up after about 30 seconds
      // or more.
      int retries = 10;

      // The check is the status from the last fetch; an INVALID status ends polling at once with
      // the supplied message.
      while( resource.getStatus() != Status.VALID && retries-- > 0 ) {
        if( resource.getStatus() == Status.INVALID ) {
          throw new AcmeException( supplier.get() );
        }
        // Wait for a few seconds
        Thread.sleep( Math.max( retryAfter.isPresent() ? retryAfter.get().toEpochMilli() - Instant.now().toEpochMilli()
                                                       : 3000, 3000 ) );
        retryAfter = resource.fetch();
      }
      // it timed out
      if( resource.getStatus() != Status.VALID ) {
        throw new AcmeException( "ACME resource did not become valid" );
      }
    } catch( InterruptedException e ) {
      WebLog.LOG.error( "interrupted" );
      // Rethrows the InterruptedException unchanged, even though it is checked.
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Prepare to solve an authorization challenge.
   *
   * @param auth {@link Authorization} to find the challenge in
   */
  private void authorizeHttp( Authorization auth ) throws AcmeException {
    WebLog.LOG.info( "Authorization for domain " + auth.getIdentifier().getDomain() );
    if( auth.getStatus() == Status.VALID ) {
      return;
    }

    // Find a single http-01 challenge
    Http01Challenge challenge = prepareHttpChallenge( auth );
    // With no http-01 challenge, nothing is stored, so there is nothing to clean up.
    if( challenge == null ) {
      return;
    }

    // The finally block removes the stored token on success, on failure and on early return.
    try {
      // If the challenge is already verified, there's no need to execute it
      // again.
      if( challenge.getStatus() == Status.VALID ) {
        return;
      }

      // Now trigger the challenge.
      challenge.trigger();
      // Poll for the challenge to complete.
      waitForValid( challenge, () -> "Challenge failed: " + challenge.getError() );
    } finally {
      removeHttpChallenge( challenge );
    }
  }

  /**
   * Prepare to solve an authorization challenge.
   * 
   * @param auth {@link Authorization} to find the challenge in
   * @return Challenge to remove in finally block or null if no http-01 challenge is offered
   */
  public Http01Challenge prepareHttpChallenge( Authorization auth ) {
    Optional<Challenge> found = auth.findChallenge( "http-01" );
    // A null Optional is also treated as "not offered".
    if( found == null || found.isEmpty() ) {
      return null;
    }
    Http01Challenge challenge = (Http01Challenge)found.get();
    // Store the challenge resource to make it accessible to verify the challenge
    AcmeChallengeServlet.storeChallenge( challenge.getToken(), challenge.getAuthorization().getBytes() );
    return challenge;
  }

  /**
   * Remove temporary file
   * 
   * @param challenge to remove
   */
  public void removeHttpChallenge( Http01Challenge challenge ) {
    AcmeChallengeServlet.removeChallenge( challenge.getToken() );
  }
}
