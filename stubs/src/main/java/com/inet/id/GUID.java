// Stand-in for the host server (not the real framework): a globally unique id.
package com.inet.id;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A globally unique 128 bit id, written as 25 characters in base 36 (digits and lower case letters), e.g.
 * {@code axoopos34vnp17jidk7cd0oai}.
 */
public final class GUID
{
    private static final int LENGTH = 25;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;

    private GUID( @Nonnull String id )
    {
        this.id = id;
    }

    /**
     * Creates a new random id.
     *
     * @return the id
     */
    @Nonnull
    public static GUID generateNew()
    {
        String text = new BigInteger( 128, RANDOM ).toString( 36 );
        return new GUID( "0".repeat( LENGTH - text.length() ) + text );
    }

    /**
     * The id of its text form.
     *
     * @param text the 25 characters of the id
     * @return the id
     * @throws IllegalArgumentException if the text is no id
     */
    @Nonnull
    public static GUID valueOf( @Nonnull String text )
    {
        String id = text.toLowerCase( Locale.ROOT );
        if( !id.matches( "[0-9a-z]{" + LENGTH + "}" ) )
        {
            throw new IllegalArgumentException( "Not a GUID: " + text );
        }
        return new GUID( id );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && ( (GUID)obj ).id.equals( id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
