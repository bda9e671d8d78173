// Stand-in for the host server (not the real framework): description of a plugin.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a plugin class. Lists are separated by ';'.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    /**
     * @return the id of the plugin
     */
    String id();

    /**
     * @return the jar files of the plugin
     */
    String internal() default "";

    /**
     * @return the group of the plugin
     */
    String group() default "";

    /**
     * @return the flags of the plugin
     */
    String flags() default "";

    /**
     * @return the version of the plugin
     */
    String version();

    /**
     * @return the packages of the plugin
     */
    String packages() default "";

    /**
     * @return the ids of the plugins that are used when they are loaded
     */
    String optionalDependencies() default "";

    /**
     * @return the resource path of the icon
     */
    String icon() default "";
}
