// Stand-in for the host server (not the real framework): settings of a job's condition.
package com.inet.taskplanner.server.api.job;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The condition of a job: the values of the condition fields the job factory offers in its {@link ConditionInfo}.
 */
public class ConditionDefinition
{
    private final Map<String, String> properties = new HashMap<>();

    /**
     * Sets the value of a condition field.
     * @param key the key of the field
     * @param value the value
     */
    public void setProperty( String key, String value )
    {
        properties.put( key, value );
    }

    /**
     * Returns the value of a condition field.
     * @param key the key of the field
     * @return the value or null
     */
    @Nullable
    public String getProperty( String key )
    {
        return properties.get( key );
    }
}
