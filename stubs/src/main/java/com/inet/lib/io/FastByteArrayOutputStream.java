// Stand-in for the host server (not the real framework): output stream into a byte array.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * Collects the written bytes in memory; {@link #toByteArray()} returns them.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream
{
    /**
     * Create an empty stream.
     */
    public FastByteArrayOutputStream()
    {
    }
}
