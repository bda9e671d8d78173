// Stand-in for the host server (not the real framework): creates conditions and conditional actions.
package com.inet.config.structure.provider;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Helper to build the conditions of a configuration page.
 */
public class ConditionGenerator
{
    /**
     * Start a new condition.
     *
     * @return the empty condition
     */
    @Nonnull
    public ConfigCondition createCondition()
    {
        return new ConfigCondition();
    }

    /**
     * Show an element only while the condition is true.
     *
     * @param condition the condition
     * @param key the key of the property, group or action
     * @return the action
     */
    @Nonnull
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull String key )
    {
        return new ConfigConditionAction( condition, "visible", key );
    }

    /**
     * Show a property only while the condition is true.
     *
     * @param condition the condition
     * @param key the key of the property
     * @return the action
     */
    @Nonnull
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey key )
    {
        return visibleActionFor( condition, key.getKey() );
    }
}
