// Stand-in for the host server (not the real framework): keeps the notification generators and their state.
package com.inet.notification;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Keeps the registered notification generators and the period for which each one last notified. A generator notifies
 * once per period key; clearing its state removes it until it is registered again.
 */
public class NotificationManager
{
    private static final NotificationManager INSTANCE = new NotificationManager();

    private final Map<GUID, PermissionNotificationGenerator> generators = new LinkedHashMap<>();

    private final Map<GUID, String> notifiedPeriods = new HashMap<>();

    private NotificationManager()
    {
    }

    /**
     * Returns the manager.
     * @return the single instance
     */
    public static NotificationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers a generator, replacing one with the same id.
     * @param generator the generator
     */
    public synchronized void registerGenerator( @Nonnull PermissionNotificationGenerator generator )
    {
        generators.put( generator.getId(), generator );
    }

    /**
     * Clears the state of a generator: it is removed and its notified period is forgotten.
     * @param id the id of the generator
     */
    public synchronized void clearGeneratorState( @Nonnull GUID id )
    {
        generators.remove( id );
        notifiedPeriods.remove( id );
    }

    /**
     * Returns the notifications that are due: one from each registered generator whose period key differs from the
     * period it last notified for. The periods are then marked as notified.
     * @return the new notifications
     */
    public synchronized List<Notification> pollNotifications()
    {
        List<Notification> list = new ArrayList<>();
        for( PermissionNotificationGenerator generator : generators.values() )
        {
            String period = generator.getPeriodKey();
            if( !period.equals( notifiedPeriods.put( generator.getId(), period ) ) )
            {
                list.add( generator.createNotification() );
            }
        }
        return list;
    }
}
