/*
 * Takes one of three schedule actions plus any number of untyped values.
 */
package cz.dratemex.ihcnfcsetter.setting;

public interface ActionSetter {
    enum ScheduleAction {
        addCurrentDaySchedule,
        addNextDaySchedule,
        deleteTimeSchedule
    }

    void performAction(ScheduleAction action, Object... values);
}
