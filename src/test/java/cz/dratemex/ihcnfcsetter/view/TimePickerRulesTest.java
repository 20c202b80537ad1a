/*
 * Checks that the arrow buttons of the NumberPicker in time_picker_dialog carry into and borrow
 * from the next column, reading each result from the hour, minute and second text views.
 */
package cz.dratemex.ihcnfcsetter.view;

import static cz.dratemex.ihcnfcsetter.Ui.tap;
import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dratemex.ihcnfcsetter.R;

@RunWith(RobolectricTestRunner.class)
public class TimePickerRulesTest {

    /**
     * The layout is inflated with no parent, so the picker is tested on its own rather than inside
     * a dialog.
     */
    private final NumberPicker picker = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.time_picker_dialog, null).findViewById(R.id.numberPicker);

    /** Starts at this many seconds, taps the arrow once and gives what the picker shows. */
    private String step(int seconds, int arrowId) {
        picker.setSeconds(seconds);
        tap(picker.findViewById(arrowId), 1);
        return ((TextView) picker.findViewById(R.id.pickerHour)).getText() + ":"
                + ((TextView) picker.findViewById(R.id.pickerMinute)).getText() + ":"
                + ((TextView) picker.findViewById(R.id.pickerSecond)).getText();
    }

    @Test
    public void arrowsCarryIntoAndBorrowFromTheNextColumn() {
        picker.setMinSeconds(0);
        picker.setMaxSeconds(86400);
        // A minute arrow steps ten minutes: 55 minutes up gives 1:05 and 65 minutes down gives
        // 0:55. A second arrow steps one second across the hour, 3599 to 3600 and back.
        assertEquals("01:05:00", step(55 * 60, R.id.pickerMinuteTop));
        assertEquals("00:55:00", step(65 * 60, R.id.pickerMinuteBot));
        assertEquals("01:00:00", step(3599, R.id.pickerSecondsTop));
        assertEquals("00:59:59", step(3600, R.id.pickerSecondsBot));
        // This is the value left by the last step, 3600 − 1.
        assertEquals(3599, picker.getSeconds());
    }
}
