package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.structure.WebServerStructureProvider;

/**
 * Access to load a certificate and a private key.
 */
public class SslCertificateReader {

	private URL certificateUrl;

	private URL privateKeyUrl;

	private Collection<? extends Certificate> certificates;

	private PrivateKey privateKey;

	/**
	 * Create a new instance.
	 * 
	 * @param certificateUrl the URL to the certificate
	 * @param privateKeyUrl the URL to the private key
	 */
	public SslCertificateReader( URL certificateUrl, URL privateKeyUrl ) {
		this.certificateUrl = certificateUrl;
		this.privateKeyUrl = privateKeyUrl;
	}

	/**
	 * @return the certificates
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public synchronized Collection<? extends Certificate> getCertificates() throws IOException, GeneralSecurityException {
		// The parsed result is cached; the URL is read only once per instance.
		if( certificates != null ) {
			return certificates;
		}
		if( certificateUrl == null ) {
			throw new IOException( "No certificate specified." );
		}
		byte[] data = IOFunctions.getFileBuffer( certificateUrl );
		CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
		try {
			certificates = cf.generateCertificates( new FastByteArrayInputStream( data ) );
		} catch( Exception e ) {
			// fall back to PEM parsing with Bouncy Castle
			ArrayList<Certificate> list = new ArrayList<>();
			try (PEMParser reader = new PEMParser( new InputStreamReader( new FastByteArrayInputStream( data ) ) )) {
				JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
				Object o;
				while( (o = reader.readObject()) != null ) {
					if( o instanceof X509CertificateHolder ) {
						list.add( converter.getCertificate( (X509CertificateHolder)o ) );
					}
				}
			}
			if( !list.isEmpty() ) {
				certificates = list;
			} else {
				// If the PEM pass finds no certificate, the original factory exception is
				// rethrown, not a PEM parsing error.
				throw e;
			}
		}
		return certificates;
	}

	/**
	 * @return the private Key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public synchronized PrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
		if( privateKey != null ) {
			return privateKey;
		}
		if( privateKeyUrl == null ) {
			throw new IOException( "No private key specified." );
		}
		byte[] data = IOFunctions.getFileBuffer( privateKeyUrl );
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		PrivateKeyInfo key;
		try {
			// Raw DER PKCS#8 is tried first; any failure falls back to PEM parsing of the same
			// bytes.
			key = PrivateKeyInfo.getInstance( data );
			privateKey = converter.getPrivateKey( key );
		} catch( Exception e ) {
			try {
				try (PEMParser reader = new PEMParser( new InputStreamReader( new FastByteArrayInputStream( data ) ) )) {
					Object o;
					while( (o = reader.readObject()) != null ) {
						if( o instanceof PEMEncryptedKeyPair ) {
							// Encrypted PEM key pairs are decrypted with the ACME key password
							// using the Bouncy Castle FIPS provider.
							o = ((PEMEncryptedKeyPair)o).decryptKeyPair( new JcePEMDecryptorProviderBuilder().setProvider( new BouncyCastleFipsProvider() )
									.build( AcmeClient.getKeyPassword() ) );
						}
						if( o instanceof PEMKeyPair ) {
							// Without public key info only the private part can be converted;
							// otherwise the full key pair is converted and its private key taken.
							if( ((PEMKeyPair)o).getPublicKeyInfo() == null ) {
								key = ((PEMKeyPair)o).getPrivateKeyInfo();
								privateKey = converter.getPrivateKey( key );
							} else {
								privateKey = converter.getKeyPair( (PEMKeyPair)o ).getPrivate();
							}
							return privateKey;
						}
						if( o instanceof PrivateKeyInfo ) {
							privateKey = converter.getPrivateKey( (PrivateKeyInfo)o );
							return privateKey;
						}
					}
				}
				// No usable key in the PEM data rethrows the DER parsing exception.
				throw e;
			} finally {
				// The original exception is logged at debug level only when no key was found, not
				// when the PEM fallback succeeded.
				if( privateKey == null ) {
					WebLog.LOG.debug( e );
				}
			}
		}
		return privateKey;
	}

	/**
	 * Checks whether the URL may be read.
	 *
	 * @param url the URL
	 * @return true if reading is allowed
	 */
	private static boolean isAllowedUrl( @Nonnull URL url ) {
		// File URLs need configuration permission; data URLs only with the reader's own prefix;
		// anything else must be exactly one of the ACME certificate or domain key URLs.
		if( url.getProtocol().equals( "file" ) ) {
			return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
		}
		if( url.getProtocol().equals( "data" ) && url.toString().startsWith( "data:application/ssl-certificate-reader" ) ) {
			return true;
		}
		return url.equals( AcmeClient.getCertificateUrl() ) || url.equals( AcmeClient.getDomainKeyUrl() );
	}

	/**
	 * Loads the private key from an URL.
	 * 
	 * @param url the URL to the private key
	 * @return the private key, null if not found
	 */
	public static @Nullable PrivateKey loadPrivateKey( @Nullable URL url ) {
		if( url != null ) {
			if( !isAllowedUrl( url ) ) {
				WebLog.LOG.error( "Private key URL has wrong protocol." );
				return null;
			}
			SslCertificateReader sslCertificateReader = new SslCertificateReader( null, url );
			try {
				return sslCertificateReader.getPrivateKey();
			} catch( Exception e ) {
				WebLog.LOG.debug( e );
			}
		}
		return null;
	}

