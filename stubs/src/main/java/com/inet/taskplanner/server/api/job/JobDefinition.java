// Stand-in for the host server (not the real framework): definition of a job in a task.
package com.inet.taskplanner.server.api.job;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A job of a task: the name of the job factory, the job's settings and its optional condition.
 */
public class JobDefinition
{
    private final String extensionName;

    private final Map<String, String> properties = new HashMap<>();

    @Nullable
    private ConditionDefinition condition;

    /**
     * Creates a job definition without settings and condition.
     * @param extensionName the extension name of the {@link JobFactory}, e.g. "job.acme"
     */
    public JobDefinition( String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * Returns the extension name of the job factory.
     * @return the name
     */
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * Sets a setting of the job, as the task planner does from the job's form fields.
     * @param key the key of the field
     * @param value the value
     */
    public void setProperty( String key, String value )
    {
        properties.put( key, value );
    }

    /**
     * Returns a setting of the job.
     * @param key the key of the field
     * @return the value or null
     */
    @Nullable
    public String getProperty( String key )
    {
        return properties.get( key );
    }

    /**
     * Sets the condition of the job.
     * @param condition the condition or null for none
     */
    public void setCondition( @Nullable ConditionDefinition condition )
    {
        this.condition = condition;
    }

    /**
     * Returns the condition of the job.
     * @return the condition or null if the job has none
     */
    @Nullable
    public ConditionDefinition getCondition()
    {
        return condition;
    }
}
