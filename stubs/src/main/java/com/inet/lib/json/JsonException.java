// Stand-in for the host server (not the real framework): error while reading or writing JSON.
package com.inet.lib.json;

/**
 * Thrown when a JSON text cannot be parsed or a value cannot be converted.
 */
public class JsonException extends RuntimeException
{
    /**
     * Create an exception for the given cause.
     *
     * @param cause the cause
     */
    public JsonException( Throwable cause )
    {
        super( cause.getMessage(), cause );
    }
}
