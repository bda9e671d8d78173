// Stand-in for the host server (not the real framework): one entry (file) of the persistence.
package com.inet.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An entry of the {@link Persistence}: a value stored as the file {@code <persistence folder>/<name>};
 * an entry can also be the parent of other entries (a folder).
 * <p>
 * A crypto instance ({@link #getCryptoInstance(char[], byte[])}) reads and writes the same file, but
 * encrypted: {@code salt (16 bytes) | IV (12 bytes) | AES-256-GCM cipher text with 16 byte tag}. The key
 * is derived with PBKDF2WithHmacSHA256 (20000 iterations) from the char password and the salt; the byte
 * password is the GCM additional authenticated data, so both passwords must match to read the value.
 */
public class PersistenceEntry
{
    private static final int SALT_LENGTH = 16;

    private static final int IV_LENGTH   = 12;

    private static final int TAG_LENGTH  = 16;

    private static final int ITERATIONS  = 20000;

    private final Persistence persistence;

    private final String      path;

    private final char[]      password;

    private final byte[]      associatedData;

    PersistenceEntry( Persistence persistence, String path, char[] password, byte[] associatedData )
    {
        this.persistence = persistence;
        this.path = path;
        this.password = password;
        this.associatedData = associatedData;
    }

    /**
     * Join a parent path and a name to a normalized path without leading or trailing '/'.
     *
     * @param parent the normalized parent path, "" for the root
     * @param name the name, may contain '/'
     * @return the path
     * @throws IllegalArgumentException if a segment is ".."
     */
    static String join( String parent, String name )
    {
        StringBuilder builder = new StringBuilder( parent );
        for( String segment : name.split( "/" ) )
        {
            if( segment.isEmpty() || segment.equals( "." ) )
            {
                continue;
            }
            if( segment.equals( ".." ) )
            {
                throw new IllegalArgumentException( "Entry name must not contain '..': " + name );
            }
            if( builder.length() > 0 )
            {
                builder.append( '/' );
            }
            builder.append( segment );
        }
        return builder.toString();
    }

    private Path file()
    {
        Path folder = persistence.folder();
        Path file = folder.resolve( path ).normalize();
        if( !file.startsWith( folder ) )
        {
            throw new IllegalArgumentException( "Entry is outside of the persistence: " + path );
        }
        return file;
    }

    /**
     * The last part of the entry name, e.g. "domain.crt" for "acme_certificates/domain.crt".
     *
     * @return the name
     */
    public String getName()
    {
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * The child entry with the given name (a plain, not encrypting entry).
     *
     * @param name the name relative to this entry, may contain '/'; a leading '/' is ignored
     * @return the child entry
     * @throws IllegalArgumentException if the name contains ".." segments
     */
    public PersistenceEntry resolve( String name )
    {
        return new PersistenceEntry( persistence, join( path, name ), null, null );
    }

    /**
     * An entry on the same stored value that encrypts on writing and decrypts on reading.
     *
     * @param password the password for the key derivation
     * @param bytePassword a second password, bound to the cipher text as authenticated data
     * @return the encrypting entry
     */
    public PersistenceEntry getCryptoInstance( char[] password, byte[] bytePassword )
    {
        return new PersistenceEntry( persistence, path, password.clone(), bytePassword.clone() );
    }

    /**
     * Whether the entry holds a value.
     *
     * @return true if a value is stored
     */
    public boolean exists()
    {
        return Files.isRegularFile( file() );
    }

    /**
     * The size of the value in bytes (for a crypto instance the size of the decrypted value), 0 if
     * there is no value.
     *
     * @return the size
     */
    public long size()
    {
        Path file = file();
        try
        {
            if( !Files.isRegularFile( file ) )
            {
                return 0;
            }
            long size = Files.size( file );
            return password == null ? size : Math.max( 0, size - SALT_LENGTH - IV_LENGTH - TAG_LENGTH );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * The value.
     *
     * @return the bytes, null if there is no value
     * @throws UncheckedIOException if reading or decrypting fails
     */
    public byte[] getBytes()
    {
        try
        {
            if( !exists() )
            {
                return null;
            }
            return readValue();
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Store a value; missing parent folders are created.
     *
     * @param data the bytes
     * @throws UncheckedIOException if writing fails
     */
    public void setBytes( byte[] data )
    {
        try
        {
            writeStored( password == null ? data : encrypt( data ) );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * A stream on the value.
     *
     * @return the stream, null if there is no value
     * @throws IOException if reading or decrypting fails
     */
    public InputStream getInputStream() throws IOException
    {
        if( !exists() )
        {
            return null;
        }
        return password == null ? Files.newInputStream( file() ) : new ByteArrayInputStream( readValue() );
    }

    /**
     * A stream that replaces the value; for a crypto instance the value is encrypted and stored when
     * the stream is closed.
     *
     * @return the stream
     * @throws IOException if the value cannot be written
     */
    public OutputStream getOutputStream() throws IOException
    {
        if( password == null )
        {
            Files.createDirectories( file().getParent() );
            return Files.newOutputStream( file() );
        }
        return new ByteArrayOutputStream()
        {
            private boolean closed;

            @Override
            public void close() throws IOException
            {
                if( !closed )
                {
                    closed = true;
                    writeStored( encrypt( toByteArray() ) );
                }
            }
        };
    }

    /**
     * Remove the value of this entry; child entries stay.
     */
    public void deleteValue()
    {
        try
        {
            Path file = file();
            if( Files.isRegularFile( file ) )
            {
                Files.delete( file );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Remove this entry with all child entries.
     */
    public void deleteTree()
    {
        Path file = file();
        if( !Files.exists( file ) )
        {
            return;
        }
        try
        {
            Files.walkFileTree( file, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile( Path f, BasicFileAttributes attrs ) throws IOException
                {
                    Files.delete( f );
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
                {
                    if( exc != null )
                    {
                        throw exc;
                    }
                    Files.delete( dir );
                    return FileVisitResult.CONTINUE;
                }
            } );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * A URL that reads the stored value: {@code persistence:/<entry name>}. Such URLs carry their own
     * handler; two URLs of the same entry are equal.
     *
     * @return the URL
     */
    public URL toURL()
    {
        try
        {
            return new URL( null, PersistenceUrlHandler.PROTOCOL + ":/" + path, persistence.urlHandler() );
        }
        catch( MalformedURLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private void writeStored( byte[] data ) throws IOException
    {
        Path file = file();
        Files.createDirectories( file.getParent() );
        Files.write( file, data );
    }

    private byte[] readValue() throws IOException
    {
        byte[] stored = Files.readAllBytes( file() );
        if( password == null )
        {
            return stored;
        }
        if( stored.length < SALT_LENGTH + IV_LENGTH + TAG_LENGTH )
        {
            throw new IOException( "Stored value is not encrypted: " + path );
        }
        try
        {
            Cipher cipher = cipher( Cipher.DECRYPT_MODE, Arrays.copyOfRange( stored, 0, SALT_LENGTH ),
                                    Arrays.copyOfRange( stored, SALT_LENGTH, SALT_LENGTH + IV_LENGTH ) );
            return cipher.doFinal( stored, SALT_LENGTH + IV_LENGTH, stored.length - SALT_LENGTH - IV_LENGTH );
        }
        catch( GeneralSecurityException e )
        {
            throw new IOException( "Cannot decrypt " + path + " (wrong password or damaged value)", e );
        }
    }

    private byte[] encrypt( byte[] data ) throws IOException
    {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes( salt );
        random.nextBytes( iv );
        try
        {
            byte[] encrypted = cipher( Cipher.ENCRYPT_MODE, salt, iv ).doFinal( data );
            return ByteBuffer.allocate( SALT_LENGTH + IV_LENGTH + encrypted.length ).put( salt ).put( iv ).put( encrypted ).array();
        }
        catch( GeneralSecurityException e )
        {
            throw new IOException( "Cannot encrypt " + path, e );
        }
    }

    private Cipher cipher( int mode, byte[] salt, byte[] iv ) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec( password, salt, ITERATIONS, 256 );
        byte[] key = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        cipher.init( mode, new SecretKeySpec( key, "AES" ), new GCMParameterSpec( TAG_LENGTH * 8, iv ) );
        cipher.updateAAD( associatedData );
        return cipher;
    }
}
