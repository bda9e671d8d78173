// Stand-in for the host server (not the real framework): definition of a task trigger.
package com.inet.taskplanner.server.api.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * A trigger of a task: the name of the trigger extension and its settings.
 */
public class TriggerDefinition
{
    private final String extensionName;

    private final Map<String, String> properties = new HashMap<>();

    /**
     * Creates a trigger definition.
     * @param extensionName the name of the trigger extension, e.g. "trigger.time"
     */
    public TriggerDefinition( String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * Returns the name of the trigger extension.
     * @return the name
     */
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * Sets a setting of the trigger.
     * @param key the key
     * @param value the value
     */
    public void setProperty( String key, String value )
    {
        properties.put( key, value );
    }

    /**
     * Returns a setting of the trigger.
     * @param key the key
     * @return the value or null
     */
    public String getProperty( String key )
    {
        return properties.get( key );
    }
}
