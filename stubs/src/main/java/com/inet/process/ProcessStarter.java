// Stand-in for the host server (not the real framework): the supervising process that can restart the server.
package com.inet.process;

/**
 * The process starter is a supervising process that starts the server and can restart it, e.g. with other
 * JVM options. The stand-in host is started directly, without one.
 */
public class ProcessStarter
{
    /**
     * Whether the server was started by a process starter.
     *
     * @return false, the stand-in host runs without one
     */
    public static boolean isProcessStarterRunning()
    {
        return false;
    }
}
