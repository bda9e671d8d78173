// Stand-in for the host server (not the real framework): kinds of results a job produces.
package com.inet.taskplanner.server.api.result;

/**
 * The kind of result a job produces for the task's actions.
 */
public enum ResultFlavor
{
    /** The job produces no result, only variables. */
    NONE
}
