// Stand-in for the host server (not the real framework): status of a running backup or restore.
package com.inet.maintenance.api.backup;

/**
 * The status of a running backup or restore, handed to every {@link BackupTask}.
 */
public class BackupRunningStatus
{
}
