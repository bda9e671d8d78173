// Stand-in for the host server (not the real framework): a part of the server backup.
package com.inet.maintenance.api.backup;

import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * A part of the server backup, registered as extension {@code BackupTask.class}. The maintenance plugin gives each
 * task its own directory in the backup: {@link #execute} writes into it, {@link #restore} reads from it.
 */
public interface BackupTask
{
    /**
     * Returns the key of the task, also the name of its directory in the backup.
     * @return the key
     */
    String getKey();

    /**
     * Returns the title.
     * @return the title
     */
    String getTitle();

    /**
     * Returns the description.
     * @return the description
     */
    String getDescription();

    /**
     * Returns the icon.
     * @return the icon
     */
    URL getIconURL();

    /**
     * Writes the task's part of the backup.
     * @param taskPath the existing, empty directory of the task in the backup
     * @param backupRunningStatus the status of the running backup
     * @param backupContentInformation receives what the task backed up
     * @param progressUpdater receives the progress, 0 to 100
     * @throws Throwable if the backup fails
     */
    void execute( Path taskPath, BackupRunningStatus backupRunningStatus, BackupContentInformation backupContentInformation, ProgressUpdater progressUpdater ) throws Throwable;

    /**
     * Restores the task's part of a backup.
     * @param taskPath the directory of the task in the backup, as written by {@link #execute}
     * @param backupRunningStatus the status of the running restore
     * @param progressUpdater receives the progress, 0 to 100
     * @param savedVersion the server version that wrote the backup
     * @throws Throwable if the restore fails
     */
    void restore( Path taskPath, BackupRunningStatus backupRunningStatus, ProgressUpdater progressUpdater, @Nonnull Version savedVersion ) throws Throwable;

    /**
     * Whether a backup written by the given server version can be restored.
     * @param version the version that wrote the backup
     * @return true if it can be restored
     */
    boolean isVersionSupportedForRestore( @Nonnull Version version );
}
