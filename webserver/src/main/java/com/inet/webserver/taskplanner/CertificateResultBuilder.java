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
 * Turns a loaded certificate into task planner result variables.
 */
public class CertificateResultBuilder
{

    /**
     * Factory method creating a {@link JobResultContainer} with the data that is used
     * to display results if a certificate is reloaded.
     *
     * @param certReader the reader containing the certificate to extract result data from
     * @return the job result
     * @throws Exception thrown while collecting the result data
     */
    @Nonnull
    public static JobResultContainer buildResult( SslCertificateReader certReader ) throws Exception
    {
        // Only the first certificate of the chain is used. This fails if the reader returns no
        // certificates or a certificate that is not X.509.
        X509Certificate x509Certificate = (X509Certificate) certReader.getCertificates().iterator().next();
        // Dates are formatted in the default locale's date style, without a time part.
        DateFormat df = DateFormat.getDateInstance();

        Map<String, String> values = new HashMap<>();
        values.put( "certificate.start", df.format( x509Certificate.getNotBefore() ) );
        values.put( "certificate.expiry",
                                 df.format( x509Certificate.getNotAfter() ) );

        // Carries no result entries, only the variable values.
        return new ResultContainer( Collections.emptyList(), values );
    }
}
