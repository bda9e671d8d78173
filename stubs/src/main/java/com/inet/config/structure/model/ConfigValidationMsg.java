// Stand-in for the host server (not the real framework): a message of the validation of a configuration page.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;

/**
 * A message about a property (or action) found while validating or running an action.
 */
public class ConfigValidationMsg
{
    /**
     * The kind of message.
     */
    public enum Type
    {
        /** The value is invalid; nothing can be saved. */
        Invalid,
        /** A hint about the value; saving is possible. */
        Warning,
        /** The user must confirm before saving. */
        Confirmation,
        /** A dialog (the group of the given key) is opened. */
        Popup,
        /** The server must be restarted to apply the change; the user is asked to do it. */
        AskRestart,
        /** The check was successful. */
        Valid
    }

    private final Type type;

    private final String msg;

    private final String key;

    /**
     * Create a message.
     *
     * @param type the kind of message
     * @param msg the translated text
     * @param key the key of the property or action, null for the whole page
     */
    public ConfigValidationMsg( @Nonnull Type type, String msg, @Nullable String key )
    {
        this.type = type;
        this.msg = msg;
        this.key = key;
    }

    /**
     * Create a message for a property.
     *
     * @param type the kind of message
     * @param msg the translated text
     * @param key the key of the property, null for the whole page
     */
    public ConfigValidationMsg( @Nonnull Type type, String msg, @Nullable ConfigKey key )
    {
        this( type, msg, key == null ? null : key.getKey() );
    }

    /**
     * The kind of message.
     *
     * @return the type
     */
    @Nonnull
    public Type getType()
    {
        return type;
    }

    /**
     * The translated text.
     *
     * @return the text
     */
    public String getMsg()
    {
        return msg;
    }

    /**
     * The key of the property or action.
     *
     * @return the key, null for the whole page
     */
    @Nullable
    public String getKey()
    {
        return key;
    }
}
