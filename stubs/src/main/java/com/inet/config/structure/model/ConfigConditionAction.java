// Stand-in for the host server (not the real framework): what a page does when a condition changes.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;

/**
 * An action on a page element that depends on a condition, e.g. showing a property only while the condition
 * is true.
 */
public class ConfigConditionAction
{
    private final ConfigCondition condition;

    private final String action;

    private final String target;

    /**
     * Create a conditional action.
     *
     * @param condition the condition
     * @param action the kind of action, e.g. "visible"
     * @param target the key of the property, group or action it applies to
     */
    public ConfigConditionAction( @Nonnull ConfigCondition condition, @Nonnull String action, @Nonnull String target )
    {
        this.condition = condition;
        this.action = action;
        this.target = target;
    }
}
