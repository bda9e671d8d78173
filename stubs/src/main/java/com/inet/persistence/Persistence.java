// Stand-in for the host server (not the real framework): the server's persistent storage.
package com.inet.persistence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import com.inet.classloader.BaseLocator;
import com.inet.persistence.file.FilePersistence;

/**
 * Storage for named entries. In this stand-in there is one file persistence: every entry is a file in
 * the folder {@code <base directory>/persistence}; the entry name is the relative path ("a/b" and "/a/b"
 * are the same entry).
 */
public abstract class Persistence
{
    private static Persistence instance;

    private final Path folder;

    private final PersistenceUrlHandler urlHandler = new PersistenceUrlHandler( this );

    private String uid;

    /**
     * Create a persistence on a folder.
     *
     * @param folder the folder that holds the entries
     */
    protected Persistence( Path folder )
    {
        this.folder = folder.toAbsolutePath().normalize();
    }

    /**
     * (Re)create the persistence from the current base directory ({@link BaseLocator}).
     */
    public static synchronized void init()
    {
        instance = new FilePersistence( new File( BaseLocator.getBaseDirectory().getPath(), "persistence" ).toPath() );
    }

    /**
     * The persistence of the server.
     *
     * @return the persistence
     */
    public static synchronized Persistence getInstance()
    {
        if( instance == null )
        {
            init();
        }
        return instance;
    }

    /**
     * The persistence that is also available in recovery mode; in this stand-in the same as
     * {@link #getInstance()}.
     *
     * @return the persistence
     */
    public static Persistence getRecoveryEnabledInstance()
    {
        return getInstance();
    }

    /**
     * Whether the persistence is stored in the file system.
     *
     * @return true for a {@link FilePersistence}
     */
    public static boolean isFilePersistence()
    {
        return getInstance() instanceof FilePersistence;
    }

    /**
     * The entry with the given name.
     *
     * @param name the name, a path with '/' as separator; a leading '/' is ignored
     * @return the entry, which need not exist
     * @throws IllegalArgumentException if the name leaves the persistence (".." segments)
     */
    public PersistenceEntry resolve( String name )
    {
        return new PersistenceEntry( this, PersistenceEntry.join( "", name ), null, null );
    }

    /**
     * The unique id of this persistence: a random id created on first use and stored in the entry
     * "server.uid", so it stays the same across restarts on the same base directory.
     *
     * @return the id
     */
    public synchronized String getUID()
    {
        if( uid == null )
        {
            PersistenceEntry entry = resolve( "server.uid" );
            byte[] stored = entry.getBytes();
            if( stored != null && stored.length > 0 )
            {
                uid = new String( stored, StandardCharsets.UTF_8 ).trim();
            }
            else
            {
                uid = UUID.randomUUID().toString();
                entry.setBytes( uid.getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        return uid;
    }

    Path folder()
    {
        return folder;
    }

    PersistenceUrlHandler urlHandler()
    {
        return urlHandler;
    }
}
