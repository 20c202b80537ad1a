/*
 * Takes a single schedule property, named by enum constant, with an untyped value; three constant
 * names repeat ScheduleAction's.
 */
package cz.dratemex.ihcnfcsetter.setting;

public interface PropertySetter {
    enum ScheduleProperty {
        addCurrentDaySchedule,
        addNextDaySchedule,
        deleteTimeSchedule,
        days,
        fromTime,
        toTime,
        temperature,
        channel,
        channelState,
        scheduleType,
        scheduleName
    }

    void setProperty(ScheduleProperty property, Object value);
}
