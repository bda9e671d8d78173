// Stand-in for the host server (not the real framework): a key with its translated label.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;

/**
 * A value of a selection together with its translated label.
 */
public class LocalizedKey
{
    private final String key;

    private final String label;

    /**
     * Create a selection entry.
     *
     * @param key the value that is stored
     * @param label the translated label
     */
    public LocalizedKey( @Nonnull String key, String label )
    {
        this.key = key;
        this.label = label;
    }
}
