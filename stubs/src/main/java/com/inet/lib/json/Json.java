// Stand-in for the host server (not the real framework): JSON conversion through gson.
package com.inet.lib.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Converts objects to JSON and back; the work is done by gson.
 */
public class Json
{
    private final Gson gson = new Gson();

    /**
     * Read a JSON text into an object of the given class.
     *
     * @param json the JSON text, may be null
     * @param type the class of the result
     * @param <T> the type of the result
     * @return the object, null for a null or empty text
     * @throws JsonException if the text is not valid JSON for the type
     */
    public <T> T fromJson( String json, Class<T> type )
    {
        try
        {
            return gson.fromJson( json, type );
        }
        catch( JsonParseException e )
        {
            throw new JsonException( e );
        }
    }

    /**
     * Write an object as JSON text.
     *
     * @param value the object
     * @return the JSON text
     */
    public String toJson( Object value )
    {
        return gson.toJson( value );
    }
}
