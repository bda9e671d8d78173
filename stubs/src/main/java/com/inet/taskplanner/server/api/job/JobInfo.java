// Stand-in for the host server (not the real framework): description of a job type for the task planner.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Describes a job type: name, texts, icon, help, its settings and condition fields and the result variables it sets.
 */
public class JobInfo
{
    private final String extensionName;

    private final String displayName;

    private final String description;

    private final URL icon;

    private final String helpKey;

    @Nullable
    private final ConditionInfo conditionInfo;

    private final List<Field> fields;

    private final List<String> variableNames;

    private final List<String> displayVariableNames;

    /**
     * Describes a job without settings and condition.
     * @param extensionName the extension name of the job factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help page key
     * @param variableNames names of result variables
     * @param displayVariableNames names of result variables shown to the user
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<String> variableNames, List<String> displayVariableNames )
    {
        this( extensionName, displayName, description, icon, helpKey, null, Collections.emptyList(), variableNames, displayVariableNames );
    }

    /**
     * Describes a job with settings and condition.
     * @param extensionName the extension name of the job factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help page key
     * @param conditionInfo the condition fields
     * @param fields the settings fields
     * @param displayVariableNames names of result variables shown to the user
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, @Nullable ConditionInfo conditionInfo, List<Field> fields, List<String> displayVariableNames )
    {
        this( extensionName, displayName, description, icon, helpKey, conditionInfo, fields, Collections.emptyList(), displayVariableNames );
    }

    private JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, @Nullable ConditionInfo conditionInfo, List<Field> fields, List<String> variableNames, List<String> displayVariableNames )
    {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.helpKey = helpKey;
        this.conditionInfo = conditionInfo;
        this.fields = fields;
        this.variableNames = variableNames;
        this.displayVariableNames = displayVariableNames;
    }
}
