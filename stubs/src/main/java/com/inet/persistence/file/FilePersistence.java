// Stand-in for the host server (not the real framework): persistence stored in a folder.
package com.inet.persistence.file;

import java.nio.file.Path;

import com.inet.persistence.Persistence;

/**
 * A persistence whose entries are files in a folder.
 */
public class FilePersistence extends Persistence
{
    private final Path folder;

    /**
     * Create a persistence on a folder.
     *
     * @param folder the folder, created when the first entry is written
     */
    public FilePersistence( Path folder )
    {
        super( folder );
        this.folder = folder.toAbsolutePath().normalize();
    }

    /**
     * The folder that holds the entries.
     *
     * @return the folder
     */
    public Path getPersistenceFolder()
    {
        return folder;
    }
}
