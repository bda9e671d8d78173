// Stand-in for the host server (not the real framework): a notification shown to users.
package com.inet.notification;

import javax.annotation.Nullable;

/**
 * A notification: title, message, whether it is critical and the page it leads to.
 */
public class Notification
{
    private final String title;

    private final String message;

    private boolean critical;

    @Nullable
    private String targetUrl;

    /**
     * Creates a notification.
     * @param title the title
     * @param message the message
     */
    public Notification( String title, String message )
    {
        this.title = title;
        this.message = message;
    }

    /**
     * Marks the notification as critical.
     * @param critical true if critical
     */
    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    /**
     * Whether the notification is critical.
     * @return true if critical
     */
    public boolean isCritical()
    {
        return critical;
    }

    /**
     * Sets the page, relative to the server URL, the notification leads to.
     * @param targetUrl the page
     */
    public void setTargetUrl( @Nullable String targetUrl )
    {
        this.targetUrl = targetUrl;
    }
}
