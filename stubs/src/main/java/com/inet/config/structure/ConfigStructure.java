// Stand-in for the host server (not the real framework): the structure of the configuration pages.
package com.inet.config.structure;

/**
 * The configuration pages built from the registered structure providers.
 */
public class ConfigStructure
{
    /**
     * What happened when a provider saved a value.
     */
    public enum SaveState
    {
        /** The value was saved. */
        SAVE,
        /** The value was saved and the page must be reloaded. */
        RELOAD
    }
}
