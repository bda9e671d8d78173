// Stand-in for the host server (not the real framework): base of the input fields of a job.
package com.inet.taskplanner.server.api.field;

/**
 * An input field of a job's settings or condition.
 */
public abstract class Field
{
    private final String key;

    private final String label;

    /**
     * Creates a field.
     * @param key the key under which the value is stored
     * @param label the label shown to the user
     */
    protected Field( String key, String label )
    {
        this.key = key;
        this.label = label;
    }
}
