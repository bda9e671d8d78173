/*
 * Reloads the web server's SSL certificate and private key as a task planner job. run first checks
 * SslReloadJobFactory.isConfigured, then takes the pair either from configured file paths or from
 * the secure certificate store. It passes the pair to the running web server and returns its
 * validity dates through CertificateResultBuilder.
 */
package com.inet.webserver.taskplanner;

import com.inet.config.ConfigKey;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.webserver.WebServer;
import com.inet.webserver.SslCertificateReader;
import com.inet.webserver.structure.CertificateStore;
import com.inet.webserver.structure.WebConfigKeys;

import java.net.URL;

/**
 * A job instance to reload the certificate
 */
class SslReloadJob extends Job {

    SslReloadJob()
    {
        super( null );
    }

    @Override
    protected JobResultContainer run() throws TaskExecutionException
    {
        try
        {
            if( !SslReloadJobFactory.isConfigured() )
            {
                throw new TaskExecutionException( 0, SslReloadJobFactory.messages.getMsg( "job.notenabled" ), null );
            }
            URL certificateUrl;
            URL keyUrl;
            // For the plain file type the settings hold file paths; for the upload type, the only
            // other type isConfigured accepts, the bytes sit in CertificateStore and are passed on
            // as data URLs.
            if( WebConfigKeys.FIX_FILE_CERTIFICATE.equals( WebConfigKeys.CERTIFICATE_TYPE.getCurrent() ) )
            {
                certificateUrl = IOFunctions.getFileURL( ConfigKey.LISTENER_SSL_CERTIFICATE.getCurrent() );
                keyUrl = IOFunctions.getFileURL( ConfigKey.LISTENER_SSL_PRIVATEKEY.getCurrent() );
            }
            else
            {
                certificateUrl = CertificateStore.forCertificate().getContentUrl();
                keyUrl = CertificateStore.forPrivateKey().getContentUrl();
            }
            // The same reader feeds both the reload and the result, so the reported dates belong
            // to the certificate just loaded.
            SslCertificateReader sslCerts = new SslCertificateReader( certificateUrl, keyUrl );
            WebServer.reloadCertificates( sslCerts );
            return CertificateResultBuilder.buildResult( sslCerts );
        }
        catch( Exception e )
        {
            throw new TaskExecutionException( e );
        }
    }

    /**
     * No condition is needed, which matches validateCondition in the factory accepting any
     * definition.
     */
    @Override
    protected boolean evaluateCondition( ConditionDefinition conditionDef )
    {
        return true;
    }

}