	/**
	 * Loads the certificate from an URL.
	 * 
	 * @param url the URL to the certificate
	 * @param forSsl if true the SSL certificate verification applied
	 * @param list a list to add configuration errors on the web server objects
	 * @return the certificate or null if no certificate was loaded
	 * @throws IOException when the certificate could not be load
	 * @throws GeneralSecurityException when the certificate is not valid (only if forSsl is true)
	 */
	public static @Nullable Certificate loadCertificate( @Nullable URL url, boolean forSsl, @Nonnull List<ConfigValidationMsg> list ) throws IOException, GeneralSecurityException {
		Collection<? extends Certificate> certificates = null;
		if( url != null ) {
			if( !isAllowedUrl( url ) ) {
				WebLog.LOG.error( "Public key URL has wrong protocol." );
				return null;
			}
			SslCertificateReader sslCertificateReader = new SslCertificateReader( url, null );
			certificates = sslCertificateReader.getCertificates();
		}
		// A null or disallowed URL, or an empty certificate collection, gives null without adding
		// any message.
		if( certificates == null || certificates.size() == 0 ) {
			return null;
		}

		if( forSsl ) {
			try {
				// A trust chain failure is recorded as a validation message rather than thrown;
				// the certificate is still returned.
				verifyTrustChain( certificates );
			} catch( CertificateException ce ) {
				list.add( WebServerStructureProvider.createCertificateErrorMessage( ce, ClientLocale.getThreadLocale(), ConfigKey.LISTENER_SSL_CERTIFICATE ) );
			}
		}

		boolean[] keyUsage = ((X509Certificate)certificates.iterator().next()).getKeyUsage();
		// Key usage bit 5 is keyCertSign in X.509, so a certificate allowed to sign certificates
		// is flagged as not a website certificate.
		if( keyUsage != null && keyUsage.length > 5 && keyUsage[5] ) {
			list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, WebServerPlugin.MSG.getMsg( "error.validator.certificate.notAWebsiteCertificate" ),
					ConfigKey.LISTENER_SSL_CERTIFICATE ) );
		}

		// check for expired certificate
		long timeLimit = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 14; // certificate that expires in the next two weeks
		for( Certificate certificate : certificates ) {
			Date expiredDate = ((X509Certificate)certificate).getNotAfter();
			if( expiredDate.getTime() < timeLimit ) {
				list.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Warning, WebServerPlugin.MSG.getMsg( "error.validator.certificate.expired",
						DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() ).format( expiredDate ) ),
						ConfigKey.LISTENER_SSL_CERTIFICATE ) );
			}
		}
		return certificates.iterator().next();
	}

	/**
	 * Verify that the public key can be trusted. This includes the verification of the trust chain.
	 *
	 * @param certificates the certificate
	 * @throws GeneralSecurityException if the certificated is not trusted
	 */
	public static void verifyTrustChain( Collection<? extends Certificate> certificates ) throws GeneralSecurityException {
		// The first certificate is taken as the server certificate; an EC key is checked with the TLS
		// auth type ECDHE_ECDSA, other keys with their key algorithm (e.g. RSA), and an empty
		// collection fails on chain[0].
		X509Certificate[] chain = new X509Certificate[certificates.size()];
		certificates.toArray( chain );
		TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		// A null KeyStore makes the factory use the platform's default trust store.
		factory.init( (KeyStore)null );
		String algorithm = chain[0].getPublicKey().getAlgorithm();
		String authType = "EC".equals( algorithm ) ? "ECDHE_ECDSA" : algorithm;
		for( TrustManager trustManager : factory.getTrustManagers() ) {
			if( trustManager instanceof X509TrustManager ) {
				X509TrustManager x509TrustManager = (X509TrustManager)trustManager;
				x509TrustManager.checkServerTrusted( chain, authType );
			}
		}
	}

	/**
	 * Verify that the public key and the private key match.
	 *
	 * @param publicKey Certificate with the public key
	 * @param privateKey the private key
	 * @throws Exception if the keys do not match or the algorithm is not supported
	 */
	public static void checkKeyMatch( Certificate publicKey, PrivateKey privateKey ) throws Exception {
		//@formatter:off
		String algorithm = publicKey.getPublicKey().getAlgorithm();
		// Key algorithms are compared case-insensitively before signing, so mismatched types fail
		// with the user message rather than a provider error.
		if( !algorithm.equalsIgnoreCase( privateKey.getAlgorithm() ) ) {
			throw new ClientMessageException( WebServerPlugin.MSG.getMsg( "error.validator.privatekey.notMatching" ) );
		}
		String sigAlg;
		switch( algorithm.toUpperCase() ) {
			case "RSA":
				sigAlg = "SHA256withRSA";
				break;
			case "DSA":
				sigAlg = "SHA256withDSA";
				break;
			case "ECDSA":
			case "EC":
				sigAlg = "SHA256withECDSA";
				break;
			case "EDDSA":
			case "ED25519":
			case "ED448":
				sigAlg = "EdDSA";
				break;
			default:
				throw new IllegalArgumentException("Unsupported key algorithm: " + algorithm);
		}
		Signature signatur = Signature.getInstance( sigAlg );

		// Fixed sample data is signed with the private key and verified with the certificate's
		// public key; only a matching pair verifies.
		byte[] data = "SSLCertificateReader.verifySameCertificate".getBytes( StandardCharsets.UTF_8 );
		signatur.initSign( privateKey );
		signatur.update( data );
		byte[] signatureBytes = signatur.sign();
		signatur = Signature.getInstance( sigAlg );
		signatur.initVerify( publicKey.getPublicKey() );
		signatur.update( data );
		boolean result = signatur.verify( signatureBytes );
		//@formatter:on
		if( !result ) {
			throw new ClientMessageException( WebServerPlugin.MSG.getMsg( "error.validator.privatekey.notMatching" ) );
		}
	}
}
