// Stand-in for the host server (not the real framework): a check box of a configuration page.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property of type "Boolean" (a check box).
 */
public class BooleanConfigProperty extends ConfigProperty
{
    /**
     * Create a check box.
     *
     * @param position the position within the group
     * @param key the key of the property
     * @param label the translated label
     * @param value "true" or "false", null for the default value
     * @param placeholder the hint, null for none
     * @param defaultValue the value if none is given
     */
    public BooleanConfigProperty( int position, @Nonnull String key, String label, @Nullable String value,
                                  @Nullable String placeholder, @Nullable String defaultValue )
    {
        super( position, key, "Boolean", label, value != null ? value : defaultValue, defaultValue, placeholder );
    }
}
