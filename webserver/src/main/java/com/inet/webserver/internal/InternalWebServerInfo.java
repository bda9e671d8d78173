package com.inet.webserver.internal;

import com.inet.webserver.api.WebServerInfo;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of the {@link WebServerInfo}.
 */
public class InternalWebServerInfo implements WebServerInfo
{

    /**
     * Singleton as the setter is needed.
     */
    public static InternalWebServerInfo INSTANCE = new InternalWebServerInfo();

    /**
     * Null until setCertificates has been called.
     */
    private Collection<? extends Certificate> certificates;

    private InternalWebServerInfo()
    {
    }

    /**
     * Set the certificates which are actually used in the web server.
     * 
     * @param certificates the certificates which are used.
     */
    public void setCertificates( Collection<? extends Certificate> certificates )
    {
        // Callers get a read-only view; a null argument is not accepted here.
        this.certificates = Collections.unmodifiableCollection( certificates );
    }

    /**
     * Get all certificate which are used by the web server.
     *
     * @return the certificates or null if no certificate are available.
     */
    @Override
    public Collection<? extends Certificate> getCertificates()
    {
        return certificates;
    }
}
