// Stand-in for the host server (not the real framework): the shared timer of the server.
package com.inet.thread.timer;

import java.util.Timer;

import javax.annotation.Nonnull;

/**
 * The shared timer of the server; runs tasks in one background (daemon) thread.
 */
public class DefaultTimer
{
    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer timer = new Timer( "DefaultTimer", true );

    private DefaultTimer()
    {
    }

    /**
     * The shared timer.
     *
     * @return the timer
     */
    @Nonnull
    public static DefaultTimer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs a task once after a delay.
     *
     * @param task the task
     * @param delay the delay in milliseconds
     */
    public void schedule( @Nonnull DefaultTimerTask task, long delay )
    {
        timer.schedule( task, delay );
    }
}
