// Stand-in for the host server (not the real framework): read access to the planned tasks.
package com.inet.taskplanner.server.api;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The task planner: keeps the planned tasks by their id. Tasks are changed through {@link TaskPlannerForUsers}.
 */
public abstract class TaskPlanner
{
    /**
     * The permission to use the task planner.
     */
    public static final Permission PERMISSION_TASKPLANNER = Permission.valueOfExistingOrCreate( "taskplanner" );

    /**
     * The planned tasks in the order they were added.
     */
    protected final Map<GUID, TaskDefinition> tasks = new LinkedHashMap<>();

    /**
     * Returns the task planner.
     * @return the single instance
     */
    public static TaskPlanner getInstance()
    {
        return TaskPlannerForUsers.getInstance();
    }

    /**
     * Returns the ids of all planned tasks.
     * @return a copy of the ids
     */
    public synchronized List<GUID> getAllTaskIDs()
    {
        return new ArrayList<>( tasks.keySet() );
    }

    /**
     * Returns the definition of a task.
     * @param id the id of the task
     * @return the definition or null if there is no such task
     */
    @Nullable
    public synchronized TaskDefinition getTaskDefinition( GUID id )
    {
        return tasks.get( id );
    }
}
