/*
 * Checks how long the current ACME certificate stays valid. If it ends within the configured
 * number of days or cannot be read, run requests a new one, installs it in the running web server
 * and returns its details as the job result. The outcome is kept in certificateCreated, which
 * evaluateCondition then compares against the job's "certificate.created" condition, so run must
 * come first. Any failure registers a critical notification under a fixed generator id and is
 * rethrown as TaskExecutionException; a later successful renewal clears that generator's state.
 */
package com.inet.webserver.acme.taskplanner;

import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.webserver.SslCertificateReader;
import com.inet.webserver.WebServer;
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.structure.WebConfigKeys;
import com.inet.webserver.taskplanner.CertificateResultBuilder;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Job that renews ACME certificate
 */
class RenewCertificateJob extends Job
{
  /**
   * Shared id linking the failure notification generator registered in run with the
   * clearGeneratorState call after a successful renewal.
   */
  @Nonnull
  private static final GUID GENERATOR_ID = GUID.valueOf("axoopos34vnp17jidk7cd0oai");

  /**
   * How many days need to remain on the certificate?
   */
  private int remainingDays;

  /**
   * True only if the last run obtained a new certificate; it is false before any run and when the
   * existing certificate still had enough days left.
   */
  private boolean certificateCreated;

  /**
   * Create a new instance.
   *
   * @param conditionDefinition condition to use
   * @param days how many days need to remain on the certificate
   */
  RenewCertificateJob( ConditionDefinition conditionDefinition, int days )
  {
    super( conditionDefinition );
    remainingDays = days;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    try
    {
      String certType = WebConfigKeys.CERTIFICATE_TYPE.getCurrent();
      // A null certificate type makes the switch throw NullPointerException, which ends in the
      // failure notification below; any type other than the two cases falls through to the "not
      // enabled" exception.
      switch( certType )
      {
        case "letsencrypt":
        case "letsencrypt.dns":
          URL certificateUrl = AcmeClient.getCertificateUrl();
          URL keyUrl = AcmeClient.getDomainKeyUrl();
          try
          {
            SslCertificateReader reader = new SslCertificateReader(certificateUrl, keyUrl);

            // Only the first certificate the reader returns is checked; an empty collection throws
            // and is treated like a missing certificate.
            Date certificateEndDate = ((X509Certificate)reader.getCertificates().iterator().next()).getNotAfter();
            // One day is 86,400,000 ms, so with remainingDays 10 the threshold is now plus
            // 864,000,000 ms. A certificate ending in 15 days is kept and returned unchanged,
            // while one ending in 5 days falls through to renewal.
            if( certificateEndDate.getTime() > System.currentTimeMillis() + (24 * 60 * 60 * 1000L) * remainingDays)
            {
              certificateCreated = false;
              return CertificateResultBuilder.buildResult( reader );
            }
          }
          catch( Exception e )
          {
            // no valid certificate yet, request a new one
          }

          // Reads the raw domain setting with "" as the default, so an unset value still yields a
          // string to split or pass on.
          String dns = ConfigurationManager.getInstance().getCurrent().get( WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), "" );

          switch( certType )
          {
            case "letsencrypt":
              // Splits on runs of whitespace after trimming, so " a.example  b.example " becomes
              // ["a.example", "b.example"]; an empty setting gives a single empty entry.
              String[] dnsArray = dns.trim().split( "\\s+" );
              new AcmeClient().obtainCertificate( dnsArray, false );
              break;
            case "letsencrypt.dns":
              new AcmeClient().requestDnsCertificate( dns );
              break;
          }

          // A new reader is built from the ACME locations so the web server reloads the freshly
          // stored certificate and key.
          SslCertificateReader reader = new SslCertificateReader( AcmeClient.getCertificateUrl(), AcmeClient.getDomainKeyUrl() );
          WebServer.reloadCertificates( reader );
          // Clears any earlier failure state of this generator once the new certificate is
          // installed.
          NotificationManager.getInstance().clearGeneratorState( GENERATOR_ID );
          certificateCreated = true;
          return CertificateResultBuilder.buildResult( reader );
      }
      throw new TaskExecutionException( 0, AcmeJobFactory.MESSAGES.getMsg( "job.notenabled" ), null );
    }
    catch( Exception e )
    {
      // Each failure gets a period key taken from the current time, so two failures at different
      // moments do not share a key.
      final String periodKey = String.valueOf( System.currentTimeMillis() );
      // The message is computed now and captured by the anonymous generator, which builds the
      // notification later.
      final String errorMessage = StringFunctions.getUserFriendlyErrorMessage( e );
      NotificationManager. getInstance().registerGenerator( new PermissionNotificationGenerator()
      {

        @Override
        public String getPeriodKey()
        {
          return periodKey;
        }

        @Nonnull
        @Override
        public GUID getId()
        {
          return GENERATOR_ID;
        }

        @Nonnull
        @Override
        public Notification createNotification()
        {
          Notification notification = new Notification( AcmeJobFactory.MESSAGES.getMsg( "job.displayname" ),
                                                        AcmeJobFactory.MESSAGES.getMsg( "job.failed", errorMessage ) );
          notification.setCritical( true );
          notification.setTargetUrl( "configmanager/dialog/category.webserver" );
          return notification;
        }
      } );
      throw new TaskExecutionException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean evaluateCondition( @Nonnull ConditionDefinition conditionDefinition )
  {
    // parseBoolean reads a missing or non-"true" property as false, so such a condition is met by
    // runs that kept the existing certificate.
    boolean expectedCreated = Boolean.parseBoolean( conditionDefinition.getProperty( "certificate.created" ) );
    return this.certificateCreated == expectedCreated;
  }
}
