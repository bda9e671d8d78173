/*
 * Registers the SSL reload job with the task planner and decides when it may be offered.
 * isConfigured is shared with SslReloadJob.run, which checks it again before reloading, and
 * isAvailable adds the configuration permission on top. getInformation declares the two display
 * variables that CertificateResultBuilder fills. Each created job is a fresh SslReloadJob that
 * takes nothing from its definition.
 */
package com.inet.webserver.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.webserver.structure.CertificateStore;
import com.inet.webserver.structure.WebConfigKeys;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates an instance for a {@link SslReloadJob}.
 */
public class SslReloadJobFactory extends JobFactory<SslReloadJob>
{

    /**
     * Package-private so that SslReloadJob can report its not-enabled error from this same bundle.
     */
    static final I18nMessages messages = new I18nMessages("com.inet.webserver.taskplanner.i18n.SSLReload",  SslReloadJobFactory.class);

    /**
     * Factory constructor
     */
    public SslReloadJobFactory()
    {
        super( "job.SSLReload" );
    }

    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition jobDefinition )
    {
        // A single NONE flavor, since the job returns only the date values in its result
        // container.
        return Arrays.asList( ResultFlavor.NONE );
    }

    @Override
    public void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException
    {
        // we do not need a condition
    }

    @Override
    public JobInfo getInformation( @Nullable GUID taskPlannerGUID )
    {
        URL icon = getClass().getResource( "ssl-reload.png" );
        List<String> variableNames = new ArrayList<>();
        List<String> displayVariableNames = new ArrayList<>();
        // These names match the keys that CertificateResultBuilder.buildResult puts into its value
        // map.
        displayVariableNames.add( "certificate.start" );
        displayVariableNames.add( "certificate.expiry" );
        return new JobInfo( getExtensionName(), messages.getMsg( "job.displayname" ),
            messages.getMsg( "job.description" ), icon, "taskplanner.job.sslreload", variableNames, displayVariableNames );
    }

    @Override
    public void validate( @Nonnull JobDefinition jobDefinition, @Nullable GUID taskPlannerGUID )
        throws ValidationException
    {
        // nothing to validate
    }

    @Override
    protected SslReloadJob createInstanceFrom( @Nonnull JobDefinition jobDefinition, @Nullable GUID taskPlannerGUID )
    {
        // The definition and planner GUID are ignored because the job reads all it needs from the
        // current configuration at run time.
        return new SslReloadJob();
    }

    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition jobDefinition )
    {
        List<SummaryEntry> summary = new ArrayList<>();
        summary.add( new SummaryEntry( null, messages.getMsg( "job.description" ) ) );
        return new JobSummaryInfo( summary, null );
    }

    @Override
    public boolean isAvailable()
    {
        // Both the certificate setup and the caller's CONFIGURATION permission are required; if
        // either is missing, the job is unavailable.
        return isConfigured() && SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

    /**
     * Only the two fixed types can qualify. For "fix", both path settings must be non-null and
     * non-empty. For "fix.upload", both store entries must hold bytes. Every other type, the Let's
     * Encrypt ones included, yields false. Example: type "fix" with a certificate path but an
     * empty key path returns false.
     */
    static boolean isConfigured()
    {
        boolean fixCertificate = WebConfigKeys.FIX_FILE_CERTIFICATE.equals( WebConfigKeys.CERTIFICATE_TYPE.getCurrent() );
        if( fixCertificate )
        {
            String certificate = ConfigKey.LISTENER_SSL_CERTIFICATE.getCurrent();
            String key = ConfigKey.LISTENER_SSL_PRIVATEKEY.getCurrent();
            return fixCertificate && certificate != null && certificate.length() > 0 && key != null
                && key.length() > 0;
        }
        boolean uploadFixCertificate = WebConfigKeys.FIX_UPLOAD_CERTIFICATE.equals( WebConfigKeys.CERTIFICATE_TYPE.getCurrent() );
        if( uploadFixCertificate )
        {
            return uploadFixCertificate && CertificateStore.forCertificate().hasContent()
                && CertificateStore.forPrivateKey().hasContent();
        }
        return false;
    }
}
