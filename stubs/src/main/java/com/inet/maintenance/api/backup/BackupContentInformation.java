// Stand-in for the host server (not the real framework): what a backup contains.
package com.inet.maintenance.api.backup;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Collects the details each {@link BackupTask} reports about its part of the backup.
 */
public class BackupContentInformation
{
    private final Map<String, String> taskDetails = new LinkedHashMap<>();

    /**
     * Records the details of a task.
     * @param taskKey the key of the task
     * @param details a text describing what the task backed up
     */
    public void addTaskDetails( String taskKey, String details )
    {
        taskDetails.put( taskKey, details );
    }

    /**
     * Returns the details of a task.
     * @param taskKey the key of the task
     * @return the details or null
     */
    @Nullable
    public String getTaskDetails( String taskKey )
    {
        return taskDetails.get( taskKey );
    }
}
