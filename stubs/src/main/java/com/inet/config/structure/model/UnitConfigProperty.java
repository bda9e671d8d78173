// Stand-in for the host server (not the real framework): a number field with selectable units.
package com.inet.config.structure.model;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property of type "Unit": a number that can be entered in one of several units.
 */
public class UnitConfigProperty extends ConfigProperty
{
    /**
     * A unit of the value.
     */
    public static class Unit
    {
        private final double factor;

        private final String name;

        /**
         * Create a unit.
         *
         * @param factor the factor from the stored value to this unit
         * @param name the name of the unit, e.g. "MB"
         */
        public Unit( double factor, @Nonnull String name )
        {
            this.factor = factor;
            this.name = name;
        }
    }

    private final List<Unit> units;

    /**
     * Create a unit property.
     *
     * @param position the position within the group
     * @param key the key of the property
     * @param label the translated label
     * @param value the value in the first unit
     * @param placeholder the hint shown in an empty field, null for none
     * @param units the units, the first is the one of the stored value
     */
    public UnitConfigProperty( int position, @Nonnull String key, String label, @Nullable String value,
                               @Nullable String placeholder, @Nonnull List<Unit> units )
    {
        super( position, key, "Unit", label, value, null, placeholder );
        this.units = units;
    }
}
