// Stand-in for the host server (not the real framework): extension that describes, checks and creates a job type.
package com.inet.taskplanner.server.api.job;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A job type of the task planner, registered as extension {@code JobFactory.class}.
 * @param <T> the job class
 */
public abstract class JobFactory<T extends Job>
{
    private final String extensionName;

    /**
     * Creates the factory.
     * @param extensionName the name of the job type, referenced by {@link JobDefinition#getExtensionName()}
     */
    protected JobFactory( String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * Returns the name of the job type.
     * @return the name
     */
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * Returns the kinds of results a job produces.
     * @param jobDefinition the job
     * @return the kinds
     */
    public abstract List<ResultFlavor> getResultFlavors( JobDefinition jobDefinition );

    /**
     * Checks the condition of a job.
     * @param jobDefinition the job, with a condition
     * @throws ValidationException if the condition is invalid
     */
    public abstract void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException;

    /**
     * Describes the job type.
     * @param taskPlannerGUID the id of the task or null
     * @return the description
     */
    public abstract JobInfo getInformation( @Nullable GUID taskPlannerGUID );

    /**
     * Checks the settings of a job.
     * @param jobDefinition the job
     * @param taskPlannerGUID the id of the task or null
     * @throws ValidationException if the settings are invalid
     */
    public abstract void validate( @Nonnull JobDefinition jobDefinition, @Nullable GUID taskPlannerGUID ) throws ValidationException;

    /**
     * Creates a job from a checked definition.
     * @param jobDefinition the job
     * @param taskPlannerGUID the id of the task or null
     * @return the job
     */
    protected abstract T createInstanceFrom( @Nonnull JobDefinition jobDefinition, @Nullable GUID taskPlannerGUID );

    /**
     * Summarizes a job.
     * @param jobDefinition the job
     * @return the summary
     */
    public abstract JobSummaryInfo getSummary( @Nonnull JobDefinition jobDefinition );

    /**
     * Whether the job type can be chosen by the current user.
     * @return true if available
     */
    public abstract boolean isAvailable();

    /**
     * Creates and runs a job as the task planner does when a task is triggered: checks the settings
     * ({@link #validate}) and, if the job has a condition, the condition ({@link #validateCondition}), creates the job
     * ({@link #createInstanceFrom}), runs it and evaluates its condition.
     * @param jobDefinition the job; its extension name must be this factory's
     * @param taskPlannerGUID the id of the task or null
     * @return the result of the job, or null if the job's condition is not met (the task then stops)
     * @throws ValidationException if the settings or the condition are invalid; the job does not run
     * @throws TaskExecutionException if the job fails
     */
    @Nullable
    public final JobResultContainer executeJob( @Nonnull JobDefinition jobDefinition, @Nullable GUID taskPlannerGUID ) throws ValidationException, TaskExecutionException
    {
        if( !extensionName.equals( jobDefinition.getExtensionName() ) )
        {
            throw new IllegalArgumentException( "Job " + jobDefinition.getExtensionName() + " is not of type " + extensionName );
        }
        validate( jobDefinition, taskPlannerGUID );
        if( jobDefinition.getCondition() != null )
        {
            validateCondition( jobDefinition );
        }
        return createInstanceFrom( jobDefinition, taskPlannerGUID ).execute();
    }
}
