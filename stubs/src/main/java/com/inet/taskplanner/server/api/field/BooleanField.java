// Stand-in for the host server (not the real framework): a check box field of a job.
package com.inet.taskplanner.server.api.field;

/**
 * A yes/no field.
 */
public class BooleanField extends Field
{
    private String value;

    /**
     * Creates the field.
     * @param key the key under which the value is stored
     * @param label the label shown to the user
     */
    public BooleanField( String key, String label )
    {
        super( key, label );
    }

    /**
     * Sets the preset value.
     * @param value "true" or "false"
     */
    public void setValue( String value )
    {
        this.value = value;
    }
}
