// Stand-in for the host server (not the real framework): summary of a configured job.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.common.SummaryEntry;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The summary of a configured job as shown in a task's overview: what it does and its condition.
 */
public class JobSummaryInfo
{
    private final List<SummaryEntry> entries;

    @Nullable
    private final List<SummaryEntry> conditionEntries;

    /**
     * Creates the summary.
     * @param entries the entries describing the job
     * @param conditionEntries the entries describing the condition or null if there is none
     */
    public JobSummaryInfo( List<SummaryEntry> entries, @Nullable List<SummaryEntry> conditionEntries )
    {
        this.entries = entries;
        this.conditionEntries = conditionEntries;
    }
}
