package com.inet.webserver.webapi.certificates;

import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.webserver.WebServer;
import com.inet.webserver.SslCertificateReader;
import com.inet.webserver.structure.CertificateStore;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * WebAPI handler for uploading SSL certificates.
 * 
 * The handler accepts multipart data containing both the public certificate and private key in
 * separate parts. Upon successful upload, the handler checks that the certificate and key match, persists
 * them to secure storage, and reloads the certificates in the currently running web server.
 */
@Tag(name = "Webserver", description = "SSL certificate management operations")
public class CertificateUploadHandler extends RequestHandlerBase<Void, Void>
{

    /**
     * The handler is reached at the path "certificates" under the extension "webserver".
     */
    public CertificateUploadHandler()
    {
        super( "certificates" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.webserver.certificates";
    }

    /**
     * Upload SSL certificates to the web server.
     * <p>
     * This endpoint accepts a multipart request with the public certificate and the private key as parts.
     * Both must be provided in the same request. The uploaded certificates are checked, persisted securely,
     * and loaded into the running web server.
     * </p>
     * <p>
     * If either is missing, or if the key and certificate do not match, an error is thrown.
     * </p>
     *
     * @param request the HTTP servlet request containing the multipart data with certificate and key parts
     * @param response the HTTP servlet response
     * @param data unused POST body
     * @param path unused path tokens
     * @param isHead unused flag
     * @return always null
     * @throws IOException if request processing fails or certificate operations fail
     */
    @Override
    @Operation(summary = "Upload SSL certificates", description = "Upload and activate new SSL certificates (public certificate and private key)", responses = {
            @ApiResponse(responseCode = "200", description = "Certificates uploaded and activated successfully"),
            @ApiResponse(responseCode = "400", description = "Invalid certificate files or missing parts", content = @Content(mediaType = "text/plain")),
            @ApiResponse(responseCode = "500", description = "Error during certificate activation") })
    public Void handle( @Nonnull HttpServletRequest request, //
                                    @Nonnull HttpServletResponse response, //
                                    @Nullable Void data, //
                                    @Nonnull List<String> path, //
                                    boolean isHead ) throws IOException
    {
        Collection<Part> parts;
        try
        {
            parts = request.getParts();
        }
        catch( IOException | ServletException e )
        {
            throw new ClientMessageException( "Could not determine uploaded files", e );
        }
        // An empty or null part collection is rejected before any parsing starts.
        if( parts == null || parts.size() == 0 )
        {
            throw new ClientMessageException( "No files uploaded as parts of the request" );
        }
        Certificate cert = null;
        PrivateKey key = null;

        byte[] certBytes = null;
        byte[] keyBytes = null;
        Set<String> parsingErrors = new HashSet<>();
        List<Throwable> parsingErrorExceptions = new ArrayList<>();
        for( Part filePart : parts )
        {
            // Stops once both have been found; any parts left over are ignored.
            if( cert != null && key != null )
            {
                break;
            }
            try ( InputStream is = filePart.getInputStream() )
            {
                // Each part is read whole into memory and wrapped as a data URL, so every part is
                // tried both as a certificate and as a key.
                byte[] fileBytes = IOFunctions.readBytes( is );
                URL url = IOFunctions.getDataUrl( "application/ssl-certificate-reader", fileBytes );

                // note: the evaluation depends on the behavior of the SslCertificateReader to return null if loading fails
                try
                {
                    List<ConfigValidationMsg> errors = new ArrayList<>();
                    // The first valid certificate found is kept; later parts are not parsed as
                    // certificates once cert is set.
                    cert = cert != null ? cert : SslCertificateReader.loadCertificate( url, false, errors );
                    List<ConfigValidationMsg> invalidErrors =
                        errors.stream().filter( it -> ConfigValidationMsg.Type.Invalid.equals( it.getType() ) ).collect( Collectors.toList() );
                    // Messages are recorded only when at least one error is of type Invalid, but
                    // then all messages are recorded, warnings included, and the certificate of
                    // this part is refused.
                    if( !invalidErrors.isEmpty() )
                    {
                        errors.forEach( it -> parsingErrors.add( it.getMsg() ) );
                        cert = null;
                    }
                    else
                    {
                        // The bytes are taken from the part that first produced a certificate, so
                        // the stored file matches the parsed certificate.
                        certBytes = certBytes != null ? certBytes : cert != null ? fileBytes : certBytes;
                    }
                }
                catch( Throwable e )
                {
                    parsingErrors.add( StringFunctions.getUserFriendlyErrorMessage( e ) );
                    parsingErrorExceptions.add( e );
                }
                // note: the evaluation depends on the behavior of the SslCertificateReader to return null if loading fails
                try
                {
                    key = key != null ? key : SslCertificateReader.loadPrivateKey( url );
                    // The bytes come from the first part that yields a key. A single part holding
                    // both could supply both cert and key.
                    keyBytes = keyBytes != null ? keyBytes : key != null ? fileBytes : keyBytes;
                }
                catch( Throwable e )
                {
                    parsingErrors.add( StringFunctions.getUserFriendlyErrorMessage( e ) );
                    LogManager.getConfigLogger().debug( e );
                    parsingErrorExceptions.add( e );
                }
            }
        }
        if( cert == null || key == null )
        {
            if( parsingErrors.isEmpty() )
            {
                // Only when no parsing error explains why. If both are missing, only the
                // certificate is named.
                parsingErrors.add( "The " + ( cert == null ? "certificate" : "private key" ) + " part is missing" );
            }
            parsingErrorExceptions.forEach( it -> LogManager.getConfigLogger().debug( it ) );
            // Collected exceptions are logged only at debug level. The client sees messages
            // de-duplicated through the set.
            throw new ClientMessageException( "You have to provide both, public certificate and private key in the same request. " + "The parsing errors were:\n"
                + String.join( "\n", parsingErrors ) );
        }
        // Guaranteed by the loop, since a non-null cert or key always sets its bytes.
        Objects.requireNonNull( keyBytes );
        Objects.requireNonNull( certBytes );
        try
        {
            // Checked before anything is persisted, so a mismatched pair never overwrites the
            // stored pair.
            SslCertificateReader.checkKeyMatch( cert, key );
            // The key is stored before the certificate. A failure between the two writes leaves
            // the new key beside the old certificate.
            CertificateStore.forPrivateKey().setContent( keyBytes );
            CertificateStore.forCertificate().setContent( certBytes );
            // Reloads from the same bytes that were stored, so the running server matches what
            // SslReloadJob would later read from the store.
            WebServer
                .reloadCertificates( new SslCertificateReader( IOFunctions.getDataUrl( "application/ssl-certificate-reader", certBytes ), IOFunctions.getDataUrl( "application/ssl-certificate-reader", keyBytes ) ) );
        }
        catch( Exception e )
        {
            ErrorCode.throwAny( e );
        }
        return null;
    }

}
