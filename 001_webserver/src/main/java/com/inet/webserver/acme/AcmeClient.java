package com.inet.webserver.acme;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.webserver.JettyLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;

public class AcmeClient {

    /**
     * Static and never reset: once one lookup fails, every instance reports the server as
     * unavailable until the class is reloaded.
     */
    private static boolean unavailable;

    /**
     * Static cache shared by all instances, even those created with a different serverUri.
     */
    private static URI termsOfServiceUri;

    private final String serverUri;

    public AcmeClient() {
        this( "acme://letsencrypt.org" );
    }

    public AcmeClient( String serverUri ) {
        this.serverUri = serverUri;
    }

    /**
     * Check whether the ACME server is available by requesting its terms of service.
     * 
     * @return true if the server is available
     */
    public boolean isAvailable() {
        if (!unavailable) {
            // Called only for its side effect of setting unavailable on failure.
            getTermsOfService2();
        }
        return !unavailable;
    }

    /**
     * Return the Terms-of-Service uri of the ACME server or empty if the server is not available
     * 
     * @return terms-of-service uri
     */
    public String getTermsOfService2() {
        if (unavailable) {
            return "";
        }
        if (termsOfServiceUri == null) {
            try {
                Session session = createSession( serverUri );
                termsOfServiceUri = session.getMetadata().getTermsOfService();
            } catch (Exception e) {
                JettyLogger.LOGGER.debug( e );
                unavailable = true;
                return "";
            }
        }
        return termsOfServiceUri.toString();
    }

