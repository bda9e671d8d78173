// Stand-in for the host server (not the real framework): a button of the configuration.
package com.inet.config.structure.model;

import javax.annotation.Nullable;

/**
 * An action (button) of the configuration.
 */
public class ConfigAction
{
    private final String key;

    private final String label;

    /**
     * Create an action.
     *
     * @param key the key that is sent to the provider's action method
     * @param label the translated label
     */
    public ConfigAction( @Nullable String key, String label )
    {
        this.key = key;
        this.label = label;
    }

    /**
     * Create an action that is handled on the page itself, e.g. adding a row to a table.
     *
     * @param label the translated label
     */
    public ConfigAction( String label )
    {
        this( null, label );
    }
}
