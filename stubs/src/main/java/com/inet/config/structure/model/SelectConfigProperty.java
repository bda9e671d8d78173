// Stand-in for the host server (not the real framework): a selection field of a configuration page.
package com.inet.config.structure.model;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property of type "Select": one value of a list of choices.
 */
public class SelectConfigProperty extends ConfigProperty
{
    private final List<LocalizedKey> choices;

    /**
     * Create a selection.
     *
     * @param position the position within the group
     * @param key the key of the property
     * @param label the translated label
     * @param value the selected value
     * @param choices the values to choose from
     */
    public SelectConfigProperty( int position, @Nonnull String key, String label, @Nullable String value,
                                 @Nonnull List<LocalizedKey> choices )
    {
        super( position, key, "Select", label, value, null, null );
        this.choices = choices;
    }
}
