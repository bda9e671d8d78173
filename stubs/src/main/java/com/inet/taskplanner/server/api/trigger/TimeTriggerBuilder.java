// Stand-in for the host server (not the real framework): builder of a time trigger.
package com.inet.taskplanner.server.api.trigger;

import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

/**
 * Builds a trigger that starts a task at a time of day.
 */
public class TimeTriggerBuilder
{
    private final TriggerDefinition trigger = new TriggerDefinition( "trigger.time" );

    /**
     * Sets the time of day.
     * @param hour the hour, 0 to 23
     * @param minute the minute, 0 to 59
     * @return this builder
     */
    public TimeTriggerBuilder withHourAndMinute( int hour, int minute )
    {
        if( hour < 0 || hour > 23 || minute < 0 || minute > 59 )
        {
            throw new IllegalArgumentException( "Invalid time " + hour + ":" + minute );
        }
        trigger.setProperty( "hour", String.valueOf( hour ) );
        trigger.setProperty( "minute", String.valueOf( minute ) );
        return this;
    }

    /**
     * Sets the repeat interval.
     * @param interval the interval
     * @return this builder
     */
    public TimeTriggerBuilder withRepeating( RepeatInterval interval )
    {
        trigger.setProperty( "repeat", interval.name() );
        return this;
    }

    /**
     * Returns the trigger definition.
     * @return the definition
     */
    public TriggerDefinition create()
    {
        return trigger;
    }
}
