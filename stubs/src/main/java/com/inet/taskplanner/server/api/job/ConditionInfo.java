// Stand-in for the host server (not the real framework): description of a job's condition fields.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.field.Field;

import java.util.List;

/**
 * The fields with which a job's condition is set up.
 */
public class ConditionInfo
{
    private final List<Field> fields;

    /**
     * Creates the condition description.
     * @param fields the condition fields
     */
    public ConditionInfo( List<Field> fields )
    {
        this.fields = fields;
    }
}
