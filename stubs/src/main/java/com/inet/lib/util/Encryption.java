// Stand-in for the host server (not the real framework): reversible password encoding.
package com.inet.lib.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes passwords so that they are not stored as plain text. The encoding is reversible with
 * {@link #decodePassword(String)}: AES-GCM with a fixed built-in key and a random IV, as Base64 text.
 */
public class Encryption
{
    private static final int IV_LENGTH = 12;

    /**
     * Encode a password.
     *
     * @param password the password
     * @return the encoded password (ASCII, different on every call)
     */
    public static String encodePassword( String password )
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes( iv );
            Cipher cipher = cipher( Cipher.ENCRYPT_MODE, iv );
            byte[] encrypted = cipher.doFinal( password.getBytes( StandardCharsets.UTF_8 ) );
            return Base64.getEncoder().encodeToString( ByteBuffer.allocate( iv.length + encrypted.length ).put( iv ).put( encrypted ).array() );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Decode a password encoded by {@link #encodePassword(String)}.
     *
     * @param encoded the encoded password
     * @return the password
     * @throws IllegalArgumentException if the text is not an encoded password
     */
    public static String decodePassword( String encoded )
    {
        byte[] data = Base64.getDecoder().decode( encoded.trim() );
        if( data.length <= IV_LENGTH )
        {
            throw new IllegalArgumentException( "Not an encoded password" );
        }
        try
        {
            Cipher cipher = cipher( Cipher.DECRYPT_MODE, Arrays.copyOf( data, IV_LENGTH ) );
            return new String( cipher.doFinal( data, IV_LENGTH, data.length - IV_LENGTH ), StandardCharsets.UTF_8 );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalArgumentException( "Not an encoded password", e );
        }
    }

    private static Cipher cipher( int mode, byte[] iv ) throws GeneralSecurityException
    {
        byte[] key = MessageDigest.getInstance( "SHA-256" ).digest( "stand-in host password encoding".getBytes( StandardCharsets.UTF_8 ) );
        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        cipher.init( mode, new SecretKeySpec( key, "AES" ), new GCMParameterSpec( 128, iv ) );
        return cipher;
    }
}
