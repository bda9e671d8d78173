// Stand-in for the host server (not the real framework): a condition over the values of a configuration page.
package com.inet.config.structure.model;

import java.util.List;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;

/**
 * A condition over the values of a page, built step by step: either a comparison
 * ({@code property(key).equals().value(v)}) or a combination of other conditions ({@code and}, {@code or},
 * {@code not}).
 */
public class ConfigCondition
{
    private String property;

    private String operator;

    private String value;

    private List<ConfigCondition> operands;

    /**
     * Compare the value of a property.
     *
     * @param key the key of the property
     * @return this condition
     */
    @Nonnull
    public ConfigCondition property( @Nonnull ConfigKey key )
    {
        this.property = key.getKey();
        return this;
    }

    /**
     * The comparison is "equal to".
     *
     * @return this condition
     */
    @Nonnull
    public ConfigCondition equals()
    {
        this.operator = "equals";
        return this;
    }

    /**
     * The value to compare with.
     *
     * @param value the value
     * @return this condition
     */
    @Nonnull
    public ConfigCondition value( String value )
    {
        this.value = value;
        return this;
    }

    /**
     * True if all of the conditions are true.
     *
     * @param conditions the conditions
     * @return this condition
     */
    @Nonnull
    public ConfigCondition and( @Nonnull ConfigCondition... conditions )
    {
        return combine( "and", conditions );
    }

    /**
     * True if any of the conditions is true.
     *
     * @param conditions the conditions
     * @return this condition
     */
    @Nonnull
    public ConfigCondition or( @Nonnull ConfigCondition... conditions )
    {
        return combine( "or", conditions );
    }

    /**
     * True if the condition is false.
     *
     * @param condition the condition
     * @return this condition
     */
    @Nonnull
    public ConfigCondition not( @Nonnull ConfigCondition condition )
    {
        return combine( "not", condition );
    }

    private ConfigCondition combine( String op, ConfigCondition... conditions )
    {
        this.operator = op;
        this.operands = List.of( conditions );
        return this;
    }
}
