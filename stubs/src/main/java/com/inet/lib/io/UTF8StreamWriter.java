// Stand-in for the host server (not the real framework): writer that encodes UTF-8.
package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes characters as UTF-8 to an output stream. Closing the writer closes the stream.
 */
public class UTF8StreamWriter extends OutputStreamWriter
{
    /**
     * Create a writer on the given stream.
     *
     * @param out the target stream
     */
    public UTF8StreamWriter( OutputStream out )
    {
        super( out, StandardCharsets.UTF_8 );
    }
}
