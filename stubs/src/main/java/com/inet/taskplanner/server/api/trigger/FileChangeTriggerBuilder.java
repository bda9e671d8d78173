// Stand-in for the host server (not the real framework): builder of a file change trigger.
package com.inet.taskplanner.server.api.trigger;

/**
 * Builds a trigger that starts a task when a file changes.
 */
public class FileChangeTriggerBuilder
{
    private FileChangeTriggerBuilder()
    {
    }

    /**
     * Creates a trigger that watches one file.
     * @param path the path of the file
     * @return the definition
     */
    public static TriggerDefinition createForFile( String path )
    {
        TriggerDefinition trigger = new TriggerDefinition( "trigger.filechange" );
        trigger.setProperty( "file", path );
        return trigger;
    }
}
