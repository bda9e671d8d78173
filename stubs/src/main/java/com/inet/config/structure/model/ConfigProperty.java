// Stand-in for the host server (not the real framework): one input field or label of a configuration page.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property of the configuration: one field of a page, e.g. of type "SimpleText", "Boolean" or "Label".
 */
public class ConfigProperty
{
    private final int position;

    private final String key;

    private final String type;

    private final String label;

    private final String value;

    private final String defaultValue;

    private final String placeholder;

    /**
     * Create a property.
     *
     * @param position the position within the group
     * @param key the key of the property
     * @param type the kind of field
     * @param label the translated label
     * @param value the value to show
     * @param defaultValue the value used when nothing is entered, null for none
     * @param placeholder the hint shown in an empty field, null for none
     */
    public ConfigProperty( int position, @Nonnull String key, @Nonnull String type, String label, @Nullable String value,
                           @Nullable String defaultValue, @Nullable String placeholder )
    {
        this.position = position;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.defaultValue = defaultValue;
        this.placeholder = placeholder;
    }

    /**
     * The key of the property.
     *
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * The value to show.
     *
     * @return the value
     */
    public String getValue()
    {
        return value;
    }
}
