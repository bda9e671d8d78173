// Stand-in for the host server (not the real framework): a number field of a job.
package com.inet.taskplanner.server.api.field;

/**
 * A field for a number.
 */
public class NumberField extends Field
{
    private String placeholder;

    /**
     * Creates the field.
     * @param key the key under which the value is stored
     * @param label the label shown to the user
     */
    public NumberField( String key, String label )
    {
        super( key, label );
    }

    /**
     * Sets the text shown while the field is empty.
     * @param placeholder the text
     */
    public void setPlaceholder( String placeholder )
    {
        this.placeholder = placeholder;
    }
}
