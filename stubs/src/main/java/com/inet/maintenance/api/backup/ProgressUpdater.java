// Stand-in for the host server (not the real framework): receives the progress of a backup task.
package com.inet.maintenance.api.backup;

/**
 * Receives the progress of a {@link BackupTask}.
 */
@FunctionalInterface
public interface ProgressUpdater
{
    /**
     * Reports the progress.
     * @param percent 0 to 100
     */
    void updateProgress( int percent );
}
