// Stand-in for the host server (not the real framework): repeat intervals of a time trigger.
package com.inet.taskplanner.server.api.trigger.time;

/**
 * How often a time trigger repeats.
 */
public enum RepeatInterval
{
    /** Every day. */
    DAILY
}
