// Stand-in for the host server (not the real framework): a category (page) of the configuration.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;

/**
 * A category of the configuration, shown as one page.
 */
public class ConfigCategory
{
    private final int position;

    private final String key;

    private final String label;

    private final String pageKey;

    /**
     * Create a category.
     *
     * @param position the position within its group
     * @param key the key of the category
     * @param label the translated label
     * @param pageKey the key of the page, used in links to it
     */
    public ConfigCategory( int position, @Nonnull String key, String label, String pageKey )
    {
        this.position = position;
        this.key = key;
        this.label = label;
        this.pageKey = pageKey;
    }
}
