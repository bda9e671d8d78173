// Stand-in for the host server (not the real framework): extension point that defines configuration pages.
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Defines parts of the configuration: categories (pages), their groups, properties and conditions, and validates,
 * runs actions and saves values. The {@code filter} flag is true when all (also the advanced) settings are shown.
 */
public interface ConfigStructureProvider
{
    /**
     * Add groups of categories.
     *
     * @param groups the groups to add to
     * @param filter true if all settings are shown
     * @param settings the settings of the page
     */
    void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean filter, @Nonnull ConfigStructureSettings settings );

    /**
     * Add the categories of a group.
     *
     * @param categories the categories to add to
     * @param group the key of the group
     * @param filter true if all settings are shown
     * @param settings the settings of the page
     */
    void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean filter,
                          @Nonnull ConfigStructureSettings settings );

    /**
     * The icon of a category.
     *
     * @param category the key of the category
     * @return the icon or null if the category is not from this provider
     */
    @Nullable
    URL getCategoryIcon( @Nonnull String category );

    /**
     * Add the property groups of a category (or of the dialog of an action).
     *
     * @param groups the groups to add to
     * @param category the key of the category or action
     * @param filter true if all settings are shown
     * @param settings the settings of the page
     */
    void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String category, boolean filter,
                              @Nonnull ConfigStructureSettings settings );

    /**
     * Add the conditional actions of a category.
     *
     * @param actions the actions to add to
     * @param category the key of the category
     * @param filter true if all settings are shown
     * @param settings the settings of the page
     */
    void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String category, boolean filter,
                          @Nonnull ConfigStructureSettings settings );

    /**
     * Add the properties of a property group.
     *
     * @param propertyList the properties to add to
     * @param group the key of the group
     * @param filter true if all settings are shown
     * @param settings the settings of the page
     */
    void addPropertiesTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull String group, boolean filter,
                          @Nonnull ConfigStructureSettings settings );

    /**
     * Validate the changed values.
     *
     * @param category the key of the category (or action dialog), null for all
     * @param messages the messages to add to
     * @param actions conditional actions to add to
     * @param settings the settings with the changed values
     */
    void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages,
                   @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings );

    /**
     * Run an action (a button or the OK of an action dialog).
     *
     * @param action the key of the action
     * @param messages the messages to add to
     * @param settings the settings with the changed values; an action may change them
     */
    void action( @Nonnull String action, @Nonnull ArrayList<ConfigValidationMsg> messages,
                 @Nonnull ConfigStructureSettings settings );

    /**
     * Save a changed value.
     *
     * @param saveKey the key of the value
     * @param value the new value
     * @param settings the settings of the page
     * @return what was done
     */
    ConfigStructure.SaveState save( String saveKey, String value, @Nonnull ConfigStructureSettings settings );
}
