// Stand-in for the host server (not the real framework): input stream over a byte array.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * Reads from a byte array held in memory.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{
    /**
     * Create a stream that reads the given bytes.
     *
     * @param data the bytes to read
     */
    public FastByteArrayInputStream( byte[] data )
    {
        super( data );
    }
}
