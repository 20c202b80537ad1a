/*
 * Checks that HeatTempPicker, with its display and two arrow buttons attached in code, moves its
 * temperature by the set step. It also checks that the value stays inside the set bounds and that
 * the display shows only the whole-degree part.
 */
package cz.dratemex.ihcnfcsetter.heating;

import static cz.dratemex.ihcnfcsetter.Ui.tap;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dratemex.ihcnfcsetter.R;

@RunWith(RobolectricTestRunner.class)
public class HeatTempPickerTest {

    /**
     * Gives a view the id that the picker looks up, so the picker finds its parts without a layout
     * file.
     */
    private static View child(View view, int id) {
        view.setId(id);
        return view;
    }

    @Test
    public void arrowsStepAndClampWithinTheBounds() {
        Context context = RuntimeEnvironment.getApplication();
        HeatTempPicker picker = new HeatTempPicker(context, null);
        TextView display = (TextView) child(new TextView(context), R.id.pickerTemp);
        View up = child(new ImageButton(context), R.id.pickerTempTop);
        View down = child(new ImageButton(context), R.id.pickerTempBot);
        picker.addView(up);
        picker.addView(display);
        picker.addView(down);
        // Called by hand because the children are added in code rather than inflated. It must come
        // after the addView calls so the picker can find all three views.
        picker.onFinishInflate();

        picker.setMaxTemp(21);
        picker.setMinTemp(19.5);
        picker.setStep(0.5);
        // With bounds of 19.5 to 21, the test expects -1 to show as 20, and the arrows then start
        // from that value.
        picker.setTemperature(-1);
        assertEquals("20", display.getText().toString());
        tap(up, 1);
        assertEquals(20.5, picker.getTemperature(), 0.001);
        // Three more steps of 0.5 from 20.5 would reach 22, but the maximum stops the value at 21.
        tap(up, 3);
        assertEquals(21, picker.getTemperature(), 0.001);
        assertEquals("21", display.getText().toString());
        // Five steps down from 21 would reach 18.5, but the value stops at the 19.5 minimum, which
        // the display shows as 19.
        tap(down, 5);
        assertEquals(19.5, picker.getTemperature(), 0.001);
        assertEquals("19", display.getText().toString());
    }
}
