package com.inet.webserver.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Defines {@link ConfigKey}s which are not part of the public API.
 */
@InternalApi
public class WebConfigKeys {

    /**
     * @see WebConfigKeys#CERTIFICATE_TYPE
     */
    @Nonnull
    public static final String FIX_FILE_CERTIFICATE = "fix";

    /**
     * @see WebConfigKeys#CERTIFICATE_TYPE
     */
    @Nonnull
    public static final String FIX_UPLOAD_CERTIFICATE = "fix.upload";

    /**
     * @see WebConfigKeys#CERTIFICATE_TYPE
     */
    @Nonnull
    public static final String LETSENCRYPT_CERTIFICATE = "letsencrypt";

    /**
     * @see WebConfigKeys#CERTIFICATE_TYPE
     */
    @Nonnull
    public static final String LETSENCRYPT_DNS_CERTIFICATE = "letsencrypt.dns";

    /**
     * The maximum heap memory of the VM.
     */
    @Nonnull
    public static final ConfigKey MAX_HEAP_MEMORY = new ConfigKey("vm.maxHeapMemory", "", Integer.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The user language which might be set with -Duser.language=.
     */
    @Nonnull
    public static final ConfigKey USER_LANGUAGE = new ConfigKey("vm.user.language", "", String.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The user country which might be set with -Duser.country=.
     */
    @Nonnull
    public static final ConfigKey USER_COUNTRY = new ConfigKey("vm.user.country", "", String.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The arguments of the VM.
     */
    @Nonnull
    public static final ConfigKey VM_ARGUMENTS = new ConfigKey("vm.arguments", "", String.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The type of the ssl certificate settings.<br>
     */
    @Nonnull
    public static final ConfigKey CERTIFICATE_TYPE =
        new ConfigKey("listener.ssl.certificate.type", FIX_FILE_CERTIFICATE, String.class);//$NON-NLS-1$

    /**
     * A comma separated list of domains which is used for the let's encrypt service.<br>
     */
    @Nonnull
    public static final ConfigKey CERTIFICATE_DOMAINS =
        new ConfigKey("listener.ssl.domains", "", String.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The uploaded certificate.
     */
    @Nonnull
    public static final ConfigKey LISTENER_SSL_CERTIFICATE_UPLOAD = new ConfigKey("listener.ssl.certificate.upload", "", String.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The uploaded private key.
     */
    @Nonnull
    public static final ConfigKey LISTENER_SSL_PRIVATEKEY_UPLOAD = new ConfigKey("listener.ssl.privatekey.upload", "", String.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The web context of the server.<br>
     * The default value is "/".
     */
    @Nonnull
    public static final ConfigKey LISTENER_CONTEXT = new ConfigKey("listener.context", "/", String.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Whether HTTP2 is enabled.
     */
    @Nonnull
    public static final ConfigKey HTTP2_ENABLED =
        new ConfigKey("listener.http2.enabled", "true", Boolean.class);//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Allow requests from other origins than the server domain.<br>
     */
    @Nonnull
    public static final ConfigKey ALLOW_ORIGIN =
        new ConfigKey("listener.allow.origin", "", String.class);//$NON-NLS-1$ //$NON-NLS-2$

}
