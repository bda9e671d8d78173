package com.inet.webserver;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Load a certificate-chain and a private key from files or URIs
 */
public class CertificateLoader {

    private URL certificateUrl;

    private URL privateKeyUrl;

    /**
     * Filled on the first successful call and returned from then on; the URL is never read again,
     * so a changed file needs a new loader.
     */
    private Collection<? extends Certificate> certificates;

    private RSAPrivateKey privateKey;

    /**
     * Create a loader that load from a defined certificate-chain and a responding private key.
     * 
     * @param certificateUrl the uri to the certificate-chain
     * @param privateKeyUrl the uri to the private key
     */
    public CertificateLoader( URL certificateUrl, URL privateKeyUrl ) {
        this.certificateUrl = certificateUrl;
        this.privateKeyUrl = privateKeyUrl;
    }

    /**
     * Get the certificates
     * 
     * @return the certificates chain
     * @throws IOException if the file can no be loaded
     * @throws GeneralSecurityException if something is wrong with the certificate
     */
    public synchronized Collection<? extends Certificate> getCertificates() throws IOException, GeneralSecurityException {
        // The cache is checked before the null URL, so a loaded chain is still returned after the
        // URL is cleared.
        if (certificates != null) {
            return certificates;
        }
        if (certificateUrl == null) {
            throw new IOException("No certificate specified.");
        }
        byte[] certData = IOFunctions.getFileBuffer(certificateUrl);

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        try {
            // DER or PEM blocks that the platform factory accepts are tried first; its parse
            // exception is kept so it can be rethrown if the PEM fallback also finds nothing.
            certificates = certFactory.generateCertificates(new FastByteArrayInputStream(certData));
        } catch (Exception e1) { // may be a pem file
            ArrayList<Certificate> list = new ArrayList<>();
            try (PEMParser parser = new PEMParser(new InputStreamReader(new FastByteArrayInputStream(certData)))) {
                JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
                Object object;
                // Objects that are not certificates, such as a bundled key, are skipped, so a
                // combined key and chain file still yields its certificates.
                while ((object = parser.readObject()) != null) {
                    if (object instanceof X509CertificateHolder) {
                        list.add(converter.getCertificate((X509CertificateHolder)object));
                    }
                }
            }
            // An empty list means no certificate was found, and the original factory error is
            // reported rather than a PEM parser error.
            if (list.isEmpty()) {
                throw e1;
            } else {
                certificates = list;
            }
        }
        return certificates;
    }

    /**
     * Get the private key
     * 
     * @return the private key
     * @throws IOException if the key can not be loaded
     * @throws GeneralSecurityException if something is wrong with the key
     */
    public synchronized RSAPrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        if (privateKey != null) {
            return privateKey;
        }
        if (privateKeyUrl == null) {
            throw new IOException("No private key specified.");
        }
        byte[] privateKeyBytes = IOFunctions.getFileBuffer(privateKeyUrl);

        KeyFactory kf = KeyFactory.getInstance("RSA");
        // Formats are tried in order: raw PKCS#8 DER, then X.509 key spec, then PEM. Each failure
        // is only logged at debug level, so a wrong format stays silent until the last attempt
        // fails.
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            privateKey = (RSAPrivateKey)kf.generatePrivate(keySpec);
        } catch (Exception e) {
            JettyLogger.LOGGER.debug(e);
            try {
                X509EncodedKeySpec privateKeySpec = new X509EncodedKeySpec(privateKeyBytes);
                privateKey = (RSAPrivateKey)kf.generatePrivate(privateKeySpec);
            } catch (Exception e2) {
                JettyLogger.LOGGER.debug(e2);
                try (PEMParser parser = new PEMParser(new InputStreamReader(new FastByteArrayInputStream(privateKeyBytes)))) {
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                    Object object;
                    while ((object = parser.readObject()) != null) {
                        // A traditional RSA key block gives a key pair, and a PKCS#8 PEM block
                        // gives key info. The first match wins, and any later keys in the file are
                        // ignored.
                        if (object instanceof PEMKeyPair) {
                            // The cast fails with ClassCastException for a non-RSA key; this is
                            // not wrapped as a GeneralSecurityException.
                            privateKey = (RSAPrivateKey)converter.getKeyPair((PEMKeyPair)object).getPrivate();
                            break;
                        } else if (object instanceof PrivateKeyInfo) {
                            privateKey = (RSAPrivateKey)converter.getPrivateKey((PrivateKeyInfo)object);
                            break;
                        }
                    }
                    // A null object means the stream ended without a key, so the second error is
                    // rethrown. After a break, object is non-null.
                    if (object == null) {
                        throw e2;
                    }
                }
            }
        }
        return privateKey;
    }

}
