// Stand-in for the host server (not the real framework): translated messages from a resource bundle.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

import com.inet.http.servlet.ClientLocale;

/**
 * Messages of a resource bundle in the locale of the current client.
 */
public class I18nMessages
{
    private final String bundleName;

    private final ClassLoader loader;

    /**
     * Creates the messages of a bundle.
     *
     * @param bundleName the full name of the bundle, e.g. {@code com.example.i18n.Messages}
     * @param owner a class whose class loader finds the bundle
     */
    public I18nMessages( @Nonnull String bundleName, @Nonnull Class<?> owner )
    {
        this.bundleName = bundleName;
        this.loader = owner.getClassLoader();
    }

    /**
     * The message of a key in the locale of the current client; the base bundle (English) is the fallback.
     *
     * @param key the key
     * @param args the arguments; if given the message is a {@link MessageFormat} pattern
     * @return the message, or the key itself if there is none
     */
    @Nonnull
    public String getMsg( @Nonnull String key, Object... args )
    {
        Locale locale = ClientLocale.getThreadLocale();
        String msg;
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle( bundleName, locale, loader,
                ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_DEFAULT ) );
            msg = bundle.getString( key );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
        if( args == null || args.length == 0 )
        {
            return msg;
        }
        return new MessageFormat( msg, locale ).format( args );
    }
}
