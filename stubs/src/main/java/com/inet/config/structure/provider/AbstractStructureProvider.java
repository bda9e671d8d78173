// Stand-in for the host server (not the real framework): base class of configuration structure providers.
package com.inet.config.structure.provider;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;

/**
 * Base class of providers with helpers to add properties. Texts are translated with the bundle
 * {@code <package of the provider>.i18n.ConfigStructure}; the label of a property added by a helper is the
 * translation of its key. The helpers place a property after those already in the list.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider
{
    private volatile I18nMessages messages;

    /**
     * Translate a key with the bundle of the provider.
     *
     * @param settings the settings of the page
     * @param key the key
     * @param args the arguments of the message, if any
     * @return the translation, or the key itself if there is none
     */
    @Nonnull
    protected String translate( @Nonnull ConfigStructureSettings settings, @Nonnull String key, Object... args )
    {
        if( messages == null )
        {
            messages = new I18nMessages( getClass().getPackage().getName() + ".i18n.ConfigStructure", getClass() );
        }
        return messages.getMsg( key, args );
    }

    /**
     * Writes the value into the configuration.
     */
    @Override
    public ConfigStructure.SaveState save( String saveKey, String value, @Nonnull ConfigStructureSettings settings )
    {
        settings.save( saveKey, value );
        return ConfigStructure.SaveState.SAVE;
    }

    /**
     * Add a property for a key, with a field type that fits the type of the key ("Boolean", "Number" or
     * "SimpleText").
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param settings the settings of the page
     */
    protected void addTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings )
    {
        addTo( propertyList, key, settings, null );
    }

    /**
     * Add a property for a key, with a field type that fits the type of the key ("Boolean", "Number" or
     * "SimpleText").
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param settings the settings of the page
     * @param defaultValue the value used when nothing is entered, null for none
     */
    protected void addTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings,
                          @Nullable String defaultValue )
    {
        Class<?> valueType = key.getType();
        String type = valueType == Boolean.class ? "Boolean"
                        : valueType == Integer.class || valueType == Long.class ? "Number" : "SimpleText";
        add( propertyList, key.getKey(), type, settings.getValue( key ), settings, defaultValue, null );
    }

    /**
     * Add a property for a key.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param type the field type
     * @param settings the settings of the page
     */
    protected void addTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull ConfigKey key, @Nonnull String type,
                          @Nonnull ConfigStructureSettings settings )
    {
        addTo( propertyList, key, type, settings, null );
    }

    /**
     * Add a property for a key.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param type the field type
     * @param settings the settings of the page
     * @param placeholder the hint shown in an empty field, null for none
     */
    protected void addTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull ConfigKey key, @Nonnull String type,
                          @Nonnull ConfigStructureSettings settings, @Nullable String placeholder )
    {
        add( propertyList, key.getKey(), type, settings.getValue( key ), settings, null, placeholder );
    }

    /**
     * Add a property without value, e.g. a label whose text is the translation of the key.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param type the field type
     * @param settings the settings of the page
     */
    protected void addTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull String key, @Nonnull String type,
                          @Nonnull ConfigStructureSettings settings )
    {
        add( propertyList, key, type, null, settings, null, null );
    }

    /**
     * Add a property with the given value.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param type the field type
     * @param value the value
     * @param settings the settings of the page
     */
    protected void addTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull String key, @Nonnull String type, @Nullable String value,
                          @Nonnull ConfigStructureSettings settings )
    {
        add( propertyList, key, type, value, settings, null, null );
    }

    /**
     * Add a property with the given value.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param type the field type
     * @param value the value
     * @param settings the settings of the page
     * @param defaultValue the value used when nothing is entered, null for none
     */
    protected void addTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull String key, @Nonnull String type, @Nullable String value,
                          @Nonnull ConfigStructureSettings settings, @Nullable String defaultValue )
    {
        add( propertyList, key, type, value, settings, defaultValue, null );
    }

    /**
     * Add a selection of one of the given values.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param settings the settings of the page
     * @param choices the values to choose from
     */
    protected void addSelectTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings,
                                @Nonnull List<LocalizedKey> choices )
    {
        propertyList.add( new SelectConfigProperty( nextPosition( propertyList ), key.getKey(), translate( settings, key.getKey() ),
                                                    settings.getValue( key ), choices ) );
    }

    /**
     * Add a file upload field.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param settings the settings of the page
     * @param accept the accepted file types, e.g. "*"
     * @param value the current data URL
     */
    protected void addFileUploadTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull String key, @Nonnull ConfigStructureSettings settings,
                                    @Nonnull String accept, @Nullable String value )
    {
        propertyList.add( new FileUploadConfigProperty( nextPosition( propertyList ), key, translate( settings, key ), value, accept ) );
    }

    /**
     * Add a number field with units.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param settings the settings of the page
     * @param units the units, the first is the one of the stored value
     * @param placeholder the hint shown in an empty field, null for none
     */
    protected void addUnitTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings,
                              @Nonnull List<UnitConfigProperty.Unit> units, @Nullable String placeholder )
    {
        propertyList.add( new UnitConfigProperty( nextPosition( propertyList ), key.getKey(), translate( settings, key.getKey() ),
                                                  settings.getValue( key ), placeholder, units ) );
    }

    /**
     * Add a table.
     *
     * @param propertyList the properties to add to
     * @param key the key
     * @param placeholder the hint shown for an empty table, null or empty for none
     * @param settings the settings of the page
     * @param rows the rows
     * @param actions the actions of the table, e.g. adding a row
     * @param columnWidths the widths of the columns in percent
     * @param columns the fields of the columns
     */
    protected void addTableTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull String key, @Nullable String placeholder,
                               @Nonnull ConfigStructureSettings settings, @Nonnull List<String[]> rows, @Nonnull ConfigAction[] actions,
                               @Nonnull int[] columnWidths, @Nonnull ConfigProperty... columns )
    {
        propertyList.add( new TableConfigProperty( nextPosition( propertyList ), key, translate( settings, key ), placeholder, rows,
                                                   actions, columnWidths, columns ) );
    }

    private void add( Set<ConfigProperty> propertyList, String key, String type, String value, ConfigStructureSettings settings,
                      String defaultValue, String placeholder )
    {
        propertyList.add( new ConfigProperty( nextPosition( propertyList ), key, type, translate( settings, key ), value, defaultValue,
                                              placeholder ) );
    }

    private static int nextPosition( Set<ConfigProperty> propertyList )
    {
        return ( propertyList.size() + 1 ) * 100;
    }
}
