// Stand-in for the host server (not the real framework): the in-memory task store changed on behalf of the current user.
package com.inet.taskplanner.server.internalapi;

import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;

import javax.annotation.Nullable;

/**
 * Adds, changes and removes tasks if the current user has the task planner permission.
 */
public class TaskPlannerForUsers extends TaskPlanner
{
    private static final TaskPlannerForUsers INSTANCE = new TaskPlannerForUsers();

    private TaskPlannerForUsers()
    {
    }

    /**
     * Returns the task store.
     * @return the single instance
     */
    public static TaskPlannerForUsers getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds a new task.
     * @param task the task
     * @return the id of the new task, or null if the current user may not use the task planner
     */
    @Nullable
    public synchronized GUID addTask( TaskDefinition task )
    {
        if( !SystemPermissionChecker.checkAccess( PERMISSION_TASKPLANNER ) )
        {
            return null;
        }
        GUID id = GUID.generateNew();
        tasks.put( id, task );
        return id;
    }

    /**
     * Replaces the definition of an existing task.
     * @param id the id of the task
     * @param task the new definition
     * @throws SecurityException if the current user may not use the task planner
     * @throws IllegalArgumentException if there is no task with this id
     */
    public synchronized void updateTask( GUID id, TaskDefinition task )
    {
        checkAccess();
        if( !tasks.containsKey( id ) )
        {
            throw new IllegalArgumentException( "No task with id " + id );
        }
        tasks.put( id, task );
    }

    /**
     * Removes a task; nothing happens if there is no task with this id.
     * @param id the id of the task
     * @throws SecurityException if the current user may not use the task planner
     */
    public synchronized void removeTask( GUID id )
    {
        checkAccess();
        tasks.remove( id );
    }

    private static void checkAccess()
    {
        if( !SystemPermissionChecker.checkAccess( PERMISSION_TASKPLANNER ) )
        {
            throw new SecurityException( "Missing permission " + PERMISSION_TASKPLANNER );
        }
    }
}
