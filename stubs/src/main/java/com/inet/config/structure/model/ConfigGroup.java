// Stand-in for the host server (not the real framework): a group of configuration categories.
package com.inet.config.structure.model;

/**
 * A group of configuration categories, e.g. "categorygroup.system".
 */
public class ConfigGroup
{
}
