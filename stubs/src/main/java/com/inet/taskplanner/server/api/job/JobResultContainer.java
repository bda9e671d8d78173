// Stand-in for the host server (not the real framework): the result of a job run.
package com.inet.taskplanner.server.api.job;

import java.util.Map;

/**
 * What a job run produced: results for the task's actions and variable values.
 */
public interface JobResultContainer
{
    /**
     * Returns the variables set by the job, e.g. "certificate.expiry".
     * @return the variable values by name
     */
    Map<String, String> getVariables();
}
