// Stand-in for the host server (not the real framework): source of a notification for permitted users.
package com.inet.notification;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Creates a notification for the users who may see it. A generator creates at most one notification per period.
 */
public interface PermissionNotificationGenerator
{
    /**
     * Returns the key of the current period; a new key means the notification is due again.
     * @return the period key
     */
    String getPeriodKey();

    /**
     * Returns the id of the generator; a generator with the same id replaces the previous one.
     * @return the id
     */
    @Nonnull
    GUID getId();

    /**
     * Creates the notification.
     * @return the notification
     */
    @Nonnull
    Notification createNotification();
}
