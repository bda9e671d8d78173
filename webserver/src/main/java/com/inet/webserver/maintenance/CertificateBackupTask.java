/*
 * Backs up the web server's certificate material from three sources: the configured certificate
 * and key files, the uploaded certificate store, and the ACME certificate, domain key and account
 * key. All of it goes into one Properties set of data URLs. execute encrypts that set through a
 * temporary persistence entry, copies the ciphertext to "certificates.enc" in the task folder and
 * writes an encoded password beside it as "certificates.key". restore reverses these steps and
 * writes each source back to where it came from; both methods report progress at fixed steps.
 */
package com.inet.webserver.maintenance;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.error.ErrorCode;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.shared.utils.Version;
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.structure.CertificateStore;
import com.inet.webserver.structure.WebConfigKeys;
import com.inet.webserver.structure.WebServerStructureProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Task for Backup the Stored Certificates
 *
 */
public class CertificateBackupTask implements BackupTask
{

  /**
   * Translations.
   */
  public static final I18nMessages MESSAGES = new I18nMessages( "com.inet.webserver.maintenance.i18n.maintenance",
                                                                CertificateBackupTask.class );

  /**
   * Fixed name of the temporary persistence entry used by both execute and restore, and also the
   * input from which the encryption password is derived.
   */
  private final String propertiesFileName = "backup.certificates.properties";

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey()
  {
    return "webserver.certificates";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle()
  {
    return MESSAGES.getMsg( "job.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return MESSAGES.getMsg( "job.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIconURL()
  {
    return CertificateBackupTask.class.getResource( "/com/inet/webserver/maintenance/ssl_certificate_32.png" );
  }

  /**
   * {@inheritDoc}
   */
  @SuppressFBWarnings(  value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN" },
                        justification = "Files accessed by URL are file:// or data: urls are well known and configured by administrative users." )
  @Override
  public void execute( Path taskPath, BackupRunningStatus backupRunningStatus, BackupContentInformation backupContentInformation, ProgressUpdater progressUpdater ) throws Throwable
  {
    progressUpdater.updateProgress( 0 );
    // Counts only complete certificate/key pairs, at most three; the ACME account key is stored
    // but not counted.
    int countItems = 0;
    

    Properties backupProperties = new Properties();

    // Each source contributes only when both its certificate and its key are available.
    String sslCertificatePath = ConfigKey.LISTENER_SSL_CERTIFICATE.getCurrent();
    String sslPrivateKeyPath = ConfigKey.LISTENER_SSL_PRIVATEKEY.getCurrent();
      
    // Default SSL Certificates
    if( !StringFunctions.isEmpty( sslCertificatePath ) && !StringFunctions.isEmpty( sslPrivateKeyPath ) )
    {
      File sslCertificateFile = new File( sslCertificatePath );
      File sslPrivateKeyFile = new File( sslPrivateKeyPath );
      if( sslCertificateFile.exists() && sslPrivateKeyFile.exists() )
      {
        // Embedding the file bytes as data URLs puts the content itself into the backup rather
        // than the file paths.
        URL sslCertificateUrl = IOFunctions.getDataUrl( "application/ssl-certificate-reader", IOFunctions.readBytes( sslCertificateFile ) );
        URL sslPrivateKeyUrl = IOFunctions.getDataUrl( "application/ssl-certificate-reader", IOFunctions.readBytes( sslPrivateKeyFile ) );
        
        backupProperties.put( ConfigKey.LISTENER_SSL_CERTIFICATE.getKey(), sslCertificateUrl.toExternalForm() );
        backupProperties.put( ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey(), sslPrivateKeyUrl.toExternalForm() );
        
        countItems++;
      }
    }
    progressUpdater.updateProgress( 30 );

    // Certificates from Upload
    CertificateStore sslCertificateStore = CertificateStore.forCertificate();
    CertificateStore privateKeyStore = CertificateStore.forPrivateKey();
    // Both stores must have content; requireNonNull below then expects each to return a content
    // URL, and a null would throw NullPointerException out of execute.
    if( sslCertificateStore.hasContent() && privateKeyStore.hasContent() )
    {
      backupProperties.put( WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD.getKey(),
                            Objects.requireNonNull( sslCertificateStore.getContentUrl() ).toExternalForm() );
      backupProperties.put( WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD.getKey(),
                            Objects.requireNonNull( privateKeyStore.getContentUrl() ).toExternalForm() );
      countItems++;
    }
    progressUpdater.updateProgress( 60 );

    // Certificates from Letsencrypt and User Key Pair
    URL sslCertificateUrl = AcmeClient.getCertificateUrl();
    URL sslPrivateKeyUrl = AcmeClient.getDomainKeyUrl();
    if( sslCertificateUrl != null && sslPrivateKeyUrl != null )
    {
      // The "acme." prefix keeps these keys apart from the default listener keys stored above;
      // toDataUrl turns each URL's content into a data URL.
      backupProperties.put( "acme." + ConfigKey.LISTENER_SSL_CERTIFICATE.getKey(), toDataUrl( sslCertificateUrl ) );
      backupProperties.put( "acme." + ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey(), toDataUrl( sslPrivateKeyUrl ) );
      countItems++;
    }

    URL userKeyUrl = AcmeClient.getUserKeyUrl();
    if( userKeyUrl != null )
    {
      // The account key is backed up whenever it is present, even without a certificate, and it is
      // not added to countItems.
      backupProperties.put( "acme.account-key", toDataUrl( userKeyUrl ) );
    }
    progressUpdater.updateProgress( 90 );

    // Only NullPointerException and IllegalArgumentException are swallowed, which leaves the
    // backup without the two files; any other exception, such as an IOException, ends execute.
    try
    {
      // The password comes from encoding the fixed entry name; certificates.key later holds a
      // second encoding of this value.
      String passwordHashEncoded = Encryption.encodePassword( propertiesFileName );

      PersistenceEntry persistence = Persistence.getRecoveryEnabledInstance().resolve( propertiesFileName );
      // Writing through the crypto view stores the properties encrypted in the plain entry, whose
      // raw bytes are then copied out below.
      PersistenceEntry encryptedPersistence = persistence.getCryptoInstance( passwordHashEncoded.toCharArray(), passwordHashEncoded.getBytes() );
      try( OutputStream outputStream = encryptedPersistence.getOutputStream() )
      {
        backupProperties.store( outputStream, null );
      }

      // Copy the encrypted file into the backup
      Path encryptedBackupPath = taskPath.resolve( "certificates.enc" );
      try( FileOutputStream storedStream = new FileOutputStream( encryptedBackupPath.toFile() ) )
      {
        IOFunctions.copyData( persistence.getInputStream(), storedStream );
      }

      // Store the encoded password beside the file
      Path encryptedKeyPath = taskPath.resolve( "certificates.key" );
      try( FileOutputStream storedStream = new FileOutputStream( encryptedKeyPath.toFile() ) )
      {
        // A second encodePassword over the password is what lands on disk, and restore undoes it
        // with decodePassword.
        storedStream.write( Encryption.encodePassword( passwordHashEncoded ).getBytes() );
      }

      // Remove persistence file quick as possible
      persistence.deleteValue();
    }
    catch( NullPointerException | IllegalArgumentException e )
    {
      // ignored, the backup continues without the encrypted certificates
    }

    // The detail text receives the pair count; for example, configured files plus an ACME
    // certificate without an upload gives 2.
    backupContentInformation.addTaskDetails( getKey(), MESSAGES.getMsg( "job.taskdetail", countItems ) );
    progressUpdater.updateProgress( 100 );
  }

  /**
   * {@inheritDoc}
   */
  @SuppressFBWarnings(  value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN", "PATH_TRAVERSAL_OUT" },
                        justification = "Files accessed by URL are file:// or data: urls are well known and configured by administrative users." )
  @Override
  public void restore( Path taskPath, BackupRunningStatus backupRunningStatus, ProgressUpdater progressUpdater, @Nonnull Version savedVersion ) throws Throwable
  {
    progressUpdater.updateProgress( 0 );

    Properties backupProperties = new Properties();

    try
    {
      // read the encrypted password
      String password;
      // The key file is read as ASCII and decoded back to the password that was used at backup
      // time.
      try ( FileInputStream sourceStream = new FileInputStream( taskPath.resolve( "certificates.key" ).toFile() ) )
      {
        password = Encryption.decodePassword( IOFunctions.readAsciiString( sourceStream ) );
      }
      
      // read and decrypt properties
      PersistenceEntry persistence = Persistence.getRecoveryEnabledInstance().resolve( propertiesFileName );
      // The ciphertext is first copied into the plain entry and then read back through this crypto
      // view, which decrypts it; reading before the copy would find nothing to decrypt.
      PersistenceEntry encryptedPersistence = persistence.getCryptoInstance( password.toCharArray(), password.getBytes() );
      try( FileInputStream sourceStream = new FileInputStream( taskPath.resolve( "certificates.enc" ).toFile() ) )
      {
        IOFunctions.copyData( sourceStream, persistence.getOutputStream() );
      }

      // load decrypted properties
      try( InputStream inputStream = encryptedPersistence.getInputStream() )
      {
        // A missing decrypted stream becomes an IllegalStateException, which the catch below does
        // not cover, so the restore aborts.
        if( inputStream != null )
        {
          backupProperties.load( inputStream );
        }
        else
        {
          throw new IllegalStateException();
        }
      }

      // remove the persistence file as soon as possible
      persistence.deleteValue();
    }
    catch( NullPointerException | IllegalArgumentException e )
    {
      // Unlike execute, decryption problems are rethrown here, so restore stops before any file or
      // store is changed.
      ErrorCode.throwAny( e );
    }

    progressUpdater.updateProgress( 10 );

    // Default SSL Certificates
    String sslCertificateKey = ConfigKey.LISTENER_SSL_CERTIFICATE.getKey();
    String sslPrivateKeyKey = ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey();
    String sslCertificateUrl = backupProperties.getProperty( sslCertificateKey );
    String sslPrivateKeyUrl = backupProperties.getProperty( sslPrivateKeyKey );
    if( !StringFunctions.isEmpty( sslCertificateUrl ) && !StringFunctions.isEmpty( sslPrivateKeyUrl ) )
    {
      try
      {
        // When no path is configured, the structure provider's target folder is created and a
        // default file name inside it is recorded in the configuration before the file is written.
        String certificateFilePath = ConfigKey.LISTENER_SSL_CERTIFICATE.getCurrent();
        String certificateFileName = "certificate.crt";
        String targetFolder =
                            WebServerStructureProvider.resolveTargetFolder( new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(),
                                                                                                         Locale.GERMAN,
                                                                                                         new Properties() ) );
        if( StringFunctions.isEmpty( certificateFilePath ) )
        {
          new File( targetFolder ).mkdirs();
          certificateFilePath = new File( targetFolder, certificateFileName ).getAbsolutePath();
          ConfigurationManager.getInstance().getCurrent().put( ConfigKey.LISTENER_SSL_CERTIFICATE, certificateFilePath );
        }
        // The file at the configured path is overwritten with the content decoded from the data
        // URL.
        IOFunctions.copyData( new URL( sslCertificateUrl ).openStream(), new FileOutputStream( certificateFilePath ) );

        String privateKeyFilePath = ConfigKey.LISTENER_SSL_PRIVATEKEY.getCurrent();
        String privateKeyFileName = "certificate.key";
        if( StringFunctions.isEmpty( privateKeyFilePath ) )
        {
          new File( targetFolder ).mkdirs();
          privateKeyFilePath = new File( targetFolder, privateKeyFileName ).getAbsolutePath();
          ConfigurationManager.getInstance().getCurrent().put( ConfigKey.LISTENER_SSL_PRIVATEKEY, privateKeyFilePath );
        }
        IOFunctions.copyData( new URL( sslPrivateKeyUrl ).openStream(), new FileOutputStream( privateKeyFilePath ) );
      }
      catch( Throwable e )
      {
        // Any failure in this block, including I/O errors, is rethrown unchanged and ends the
        // restore before the upload and ACME sections.
        ErrorCode.throwAny( e );
      }
    }
    progressUpdater.updateProgress( 40 );

    // Certificates from Upload
    String sslCertificateUploadKey = WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD.getKey();
    String sslPrivateKeyUploadKey = WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD.getKey();
    sslCertificateUrl = backupProperties.getProperty( sslCertificateUploadKey );
    sslPrivateKeyUrl = backupProperties.getProperty( sslPrivateKeyUploadKey );
    // Uploaded content goes back into the certificate stores only when both entries are present.
    if( !StringFunctions.isEmpty( sslCertificateUrl ) && !StringFunctions.isEmpty( sslPrivateKeyUrl ) )
    {
      byte[] certificateContent = IOFunctions.readBytes( new URL( sslCertificateUrl ).openStream() );
      byte[] privateKeyContent = IOFunctions.readBytes( new URL( sslPrivateKeyUrl ).openStream() );
      CertificateStore.forCertificate().setContent( certificateContent );
      CertificateStore.forPrivateKey().setContent( privateKeyContent );
    }
    progressUpdater.updateProgress( 70 );

    // Certificates from Letsencrypt and User Key Pair
    sslCertificateKey = "acme." + ConfigKey.LISTENER_SSL_CERTIFICATE.getKey();
    sslPrivateKeyKey = "acme." + ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey();
    sslCertificateUrl = backupProperties.getProperty( sslCertificateKey );
    sslPrivateKeyUrl = backupProperties.getProperty( sslPrivateKeyKey );
    if( !StringFunctions.isEmpty( sslCertificateUrl ) && !StringFunctions.isEmpty( sslPrivateKeyUrl ) )
    {
      byte[] certificateContent = IOFunctions.readBytes( new URL( sslCertificateUrl ).openStream() );
      byte[] privateKeyContent = IOFunctions.readBytes( new URL( sslPrivateKeyUrl ).openStream() );
      // The certificate and domain key are restored together through AcmeClient; if either is
      // missing, neither is restored.
      AcmeClient.storeCertificate( certificateContent, privateKeyContent );
    }

    String userKeyUrl = backupProperties.getProperty( "acme.account-key" );
    if( !StringFunctions.isEmpty( userKeyUrl ) )
    {
      byte[] userKeyContent = IOFunctions.readBytes( new URL( userKeyUrl ).openStream() );
      // The account key is restored independently of the certificate pair.
      AcmeClient.storeUserKey( userKeyContent );
    }

    progressUpdater.updateProgress( 100 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVersionSupportedForRestore( @Nonnull Version version )
  {
    // Backups from every version are accepted for restore.
    return true;
  }

  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD",
                       justification = "The URL is produced from fixed server-internal PersistenceEntry paths and cannot reference a user-selected remote host." )
  private static String toDataUrl( URL url ) throws IOException
  {
    // The stream is closed after reading; the whole content is loaded into memory and returned as
    // the external form of a data URL.
    try( InputStream inputStream = url.openStream() )
    {
      return IOFunctions.getDataUrl( "application/ssl-certificate-reader", IOFunctions.readBytes( inputStream ) ).toExternalForm();
    }
  }

}
