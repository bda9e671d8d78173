// Stand-in for the host server (not the real framework): definition of a planned task.
package com.inet.taskplanner.server.api;

import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A task: a name, the triggers that start it and the jobs it runs.
 */
public class TaskDefinition
{
    private final String name;

    private final List<TriggerDefinition> triggers = new ArrayList<>();

    private final List<JobDefinition> jobs = new ArrayList<>();

    /**
     * Creates an empty task.
     * @param name the display name of the task
     */
    public TaskDefinition( String name )
    {
        this.name = name;
    }

    /**
     * Adds a trigger.
     * @param trigger the trigger
     */
    public void addTrigger( TriggerDefinition trigger )
    {
        triggers.add( trigger );
    }

    /**
     * Removes a trigger.
     * @param trigger the trigger
     */
    public void removeTrigger( TriggerDefinition trigger )
    {
        triggers.remove( trigger );
    }

    /**
     * Returns the triggers.
     * @return the live list of triggers
     */
    public List<TriggerDefinition> getTriggers()
    {
        return triggers;
    }

    /**
     * Adds a job.
     * @param job the job
     */
    public void addJob( JobDefinition job )
    {
        jobs.add( job );
    }

    /**
     * Returns the jobs.
     * @return the live list of jobs
     */
    public List<JobDefinition> getJobs()
    {
        return jobs;
    }
}
