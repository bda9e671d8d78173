// Stand-in for the host server (not the real framework): per-thread id that ties log lines of one request together.
package com.inet.logging;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * An id per thread, written into every log line, so the lines of one request can be found. The web server
 * starts a new id for each request.
 */
public class LogID
{
    private static final AtomicLong COUNTER = new AtomicLong();

    private static final ThreadLocal<String> ID = new ThreadLocal<>();

    private static final ThreadLocal<Boolean> IGNORE_NEXT_RESET = new ThreadLocal<>();

    /**
     * Starts a new id for the current thread, unless {@link #ignoreNextReset()} was called before; then only
     * that mark is cleared and the id is kept.
     */
    public static void reset()
    {
        if( IGNORE_NEXT_RESET.get() != null )
        {
            IGNORE_NEXT_RESET.remove();
            return;
        }
        ID.set( Long.toString( COUNTER.incrementAndGet() ) );
    }

    /**
     * The next {@link #reset()} on the current thread keeps the id, e.g. because the request was already given one.
     */
    public static void ignoreNextReset()
    {
        IGNORE_NEXT_RESET.set( Boolean.TRUE );
    }

    /**
     * The id of the current thread.
     *
     * @return the id or null if none was started
     */
    @Nullable
    static String current()
    {
        return ID.get();
    }
}
