// Stand-in for the host server (not the real framework): plain result of a job run.
package com.inet.taskplanner.server.api.job;

import java.util.List;
import java.util.Map;

/**
 * A {@link JobResultContainer} holding the given results and variables.
 */
public class ResultContainer implements JobResultContainer
{
    private final List<?> results;

    private final Map<String, String> variables;

    /**
     * Creates the container.
     * @param results the results for the task's actions
     * @param variables the variable values by name
     */
    public ResultContainer( List<?> results, Map<String, String> variables )
    {
        this.results = results;
        this.variables = variables;
    }

    @Override
    public Map<String, String> getVariables()
    {
        return variables;
    }
}
