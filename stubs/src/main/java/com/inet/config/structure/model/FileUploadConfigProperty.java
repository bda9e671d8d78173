// Stand-in for the host server (not the real framework): a file upload field of a configuration page.
package com.inet.config.structure.model;

import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property of type "FileUpload". Its value is the uploaded file as data URL
 * ({@code data:<mime type>;base64,<data>}).
 */
public class FileUploadConfigProperty extends ConfigProperty
{
    private final String accept;

    /**
     * Create an upload field.
     *
     * @param position the position within the group
     * @param key the key of the property
     * @param label the translated label
     * @param value the current data URL
     * @param accept the accepted file types, e.g. "*"
     */
    public FileUploadConfigProperty( int position, @Nonnull String key, String label, @Nullable String value,
                                     @Nonnull String accept )
    {
        super( position, key, "FileUpload", label, value, null, null );
        this.accept = accept;
    }

    /**
     * Decode the value of an upload field.
     *
     * @param value the data URL {@code data:<mime type>;base64,<data>}
     * @return the uploaded bytes
     * @throws IllegalArgumentException if the value is no base64 data URL
     */
    public static byte @Nonnull [] decodeUploadDataAsBytes( @Nullable String value )
    {
        int comma = value == null ? -1 : value.indexOf( ',' );
        if( value == null || !value.startsWith( "data:" ) || comma < 0 || !value.substring( 0, comma ).endsWith( ";base64" ) )
        {
            throw new IllegalArgumentException( "The uploaded data is not a base64 data URL." );
        }
        return Base64.getDecoder().decode( value.substring( comma + 1 ) );
    }
}
