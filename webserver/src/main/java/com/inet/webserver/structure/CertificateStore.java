package com.inet.webserver.structure;

import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps one persistence entry that holds either the uploaded certificate or the uploaded private
 * key. Reads and writes go through the crypto instance built in resolveEntry.
 */
public class CertificateStore
{

    private PersistenceEntry entry;

    public CertificateStore( PersistenceEntry entry )
    {
        this.entry = entry;
    }

    @Nonnull
    private static PersistenceEntry resolveEntry( String name )
    {
        // The entry lives under "config/", so for example "listener.ssl.certificate.file" resolves
        // to "config/listener.ssl.certificate.file".
        PersistenceEntry entry = Persistence.getInstance().resolve( "config/" + name );
        String persistenceName = entry.getName();
        // The entry's own name serves both as the char and as the UTF-8 byte password, so the same
        // name always opens the same encrypted content.
        char[] charPassword = persistenceName.toCharArray();
        byte[] bytesPassword = persistenceName.getBytes( StandardCharsets.UTF_8 );
        return entry.getCryptoInstance(charPassword, bytesPassword);
    }

    /**
     * Get the certificate store entry.
     *
     * @return the entry
     */
    @Nonnull
    public static CertificateStore forCertificate()
    {
        return new CertificateStore( resolveEntry( "listener.ssl.certificate.file" ) );
    }

    /**
     * Get the private key store entry.
     *
     * @return the entry
     */
    @Nonnull
    public static CertificateStore forPrivateKey()
    {
        return new CertificateStore( resolveEntry( "listener.ssl.privatekey.file" ) );
    }

    /**
     * Write encrypted content to secure key store.
     *
     * @param content The content to write
     */
    public void setContent( @Nonnull byte[] content )
    {
        entry.setBytes( content );
    }

    /**
     * Get clear content of the secure store.
     *
     * @return the content
     */
    @Nullable
    public byte[] getContent()
    {
        // May return null when nothing was stored; getContentUrl relies on that null check.
        return entry.getBytes();
    }

    /**
     * Get the content of the secure store as data URL.
     *
     * @return the data URL or null if there is no content
     */
    @Nullable
    public URL getContentUrl() {
        byte[] content = getContent();
        if (content == null) {
            return null;
        }
        // The MIME type must match the one used in CertificateUploadHandler so
        // SslCertificateReader reads stored and uploaded data the same way.
        return IOFunctions.getDataUrl("application/ssl-certificate-reader", content);
    }

    /**
     * Informs whether an entry has content or is empty.
     *
     * @return {@code true} if entry is non-empty, and {@code false} otherwise
     */
    public boolean hasContent() {
        // Uses the entry size, so an entry holding a zero-length array counts as empty.
        return entry.size() > 0;
    }

}
