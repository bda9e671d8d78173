// Stand-in for the host server (not the real framework): invalid settings of a job.
package com.inet.taskplanner.server.api.error;

/**
 * Thrown when the settings or the condition of a job are invalid.
 */
public class ValidationException extends Exception
{
    /**
     * Creates the exception.
     * @param message what is invalid
     */
    public ValidationException( String message )
    {
        super( message );
    }
}
