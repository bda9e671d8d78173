// Stand-in for the host server (not the real framework): failure while a job runs.
package com.inet.taskplanner.server.api.error;

import javax.annotation.Nullable;

/**
 * Thrown when a job fails.
 */
public class TaskExecutionException extends Exception
{
    private final int errorCode;

    /**
     * Creates the exception.
     * @param errorCode the error code, 0 if none
     * @param message the message
     * @param cause the cause or null
     */
    public TaskExecutionException( int errorCode, String message, @Nullable Throwable cause )
    {
        super( message, cause );
        this.errorCode = errorCode;
    }

    /**
     * Wraps the cause of the failure.
     * @param cause the cause
     */
    public TaskExecutionException( Throwable cause )
    {
        super( cause );
        this.errorCode = 0;
    }
}