    private Session createSession( String serverUri ) {
        // The ACME library looks up its providers through the context class loader. It is switched
        // to this plugin's loader and restored in finally, so the caller's thread keeps its own
        // loader.
        ClassLoader oldContextCl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
            return new Session( serverUri );
        } finally {
            Thread.currentThread().setContextClassLoader( oldContextCl );
        }
    }

    public void obtainCertificate( String[] hosts, boolean force ) throws Exception {
        // With force false, both key files must already exist. They are read as PEM key pairs, and
        // there is no fallback to generating them.
        KeyPair userKeyPair = loadOrCreateKeyPair( "user.key", force );
        Account account = createAccount( userKeyPair );
        KeyPair domainKeyPair = loadOrCreateKeyPair( "domain.key", force );

        Order order = account.newOrder().domains( hosts ).create();

        // Perform all required authorizations
        for (Authorization auth : order.getAuthorizations()) {
            authorize( auth );
        }

        // Generate a CSR for all of the domains, and sign it with the domain key pair.
        byte[] csr = buildCsr( hosts, domainKeyPair );
        order.execute( csr );

        // There are at most 10 polls, 3 s apart, so about 30 s. If the order is still not VALID
        // after that, the loop ends without an error, and getCertificate is then called on the
        // order anyway.
        int maxCountTries = 10;
        try {
            while (order.getStatus() != Status.VALID && maxCountTries-- > 0) {
                if (order.getStatus() == Status.INVALID) {
                    throw new AcmeException( "Order failed... Giving up." );
                }
                // Wait for a few seconds
                Thread.sleep( 3000L );
                order.update();
            }
        } catch (InterruptedException ex) {
            JettyLogger.LOGGER.error( "interrupted" );
            // Unlike authorize, the interrupt is rethrown here instead of the interrupt flag being
            // restored.
            throw ex;
        }

        // Get the certificate
        Certificate certificate = order.getCertificate();
        JettyLogger.LOGGER.info( "Success! The certificate for domains " + Arrays.toString( hosts ) + " has been generated! Certificate URI: " + certificate.getLocation() );
        // Only the certificate chain is written; domain.key was written by loadOrCreateKeyPair.
        // Both files together back getCertificateUrl and getPrivateKeyUrl.
        try (Writer w = new OutputStreamWriter( getCertificateDirectory().resolve( "domain.crt" ).getOutputStream() )) {
            certificate.writeCertificate( w );
        }
    }

    @Nonnull
    private KeyPair generateKeyPair( PersistenceEntry file ) throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance( "RSA" );
        // RSA is required because CertificateLoader casts to RSAPrivateKey and the CSR is signed
        // with SHA256withRSA.
        keyPairGen.initialize( 4096 );
        KeyPair keyPair = keyPairGen.generateKeyPair();

        try (JcaPEMWriter writer = new JcaPEMWriter( new OutputStreamWriter( file.getOutputStream() ) )) {
            writer.writeObject( keyPair );
        }
        return keyPair;
    }

    private KeyPair readKeyPair( PersistenceEntry file ) throws Exception {
        try (PEMParser reader = new PEMParser( new InputStreamReader( file.getInputStream() ) )) {
            // The cast expects the first PEM object to be a key pair, as written by
            // generateKeyPair. Any other first object throws ClassCastException.
            PEMKeyPair keyPair = (PEMKeyPair)reader.readObject();
            return new JcaPEMKeyConverter().getKeyPair( keyPair );
        }
    }

    /**
     * Generates a certificate signing request.
     * 
     * @param domains the domains to include as subject alternative names
     * @param domainPair the key pair of the domains used to sign the request
     */
    private byte[] buildCsr( String[] domains, KeyPair domainPair ) throws IOException {
        try {
            // The subject is left empty, so the domains are carried only in the subject
            // alternative name extension, one dNSName per host.
            X500NameBuilder subject = new X500NameBuilder( X500Name.getDefaultStyle() );
            GeneralName[] generalNames = new GeneralName[domains.length];
            for (int i = 0; i < domains.length; i++) {
                generalNames[i] = new GeneralName( GeneralName.dNSName, domains[i] );
            }
            GeneralNames subjectAltName = new GeneralNames( generalNames );

            PKCS10CertificationRequestBuilder builder;

            builder = new JcaPKCS10CertificationRequestBuilder( subject.build(), domainPair.getPublic() );

            ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
            // The extension is marked non-critical and is passed as a PKCS#9 extension request
            // attribute, which is where CA servers read the requested names from.
            extensionsGenerator.addExtension( Extension.subjectAlternativeName, false, subjectAltName );
            builder.addAttribute( PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate() );

            // build and sign
            return builder.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( domainPair.getPrivate() ) ).getEncoded();
        } catch (OperatorCreationException ex) {
            throw new IOException( "Could not generate CSR", ex );
        }
    }

    private static PersistenceEntry getCertificateDirectory() {
        return Persistence.getInstance().resolve( "acme_certificates" );
    }

    public static URL getCertificateUrl() {
        PersistenceEntry certificateFile = getCertificateDirectory().resolve( "domain.crt" );
        if (certificateFile.exists()) {
            return certificateFile.toURL();
        }
        return null;
    }

    public static URL getPrivateKeyUrl() {
        PersistenceEntry privateKeyFile = getCertificateDirectory().resolve( "domain.key" );
        if (privateKeyFile.exists()) {
            return privateKeyFile.toURL();
        }
        return null;
    }

    /**
     * Create an account with the ACME server.
     * 
     * @param userPair the key pair of the account
     */
    private Account createAccount( KeyPair userPair ) throws AcmeException {
        Session session = createSession( serverUri );
        // Agreement to the terms of service is given without asking. The key pair identifies the
        // account, so the same key file reuses the same account.
        return new AccountBuilder().agreeToTermsOfService().useKeyPair( userPair ).create( session );
    }

    private KeyPair loadOrCreateKeyPair( String name, boolean force ) throws Exception {
        KeyPair keyPair;
        PersistenceEntry file = getCertificateDirectory().resolve( name );
        if (force) {
            keyPair = generateKeyPair( file );
        } else {
            keyPair = readKeyPair( file );
        }
        return keyPair;
    }

    /**
     * Authorize a domain. It will be associated with your account, so you will be able to retrieve a signed
     * certificate for the domain later.
     * 
     * @param auth {@link Authorization} to perform
     */
    private void authorize( Authorization auth ) throws AcmeException {
        JettyLogger.LOGGER.info( "Authorization for domain " + auth.getIdentifier().getDomain() );

        if (auth.getStatus() == Status.VALID) {
            return;
        }

        // Find a single http-01 challenge
        Http01Challenge challenge = prepareHttpChallenge( auth );
        // With no http-01 challenge offered, the method returns without error, and the order later
        // fails or times out.
        if (challenge == null) {
            return;
        }

        try {
            if (challenge.getStatus() == Status.VALID) {
                return;
            }

            challenge.trigger();

            int maxCountTries = 10;
            // Wait for the server to validate the challenge.
            try {
                // There are up to 10 polls, 3 s apart. A timeout, or an interrupt (which keeps the
                // interrupt flag), falls through to the VALID check below.
                while (challenge.getStatus() != Status.VALID && maxCountTries-- > 0) {
                    if (challenge.getStatus() == Status.INVALID) {
                        throw new AcmeException( "Challenge failed." );
                    }
                    // Wait for a few seconds
                    Thread.sleep( 3000L );
                    challenge.update();
                }
            } catch (InterruptedException ex) {
                JettyLogger.LOGGER.error( "Interrupted." );
                JettyLogger.LOGGER.error( ex );
                Thread.currentThread().interrupt();
            }

            // All reattempts are used up and there is still no valid authorization?
            if (challenge.getStatus() != Status.VALID) {
                throw new AcmeException( "Failed to pass the challenge for domain " + auth.getIdentifier().getDomain() + ", ... Giving up." );
            }
        } finally {
            // Always unregisters the token, even on failure, so the servlet stops answering it.
            removeChallenge( challenge );
        }
    }

    /**
     * Prepares an HTTP challenge by registering its response for the challenge servlet. The response should be
     * removed with removeChallenge afterwards.
     * 
     * @param auth the authentication information
     * @return the challenge or null if no http challenge can be executed
     */
    public Http01Challenge prepareHttpChallenge( Authorization auth ) {
        // Find a single http-01 challenge
        Http01Challenge challenge = auth.findChallenge( Http01Challenge.TYPE );
        if (challenge == null) {
            return null;
        }
        String token = challenge.getToken();
        // The key authorization must be registered before trigger(), since the CA may fetch it
        // immediately.
        AcmeChallengeServlet.challengeResponses.put( token, challenge.getAuthorization().getBytes() );
        return challenge;
    }

    /**
     * Remove a challenge
     * 
     * @param challenge the challenge to remove
     */
    public void removeChallenge( Http01Challenge challenge ) {
        String token = challenge.getToken();
        AcmeChallengeServlet.challengeResponses.remove( token );
    }

}
