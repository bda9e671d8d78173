// Stand-in for the host server (not the real framework): a table field of a configuration page.
package com.inet.config.structure.model;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property of type "Table": rows of values, one column per given column property.
 */
public class TableConfigProperty extends ConfigProperty
{
    private final List<String[]> rows;

    private final ConfigAction[] actions;

    private final int[] columnWidths;

    private final ConfigProperty[] columns;

    /**
     * Create a table.
     *
     * @param position the position within the group
     * @param key the key of the property
     * @param label the translated label
     * @param placeholder the hint shown for an empty table, null for none
     * @param rows the rows
     * @param actions the actions of the table, e.g. adding a row
     * @param columnWidths the widths of the columns in percent
     * @param columns the fields of the columns
     */
    public TableConfigProperty( int position, @Nonnull String key, String label, @Nullable String placeholder,
                                @Nonnull List<String[]> rows, @Nonnull ConfigAction[] actions, @Nonnull int[] columnWidths,
                                @Nonnull ConfigProperty[] columns )
    {
        super( position, key, "Table", label, null, null, placeholder );
        this.rows = rows;
        this.actions = actions;
        this.columnWidths = columnWidths;
        this.columns = columns;
    }
}
