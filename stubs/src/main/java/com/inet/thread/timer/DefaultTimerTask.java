// Stand-in for the host server (not the real framework): a task for the default timer.
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

/**
 * A task for the {@link DefaultTimer}; whatever {@link #runImpl()} throws is logged.
 */
public abstract class DefaultTimerTask extends TimerTask
{
    /**
     * The work of the task.
     *
     * @throws Throwable if the work fails
     */
    public abstract void runImpl() throws Throwable;

    @Override
    public final void run()
    {
        try
        {
            runImpl();
        }
        catch( Throwable th )
        {
            LogManager.getLogger( "Timer" ).error( th );
        }
    }
}
