/*
 * Renews the web server's certificate through an ACME client as a task-planner job, then installs
 * it in the running server. run checks that the ACME option is selected, reads the configured
 * domains, has AcmeClient obtain a certificate, and loads the resulting certificate and key into
 * an SslCertificateReader that the server reloads. On success it clears the generator state under
 * NOTIFICATION_ID. On any exception it registers a critical notification under that same id and
 * rethrows the exception as a TaskExecutionException.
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
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.SslCertificateReader;
import com.inet.webserver.WebServer;
import com.inet.webserver.structure.WebConfigKeys;
import com.inet.webserver.taskplanner.CertificateResultBuilder;

import java.net.URL;

import javax.annotation.Nonnull;

class AcmeJob extends Job
{
    /**
     * Shared id that ties the failure notification registered in run to the clearGeneratorState
     * call made after a successful reload.
     */
    private static final GUID NOTIFICATION_ID = GUID.valueOf( "axoopos34vnp17jidk7cd0oai" );

    AcmeJob()
    {
        super( null );
    }

    protected JobResultContainer run() throws TaskExecutionException
    {
        try
        {
            // The check sits inside the try, so a disabled setting also passes through the catch
            // and raises a failure notification.
            if( !AcmeJobFactory.isLetsEncryptSelected() )
            {
                throw new TaskExecutionException( 0, AcmeJobFactory.MESSAGES.getMsg( "job.notenabled" ), null );
            }
            // Domains are stored separated by runs of whitespace; an empty setting yields a
            // one-element array holding an empty string.
            String[] currentDomains = ConfigurationManager.getInstance().getCurrent().get( WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), "" ).trim().split( "\\s+" );
            AcmeClient acmeClient = new AcmeClient();
            acmeClient.obtainCertificate( currentDomains, false );
            // Both locations come from static AcmeClient getters, not from the instance, and are
            // read only after obtainCertificate has returned.
            URL newCertificate = AcmeClient.getCertificateUrl();
            URL newPrivateKey = AcmeClient.getDomainKeyUrl();
            SslCertificateReader reader = new SslCertificateReader( newCertificate, newPrivateKey );
            // The reload comes before the notification state is cleared and the result is built,
            // so a failed reload is still reported as a failed run.
            WebServer.reloadCertificates( reader );
            NotificationManager.getInstance().clearGeneratorState( NOTIFICATION_ID );
            return CertificateResultBuilder.buildResult( reader );

        }
        catch( Exception e )
        {
            // The clock value gives each failure its own period key, so two failed runs never
            // share one.
            String periodKey = String.valueOf( System.currentTimeMillis() );
            // The message is computed once, here, and the effectively final local is captured by
            // the anonymous generator below.
            String errorMessage = StringFunctions.getUserFriendlyErrorMessage( e );
            NotificationManager.getInstance().registerGenerator( new PermissionNotificationGenerator()
            {
                @Override
                public String getPeriodKey()
                {
                    return periodKey;
                }

                @Override
                public @Nonnull GUID getId()
                {
                    return NOTIFICATION_ID;
                }

                @Override
                public @Nonnull Notification createNotification()
                {
                    Notification notification =
                        new Notification( AcmeJobFactory.MESSAGES.getMsg( "job.displayname" ), AcmeJobFactory.MESSAGES.getMsg( "job.failed", errorMessage ) );
                    notification.setCritical( true );
                    notification.setTargetUrl( "configmanager/dialog/category.webserver" );
                    return notification;
                }
            } );
            // The exception is wrapped and rethrown after the notification is registered, so the
            // task planner still records the run as failed.
            throw new TaskExecutionException( e );
        }
    }

    protected boolean evaluateCondition( ConditionDefinition currentConditionDefinition )
    {
        // the job runs on every trigger without an additional condition
        return true;
    }

}
