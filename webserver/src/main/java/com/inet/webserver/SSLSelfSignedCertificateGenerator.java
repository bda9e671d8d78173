/*
 * Generates an RSA key pair and a self-signed X.509 certificate for one host name, and writes both
 * in encoded form to two streams given by the caller. createCertificateAndPrivateKey builds the
 * distinguished name from the host, organization, location and country, then hands it to
 * generateCertificate. That method uses the name as both issuer and subject, signs with the pair's
 * own private key and adds the host as a DNS alternative name.
 */
package com.inet.webserver;

import com.inet.annotations.InternalApi;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

@InternalApi
public class SSLSelfSignedCertificateGenerator {

  /**
   * Create a new certificate and private key.
   * @param privateKeyOutput private key output stream, receives the PKCS#8 encoded key.
   * @param certificateOutput certificate output stream, receives the DER encoded X.509 certificate.
   * @param hostName the host name
   * @param orgName organization name
   * @param locationName location name
   * @param countryCode two letter country code
   * @throws Exception if something fails
   */
  public void createCertificateAndPrivateKey( OutputStream privateKeyOutput, OutputStream certificateOutput,
                                              String hostName, String orgName, String locationName,
                                              String countryCode )
      throws Exception
  {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA" );
    // Each call creates a fresh 2048-bit RSA pair, so every generated certificate has its own key.
    kpg.initialize( 2048 );

    KeyPair keyPair = kpg.generateKeyPair();

    X500NameBuilder nameBuilder = new X500NameBuilder( BCStyle.INSTANCE );
    // The host name is required because it becomes both the common name and the DNS subject
    // alternative name of the certificate.
    if( hostName == null || hostName.length() == 0 )
    {
      throw new IllegalArgumentException( "The hostname must be set." );
    }
    nameBuilder.addRDN( BCStyle.CN, hostName );
    if( orgName != null && orgName.length() > 0 )
    {
      nameBuilder.addRDN( BCStyle.O, orgName );
    }
    if( locationName != null && locationName.length() > 0 )
    {
      nameBuilder.addRDN( BCStyle.L, locationName );
    }
    if( countryCode != null && countryCode.length() > 0 )
    {
      // Country codes are upper-cased, so "de" is stored as "DE"; empty optional parts add no RDN
      // at all.
      nameBuilder.addRDN( BCStyle.C, countryCode.toUpperCase() );
    }
    try
    {
      // 3650 days gives about ten years of validity; the SHA256WithRSA signature algorithm matches
      // the RSA key generated above.
      X509Certificate cert = generateCertificate( nameBuilder.build(), hostName, keyPair, 3650, "SHA256WithRSA" );

      privateKeyOutput.write( keyPair.getPrivate().getEncoded() );
      privateKeyOutput.flush();

      certificateOutput.write( cert.getEncoded() );
      certificateOutput.flush();
    }
    finally
    {
      // Both streams are closed in finally, so they are released even when encoding or writing
      // fails.
      privateKeyOutput.close();
      certificateOutput.close();
    }
  }

  /**
   * Create a self-signed certificate for the given host name, valid for the given number of days.
   */
  public static X509Certificate generateCertificate( X500Name nameIssuer, String hostName, KeyPair keyPair, int days,
                                                     String algorithm ) throws Exception
  {
    PrivateKey privateKey = keyPair.getPrivate();
    Date notBefore = new Date();
    // The long literal forces long arithmetic: 3650 * 86400000 is 315,360,000,000 ms, which would
    // overflow an int.
    Date notAfter = new Date( notBefore.getTime() + ( days * 86400000L ) );
    // A random 64-bit serial, always non-negative (0 to 2^64-1), keeps repeated certificates for
    // the same name distinguishable.
    BigInteger serial = new BigInteger( 64, new SecureRandom() );

    ContentSigner contentSigner = new JcaContentSignerBuilder( algorithm ).build( privateKey );

    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( nameIssuer, serial, notBefore, notAfter, nameIssuer,
        keyPair.getPublic() );

    // The alternative name is added as non-critical (false), so clients that ignore it can still
    // accept the certificate.
    builder.addExtension( Extension.subjectAlternativeName, false, new GeneralNames( new GeneralName( GeneralName.dNSName, hostName ) ) );

    X509CertificateHolder certHolder = builder.build( contentSigner );

    JcaX509CertificateConverter converter = new JcaX509CertificateConverter();

    return converter.getCertificate( certHolder );
  }

}
