// Stand-in for the host server (not the real framework): a styled text label of a configuration page.
package com.inet.config.structure.model;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A property of type "Label" whose text is shown with styles.
 */
public class StyledLabelConfigProperty extends ConfigProperty
{
    /**
     * The styles of the text.
     */
    public enum Style
    {
        /** Bold text. */
        bold
    }

    private final Set<Style> styles;

    /**
     * Create a styled label.
     *
     * @param styles the styles of the text
     * @param position the position within the group
     * @param key the key of the property
     * @param label the translated text
     */
    public StyledLabelConfigProperty( @Nonnull Set<Style> styles, int position, @Nonnull String key, String label )
    {
        super( position, key, "Label", label, null, null, null );
        this.styles = styles;
    }
}
