package com.inet.webserver.taskplanner;

import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.webserver.SslCertificateReader;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provides the results from ssl-reload and acme.
 */
public class CertificateJobResults
{

    /**
     * Prepare the properties.
     *
     * @param info the information about the loaded certificate
     * @return the result container
     * @throws Exception an exception during cert info retrieve
     */
    @Nonnull
    public static JobResultContainer createResult( SslCertificateReader info ) throws Exception
    {
        // Only the first certificate of the loaded chain is read, and it must be an
        // X509Certificate; an empty collection throws here.
        X509Certificate cert = (X509Certificate)info.getCertificates().iterator().next();
        // The dates are formatted in the JVM default locale, so the result text depends on the
        // server locale.
        DateFormat format = DateFormat.getDateInstance();
        Map<String, String> result = new HashMap<>();
        result.put( "certificate.start", format.format( cert.getNotBefore() ) );
        result.put( "certificate.expiry", format.format( cert.getNotAfter() ) );
        // There are no result files; only the two date properties are returned.
        return new ResultContainer( Collections.emptyList(), result );
    }
}
