// Stand-in for the host server (not the real framework): a job instance run by the task planner.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One run of a job, created by its {@link JobFactory}. The task planner calls {@link #run()} and then, if the job has
 * a condition, {@link #evaluateCondition(ConditionDefinition)} to decide whether the task goes on with its actions.
 */
public abstract class Job
{
    @Nullable
    private final ConditionDefinition condition;

    /**
     * Creates the job.
     * @param condition the condition of the job or null if it has none
     */
    protected Job( @Nullable ConditionDefinition condition )
    {
        this.condition = condition;
    }

    /**
     * Does the work of the job.
     * @return the result
     * @throws TaskExecutionException if the job fails
     */
    protected abstract JobResultContainer run() throws TaskExecutionException;

    /**
     * Checks the condition after the job ran.
     * @param conditionDefinition the condition of the job
     * @return true if the condition is met and the task goes on
     */
    protected abstract boolean evaluateCondition( @Nonnull ConditionDefinition conditionDefinition );

    /**
     * Runs the job and then checks its condition.
     * @return the result, or null if the job has a condition that is not met
     * @throws TaskExecutionException if the job fails
     */
    @Nullable
    final JobResultContainer execute() throws TaskExecutionException
    {
        JobResultContainer result = run();
        if( condition != null && !evaluateCondition( condition ) )
        {
            return null;
        }
        return result;
    }
}
