// Stand-in for the host server (not the real framework): one line of a summary.
package com.inet.taskplanner.server.api.common;

import javax.annotation.Nullable;

/**
 * One entry of a summary: a key text and a value text, either may be missing.
 */
public class SummaryEntry
{
    @Nullable
    private final String key;

    @Nullable
    private final String value;

    /**
     * Creates an entry.
     * @param key the key text or null
     * @param value the value text or null
     */
    public SummaryEntry( @Nullable String key, @Nullable String value )
    {
        this.key = key;
        this.value = value;
    }
}
