// Stand-in for the host server (not the real framework): a group of properties on a configuration page.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group of properties within a category, optionally with an action.
 */
public class ConfigPropertyGroup
{
    private final int position;

    private final String key;

    private final String label;

    private final ConfigAction action;

    /**
     * Create a group with an action.
     *
     * @param position the position within the category
     * @param key the key of the group
     * @param label the translated label, null for none
     * @param action the action of the group, null for none
     */
    public ConfigPropertyGroup( int position, @Nonnull String key, @Nullable String label, @Nullable ConfigAction action )
    {
        this.position = position;
        this.key = key;
        this.label = label;
        this.action = action;
    }

    /**
     * Create a group.
     *
     * @param position the position within the category
     * @param key the key of the group
     * @param label the translated label, null for none
     */
    public ConfigPropertyGroup( int position, @Nonnull String key, @Nullable String label )
    {
        this( position, key, label, null );
    }

    /**
     * Create a group without label.
     *
     * @param position the position within the category
     * @param key the key of the group
     */
    public ConfigPropertyGroup( int position, @Nonnull String key )
    {
        this( position, key, null, null );
    }
}
