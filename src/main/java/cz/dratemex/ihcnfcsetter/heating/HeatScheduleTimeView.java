/*
 * Draws a week of heating time slots as seven vertical timelines and lets the user select, resize,
 * edit and copy slots by touch. onDraw runs four passes in a fixed order: the hour labels fix the
 * vertical bounds of the timeline, the schedule pass turns each slot's start and end minutes into
 * rectangles stored per day, the handle pass builds drag handles beside the selected slot, and the
 * copy column places per-day toggles to the right of those handles. Touch handling hit-tests
 * against the rectangles kept from the last draw. A GestureDetector sends taps to selection and
 * long presses to an edit dialog, while presses on a handle fall through to onTouchEvent, which
 * drags the slot edge and tidies the day when the finger lifts. The WeekSchedule passed to
 * setTempSchedule is edited in place by drags and copies and is returned by getTempSchedule.
 */
package cz.dratemex.ihcnfcsetter.heating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.setting.ActionSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The view is its own gesture listener. Callbacks that return false (onScroll, onFling, and onDown
 * when it hits neither a slot nor a toggle) leave the event to the drag code in onTouchEvent.
 */
public class HeatScheduleTimeView extends View implements GestureDetector.OnGestureListener {
    /**
     * Indexed by day number, with 0 as Monday and 6 as Sunday; getDay, dayRectsByDay and
     * copyChecked use the same numbering.
     */
    private static final int[] dayShortNameIds = new int[]{R.string.temp_schedule_monday_short,
            R.string.temp_schedule_tuesday_short,
            R.string.temp_schedule_wednesday_short,
            R.string.temp_schedule_thursday_short,
            R.string.temp_schedule_friday_short,
            R.string.temp_schedule_saturday_short,
            R.string.temp_schedule_sunday_short
    };
    /**
     * These sizes are static, so all instances share them and each constructor overwrites them
     * with values from its own resources.
     */
    private static float rowHeight;
    private static float gridSpacing;
    private static float rowTopOffset;
    private static float topInset;
    private static float labelWidth;
    private static float rightMargin;
    /**
     * Holds the rectangles of the day currently being drawn. drawSchedule assigns a fresh list for
     * each day, so every entry in dayRectsByDay keeps its own rectangles.
     */
    private ArrayList<RectF> dayRects = new ArrayList<>();
    private ArrayList<Handle> handles = new ArrayList<>();
    /**
     * Slot rectangles from the last draw, keyed by day. Only drawn days are present, so with a day
     * selected the keys run from that day to 6; the touch handlers recover the first key as 7
     * minus the map size.
     */
    private Map<Integer, ArrayList<RectF>> dayRectsByDay = new HashMap<>();
    /**
     * For each day, the y of every slot's top edge (and in dayBottoms its bottom edge), in slot
     * order.
     */
    private Map<Integer, float[]> dayTops = new HashMap<>();
    private Map<Integer, float[]> dayBottoms = new HashMap<>();
    private static float columnStart;
    private static float columnEnd;
    private WeekSchedule tempSchedule;
    /**
     * The day last drawn, touched or selected. drawSchedule leaves it on day 6 after a full pass;
     * onSingleTapUp and onLongPress read its slot count.
     */
    private WeekSchedule.DaySchedule currentDay;
    /**
     * True when a drag moves the slot's start and false when it moves its end. It is copied from
     * the pressed handle's movable flag.
     */
    private boolean draggingTop;
    /**
     * The vertical scale of the 1440-minute day. It is recomputed on every draw from timelineTop
     * and timelineBottom.
     */
    private float pixelsPerMinute;
    /**
     * drawHourLabels sets both timeline bounds before drawSchedule reads them in the same frame.
     */
    private float timelineTop;
    private float timelineBottom;
    /**
     * Hit areas of the seven copy toggles; the list index equals the day number.
     */
    private ArrayList<RectF> copyRects = new ArrayList<>();
    /**
     * Copy targets keyed by day 0 to 6. clearCopyDays fills all seven keys, so
     * copySegmentsToChecked can loop up to size().
     */
    private SparseBooleanArray copyChecked = new SparseBooleanArray();

    private Context context;
    private GestureDetector gestureDetector;
    private Paint gridPaint;
    private Paint separatorPaint;
    private TextPaint smallTextPaint;
    private TextPaint axisTextPaint;
    private TextPaint dayLabelPaint;
    private Paint deepRedPaint;
    private Paint pinkPaint;
    private Paint redPaint;
    private Paint orangePaint;
    private Paint greenPaint;
    private Paint cyanPaint;
    private Paint ecoPaint;
    private Paint handleTextPaint;
    private Paint segmentTextPaint;
    /**
     * Index into the selected day's slots, or -1 when nothing is selected.
     */
    private int selectedSegment;
    private int selectedDay;
    /**
     * Index into handles of the handle that onDown found under the finger, or -1.
     */
    private int pressedHandle;
    private Bitmap handleBitmap;
    private Bitmap copyOnBitmap;
    private Bitmap copyOffBitmap;
    float handleWidth;

    public HeatScheduleTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        rowHeight = getResources().getDimension(R.dimen.heat_time_schedule_row_height);
        gridSpacing = dipToPx(1.7f);
        rowTopOffset = getResources().getDimension(R.dimen.heat_time_schedule_row_top_offset);
        topInset = dipToPx(0);
        labelWidth = dipToPx(40);
        rightMargin = dipToPx(16);
        columnStart = dipToPx(50);
        columnEnd = dipToPx(70);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#6D6E71"));//ff6d6e71
        gridPaint.setStrokeWidth(dipToPx(1));

        separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        separatorPaint.setColor(Color.parseColor("#f1f1f1"));
        separatorPaint.setStrokeWidth(dipToPx(3));

        smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setTextSize(spToPx(10));
        smallTextPaint.setColor(Color.WHITE);

        axisTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        axisTextPaint.setTextSize(spToPx(10));
        axisTextPaint.setColor(Color.WHITE);

        dayLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dayLabelPaint.setTextSize(spToPx(14));
        dayLabelPaint.setColor(Color.WHITE);

        deepRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        deepRedPaint.setColor(Color.parseColor("#BF002E"));

        pinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinkPaint.setColor(Color.parseColor("#F55AC6"));

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(Color.parseColor("#F82D26"));

        orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        orangePaint.setColor(Color.parseColor("#F5863C"));

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(Color.parseColor("#93A26C"));

        cyanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cyanPaint.setColor(Color.parseColor("#00C0F3"));

        ecoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ecoPaint.setColor(Color.DKGRAY);

        handleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        handleTextPaint.setColor(Color.WHITE);
        handleTextPaint.setTextSize(spToPx(10));

        segmentTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        segmentTextPaint.setColor(Color.BLACK);
        segmentTextPaint.setTextSize(spToPx(12));

        // All three start at -1, which drawHandles, drawCopyColumn and onTouchEvent read as
        // nothing selected or pressed.
        selectedSegment = -1;
        selectedDay = -1;
        pressedHandle = -1;

        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ramecek_plan);
        copyOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_on);
        copyOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_off2);
        handleWidth = 0;
        // Seeds copyChecked with seven false entries, so its size is 7 before any toggle.
        clearCopyDays();
    }

    /**
     * Converts density-independent pixels with the display density; for example, 16 dp at density
     * 2.0 gives 32 px.
     */
    private float dipToPx(float dip) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    /**
     * Splits the minutes into hours and a remainder, each padded to two digits; 605 gives "10:05"
     * and 1440 gives "24:00".
     */
    private String formatMinutes(int minutes) {
        int hours = minutes / 60;
        int min = minutes - hours * 60;
        return String.format("%02d", hours) + ":" + String.format("%02d", min);
    }

    /**
     * Lays out the day columns, paints every slot as a rectangle and records the rectangles and
     * edge positions that the handles, the copy column and the touch handlers use afterwards.
     */
    private void drawSchedule(Canvas canvas) {
        // Replaces the constructor value on every frame. In this method labelWidth only shifts the
        // lower end of the column separators.
        labelWidth = dipToPx(35);
        // For example, a timeline 720 px tall gives 0.5 px per minute, so a slot from minute 360
        // to 480 is drawn 60 px tall.
        pixelsPerMinute = (timelineBottom - timelineTop) / 1440f;
        // Subtracts 100 raw pixels, not dp, before splitting the width into seven columns.
        float dayWidth = (getWidth() - 100) / 7f;
        dayRects.clear();
        dayRectsByDay.clear();
        dayTops.clear();
        dayBottoms.clear();
        if (tempSchedule != null) {
            for (int day = 0; day <= 6; day++) {
                // With a day selected, the days before it are not drawn and get no entry in the
                // rectangle maps.
                if (selectedDay > day && selectedDay != -1) {
                    continue;
                }
                currentDay = tempSchedule.getDay(day);
                float handleOffset = 0;
                float leftOffset = 0;
                handleWidth = handleBitmap.getWidth();
                // The selected day moves to column 0 and later days follow it. For example,
                // selectedDay 4 puts Friday in column 1 and Sunday in column 2. With no selection
                // the column equals the day.
                int column = selectedDay <= day ? day - (selectedDay == -1 ? 0 : selectedDay) : day;
                // Once any day is selected, every drawn day gets these offsets. The selected day
                // is widened by leftOffset. The other days are also pushed right by the handle
                // width, the copy bitmap width and 7 dp, which leaves room for the handles and the
                // copy column.
                if (selectedDay == day || selectedDay >= 0 && selectedDay < day) {
                    leftOffset = dipToPx(18);
                    handleOffset = handleWidth + copyOnBitmap.getWidth() + dipToPx(7);
                }
                float dayLeftOffset = selectedDay == day ? columnStart : leftOffset + handleOffset + columnStart;
                // Labels of unselected days are dimmed while another day is selected.
                if (selectedDay > -1 && selectedDay != day) {
                    dayLabelPaint.setAlpha(130);
                } else {
                    dayLabelPaint.setAlpha(255);
                }
                switch (day) {
                    case 0:
                        String text = Application.getStringOrEmpty(R.string.temp_schedule_monday_short).toUpperCase();
                        canvas.drawText(text, dayLeftOffset + dayWidth * column, dipToPx(20), dayLabelPaint);
                        break;
                    case 1:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_tuesday_short).toUpperCase();
                        canvas.drawText(text, dayLeftOffset + dayWidth * column, dipToPx(20), dayLabelPaint);
                        break;
                    case 2:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_wednesday_short).toUpperCase();
                        canvas.drawText(text, dayLeftOffset + dayWidth * column, dipToPx(20), dayLabelPaint);
                        break;
                    case 3:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_thursday_short).toUpperCase();
                        canvas.drawText(text, dayLeftOffset + dayWidth * column, dipToPx(20), dayLabelPaint);
                        break;
                    case 4:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_friday_short).toUpperCase();
                        canvas.drawText(text, dayLeftOffset + dayWidth * column, dipToPx(20), dayLabelPaint);
                        break;
                    case 5:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_saturday_short).toUpperCase();
                        canvas.drawText(text, dayLeftOffset + dayWidth * column, dipToPx(20), dayLabelPaint);
                        break;
                    case 6:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_sunday_short).toUpperCase();
                        canvas.drawText(text, dayLeftOffset + dayWidth * column, dipToPx(20), dayLabelPaint);
                        break;
                }
                // A new list per day stops the map entries from sharing one list.
                dayRects = new ArrayList<>();
                float top;
                float bottom;
                int segment = 1;
                int colorSegment = 0;
                // The arrays are sized to the slot count, so the index computed below stays in
                // range.
                float tops[] = new float[currentDay.slots.size()];
                float bottoms[] = new float[currentDay.slots.size()];

                for (WeekSchedule.TimeSlot item : currentDay.slots) {
                    segment++;
                    String text = String.format(Locale.getDefault(), "%.1f°", item.temperature);

                    Paint segmentPaint;
                    // Six colours cycle, and the seventh coloured slot reuses the first colour.
                    if (colorSegment > 5) {
                        colorSegment = 0;
                    }
                    switch (colorSegment) {
                        case 0:
                            segmentPaint = deepRedPaint;
                            break;
                        case 1:
                            segmentPaint = cyanPaint;
                            break;
                        case 2:
                            segmentPaint = greenPaint;
                            break;
                        case 3:
                            segmentPaint = orangePaint;
                            break;
                        case 4:
                            segmentPaint = redPaint;
                            break;
                        default:
                            segmentPaint = pinkPaint;
                            break;
                    }
                    // Slots at the default temperature are painted with ecoPaint, labelled "ECO",
                    // and do not advance the colour counter. Temperatures 21, default, 22
                    // therefore come out deep red, eco, cyan.
                    if (item.temperature == tempSchedule.defaultTemperature) {
                        segmentPaint = ecoPaint;
                        text = "ECO";
                    } else {
                        colorSegment++;
                    }
                    // The paints are shared across days, so alpha has to be set again for every
                    // slot; otherwise a dimmed day would leave the next day dimmed too.
                    if (selectedDay > -1 && selectedDay != day) {
                        segmentPaint.setAlpha(130);
                    } else {
                        segmentPaint.setAlpha(255);
                    }
                    // Minutes map linearly below timelineTop; at 0.5 px per minute, a slot
                    // starting at 480 begins 240 px down.
                    top = timelineTop + item.start * pixelsPerMinute;
                    bottom = top + (item.end - item.start) * pixelsPerMinute;
                    // segment starts at 1 and is incremented before use, so subtracting 2 gives
                    // the zero-based slot index.
                    tops[segment-2] = top;
                    bottoms[segment-2] = bottom;
                    // The selected day is drawn from columnStart without the handle offset and
                    // extended right by leftOffset. Its temperature text is right-aligned near the
                    // bottom edge, and only when the rectangle is taller than the text size.
                    if (selectedDay == day) {
                        canvas.drawRect(columnStart + dayWidth * column, top, leftOffset + columnEnd + dayWidth * column, bottom, segmentPaint);
                        dayRects.add(new RectF(columnStart + dayWidth * column, top, leftOffset + columnEnd + dayWidth * column, bottom));
                        if (bottom - top > segmentTextPaint.getTextSize()) {
                            canvas.drawText(text, columnEnd + leftOffset + dayWidth * column - segmentTextPaint.measureText(text) - dipToPx(3), bottom - dipToPx(5), segmentTextPaint);
                        }
                    } else {
                        canvas.drawRect(columnStart + handleOffset + leftOffset + dayWidth * column, top, columnEnd + handleOffset + leftOffset + dayWidth * column, bottom, segmentPaint);
                        dayRects.add(new RectF(columnStart + handleOffset + leftOffset + dayWidth * column, top, columnEnd + handleOffset + leftOffset + dayWidth * column, bottom));
                    }
                }
                dayRectsByDay.put(day, dayRects);
                dayTops.put(day, tops);
                dayBottoms.put(day, bottoms);
                // Draws a separator to the right of every column except Sunday's.
                if (day != 6) {
                    float x1 = handleOffset + leftOffset + dipToPx(82);
                    canvas.drawLine(x1 + dayWidth * column, pixelsPerMinute * 45, x1 + dayWidth * column, labelWidth + pixelsPerMinute * 1440, gridPaint);
                }
            }
        } else {
            // With no schedule set, draws a placeholder week of fixed bands. Nothing is added to
            // dayRectsByDay, so touches find no slot.
            for (int day = 0; day <= 6; day++) {
                switch (day) {
                    case 0:
                        String text = Application.getStringOrEmpty(R.string.temp_schedule_monday_short).toUpperCase();
                        canvas.drawText(text, dipToPx(43) + dayWidth * day, dipToPx(20), dayLabelPaint);
                        break;
                    case 1:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_tuesday_short).toUpperCase();
                        canvas.drawText(text, dipToPx(46) + dayWidth * day, dipToPx(20), dayLabelPaint);
                        break;
                    case 2:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_wednesday_short).toUpperCase();
                        canvas.drawText(text, dipToPx(44) + dayWidth * day, dipToPx(20), dayLabelPaint);
                        break;
                    case 3:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_thursday_short).toUpperCase();
                        canvas.drawText(text, dipToPx(46) + dayWidth * day, dipToPx(20), dayLabelPaint);
                        break;
                    case 4:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_friday_short).toUpperCase();
                        canvas.drawText(text, dipToPx(50) + dayWidth * day, dipToPx(20), dayLabelPaint);
                        break;
                    case 5:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_saturday_short).toUpperCase();
                        canvas.drawText(text, dipToPx(45) + dayWidth * day, dipToPx(20), dayLabelPaint);
                        break;
                    case 6:
                        text = Application.getStringOrEmpty(R.string.temp_schedule_sunday_short).toUpperCase();
                        canvas.drawText(text, dipToPx(45) + dayWidth * day, dipToPx(20), dayLabelPaint);
                        break;
                }
                float segment = columnStart;
                // The band limits are fixed minute values scaled by pixelsPerMinute, without the
                // timelineTop offset.
                canvas.drawRect(segment + dayWidth * day, pixelsPerMinute * 95, columnEnd + dayWidth * day, pixelsPerMinute * 500, cyanPaint);
                canvas.drawRect(segment + dayWidth * day, pixelsPerMinute * 500, columnEnd + dayWidth * day, pixelsPerMinute * 750, orangePaint);
                canvas.drawRect(segment + dayWidth * day, pixelsPerMinute * 750, columnEnd + dayWidth * day, pixelsPerMinute * 1150, greenPaint);
                canvas.drawRect(segment + dayWidth * day, pixelsPerMinute * 1150, columnEnd + dayWidth * day, pixelsPerMinute * 1300, redPaint);
                canvas.drawRect(segment + dayWidth * day, pixelsPerMinute * 1300, columnEnd + dayWidth * day, pixelsPerMinute * 1440, cyanPaint);
                if (day != 6) {
                    canvas.drawLine(dipToPx(82) + dayWidth * day, pixelsPerMinute * 45, dipToPx(82) + dayWidth * day, pixelsPerMinute * 1440, gridPaint);
                }
            }
        }
    }

    /**
     * Moves one edge of the selected slot according to how far the finger is beyond that edge,
     * measured against the slot's rectangle from the last draw.
     */
    private void dragSegment(MotionEvent event) {
        WeekSchedule.TimeSlot slot = tempSchedule.getDay(selectedDay).slots.get(selectedSegment);
        RectF startRect = dayRectsByDay.get(selectedDay).get(selectedSegment);
        float startSegment = slot.start;
        float endSegment = slot.end;
        currentDay = tempSchedule.getDay(selectedDay);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // diff is positive when the finger lies outside the slot: above the top edge for a
                // top drag, below the bottom edge for a bottom drag.
                int diff = (int) (draggingTop ? startRect.top - event.getY() : event.getY() - startRect.bottom);
                if (draggingTop) {
                    // Converts pixels to minutes, divides by 3, then truncates toward zero to a
                    // multiple of 10. At 0.5 px per minute, 90 px gives 180 / 3 = 60 minutes,
                    // while 20 px gives 13, which truncates to 10.
                    int step = (int) (diff / pixelsPerMinute / 3);
                    startSegment -= step / 10 * 10;
                } else {
                    int step = (int) (diff / pixelsPerMinute / 3);
                    endSegment += step / 10 * 10;
                }
                // Refuses any change that would leave the slot shorter than 30 px on screen, and
                // returns before invalidate.
                if ((endSegment - startSegment) * pixelsPerMinute < 30) {
                    return;
                }
                slot.start = (int) startSegment;
                slot.end = (int) endSegment;
                // Only the dragged edge changes in one event, so at most one of the two limits
                // (start at 0, end at 1440) can be crossed.
                if (slot.start < 0) {
                    slot.start = 0;
                } else if (slot.end > 1440) {
                    slot.end = 1440;
                }
                // Runs after the clamp, so the day schedule only receives bounds within 0 to 1440.
                currentDay.adjustBounds(draggingTop, selectedSegment);
                break;
        }
        invalidate();
    }

    /**
     * Like dipToPx, but the sp unit also follows the user's font scale.
     */
    private float spToPx(float sp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /**
     * The selected day is the copy source, so its own toggle never flips.
     */
    private void toggleCopyDay(int day) {
        if (day != selectedDay) {
            boolean checked = copyChecked.get(day);
            copyChecked.put(day, !checked);
        }
    }

    /**
     * Divides the height into 96 quarter-hour steps and draws a label every 4 steps, one for each
     * hour from 0 to 24. It also sets timelineTop and timelineBottom for drawSchedule.
     */
    private void drawHourLabels(Canvas canvas) {
        int hourPos = 0;

        float startTop = dipToPx(43) + gridPaint.getStrokeWidth();
        float hourTextSize = axisTextPaint.getFontMetrics().descent - axisTextPaint.getFontMetrics().ascent;
        // Subtracts 38 stroke widths, then splits the rest into 96 steps. For example, a height of
        // 1000 px with a 1 px stroke gives about 10 px per step.
        float pixelsBetweenHours = (getHeight() - gridPaint.getStrokeWidth() * 38) / 96;
        float labelX = 35;
        float top = pixelsBetweenHours * hourPos + startTop;

        // The timeline starts one text height above the step-0 position, which is half a text
        // height above the "0" baseline.
        timelineTop = top - hourTextSize;

        canvas.drawText("0", labelX, top - hourTextSize / 2, axisTextPaint);

        String label;
        for (int pos = 1; pos <= 96; pos++) {
            top = pixelsBetweenHours * pos + startTop;
            // Every 24th step (6, 12, 18 and 24 hours) gets an explicit label, and the "24" label
            // also fixes timelineBottom at its own baseline.
            if (pos % 24 == 0) {
                label = null;
                switch (pos / 24) {
                    case 4:
                        label = "24";
                        timelineBottom = top - hourTextSize / 2;
                        break;
                    case 3:
                        label = "18";
                        break;
                    case 2:
                        label = "12";
                        break;
                    case 1:
                        label = "6";
                        break;
                }
            } else if (pos % 4 == 0) {
                // For example, step 8 is drawn as "2".
                label = String.valueOf(pos / 4);
            } else {
                continue;
            }

            canvas.drawText(label, labelX, top-hourTextSize/2, axisTextPaint);
        }
    }

    /**
     * Replaces the slots of every checked day with copies of the selected day's slots and redraws.
     * It expects a selected day, whose slots are read for each target.
     */
    public void copySegmentsToChecked() {
        int size = copyChecked.size();
        for (int i = 0; i < size; i++) {
            if (copyChecked.get(i)) {
                WeekSchedule.DaySchedule daySchedule = tempSchedule.getDay(i);
                // Each target gets a new list of new TimeSlot objects, so later edits to one day
                // leave the others unchanged.
                daySchedule.slots = new ArrayList<>();
                for (WeekSchedule.TimeSlot item : tempSchedule.getDay(selectedDay).slots) {
                    WeekSchedule.TimeSlot newItem = new WeekSchedule.TimeSlot(item.index, item.temperature, item.duration, item.start, item.end);
                    // The minStart and maxEnd limits are copied along with the start, end,
                    // temperature and duration.
                    newItem.maxEnd = item.maxEnd;
                    newItem.minStart = item.minStart;
                    daySchedule.slots.add(newItem);
                }
            }
        }
        invalidate();
    }

    /**
     * Unchecks all seven days and keeps every key present.
     */
    private void clearCopyDays() {
        for (int y = 0; y < 7; y++) {
            copyChecked.put(y, false);
        }
    }

    /**
     * Places up to two handles to the right of the selected slot, centred on its top and bottom
     * edges, each labelled with that edge's time.
     */
    private void drawHandles(Canvas canvas) {
        // Skips drawing when nothing is selected or the selected indexes fall outside the
        // rectangles of the last draw.
        if ((selectedSegment < 0 && selectedDay < 0) || selectedDay >= 7 || selectedSegment >= dayRectsByDay.get(selectedDay).size()) {
            return;
        }
        // Handles are rebuilt on each draw that passes the guard, and onDown hit-tests against
        // them.
        handles.clear();
        // The first slot gets no top handle and the last slot no bottom handle, so the start of
        // the day's first slot and the end of its last slot cannot be dragged here.
        if (selectedSegment != 0) {
            // Inside this branch movable is always true (top handle); in the next it is always
            // false (bottom handle). onTouchEvent copies it into draggingTop.
            handles.add(new Handle(
                    dayRectsByDay.get(selectedDay).get(selectedSegment).right,
                    dayRectsByDay.get(selectedDay).get(selectedSegment).top - handleBitmap.getHeight() / 2f,
                    dayRectsByDay.get(selectedDay).get(selectedSegment).right + handleBitmap.getWidth(),
                    dayRectsByDay.get(selectedDay).get(selectedSegment).top + handleBitmap.getHeight() / 2f, selectedSegment != 0, true, tempSchedule.getDay(selectedDay).slots.get(selectedSegment).start, tempSchedule.getDay(selectedDay).slots.get(selectedSegment).end
            ));
        }
        if (selectedSegment != dayRectsByDay.get(selectedDay).size() - 1) {
            handles.add(new Handle(
                    dayRectsByDay.get(selectedDay).get(selectedSegment).right,
                    dayRectsByDay.get(selectedDay).get(selectedSegment).bottom - handleBitmap.getHeight() / 2f,
                    dayRectsByDay.get(selectedDay).get(selectedSegment).right + handleBitmap.getWidth(),
                    dayRectsByDay.get(selectedDay).get(selectedSegment).bottom + handleBitmap.getHeight() / 2f, selectedSegment == dayRectsByDay.get(selectedDay).size() - 1, false, tempSchedule.getDay(selectedDay).slots.get(selectedSegment).start, tempSchedule.getDay(selectedDay).slots.get(selectedSegment).end
            ));
        }
        for (Handle handle : handles) {
            canvas.drawBitmap(handleBitmap, handle.left, handle.top, null);
            // The top handle shows the slot's start time and the bottom handle its end time.
            String text = formatMinutes(handle.topHandle ? handle.startMinute : handle.endMinute);
            canvas.drawText(text, handle.left + handleBitmap.getWidth() / 2f - handleTextPaint.measureText(text) / 2f + dipToPx(3), handle.top + handleBitmap.getHeight() / 2f + handleTextPaint.getTextSize() / 2f - dipToPx(1.5f), handleTextPaint);
        }
    }

    /**
     * Draws the "copy to" column: a divider line, then seven day toggles spread over the vertical
     * span of the selected day's slots. It records their hit areas in copyRects for onDown.
     */
    private void drawCopyColumn(Canvas canvas) {
        if (selectedDay < 0) {
            return;
        }

        copyRects.clear();
        // The column starts right of the first handle when there is one, otherwise right of the
        // selected slot's rectangle.
        float rightEdge = selectedSegment >= 0 && handles.size() > 0 ? handles.get(0).right : dayRectsByDay.get(selectedDay).get(selectedSegment).right;
        float left = rightEdge + dipToPx(7);
        float top = dayRectsByDay.get(selectedDay).get(0).top;
        float bottom = dayRectsByDay.get(selectedDay).get(dayRectsByDay.get(selectedDay).size() - 1).bottom;
        // For example, a 700 px span gives steps of 100 px; at density 2.0 each toggle sits 115.8
        // px below the previous one.
        float lettersHeight = (bottom - top) / 7;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#00C0F3"));
        textPaint.setTextSize(spToPx(12));
        // gridPaint is shared with the column separators, so the thinner stroke is restored right
        // after the divider.
        gridPaint.setStrokeWidth(dipToPx(0.8f));
        canvas.drawLine(left, top, left, bottom, gridPaint);
        gridPaint.setStrokeWidth(dipToPx(1));

        String copyTo = Application.getStringOrEmpty(R.string.temp_schedule_copy_to).toUpperCase();
        canvas.drawText(copyTo, left + copyOnBitmap.getWidth() / 2f - textPaint.measureText(copyTo) / 2f, dipToPx(20), textPaint);
        for (int i = 0; i < 7; i++) {
            if (copyChecked.get(i)) {
                // Checked days use the "on" bitmap with black text and the others the "off" bitmap
                // with white text; the last toggle is aligned so its bottom meets the span's
                // bottom.
                canvas.drawBitmap(copyOnBitmap, left, i == 6 ? bottom - copyOffBitmap.getHeight() : top + (lettersHeight + dipToPx(7.9f)) * i, null);
                smallTextPaint.setColor(Color.BLACK);
            } else {
                canvas.drawBitmap(copyOffBitmap, left, i == 6 ? bottom - copyOffBitmap.getHeight() : top + (lettersHeight + dipToPx(7.9f)) * i, null);
                smallTextPaint.setColor(Color.WHITE);
            }
            smallTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            if (i == 6) {
                // Sunday's hit area runs from its regular step position down to the bottom of its
                // bottom-aligned bitmap.
                copyRects.add(new RectF(left, top + (lettersHeight + dipToPx(7.9f)) * i, left + copyOnBitmap.getWidth(), bottom - copyOffBitmap.getHeight()+ copyOnBitmap.getHeight()));
                canvas.drawText(getResources().getString(dayShortNameIds[i]).toUpperCase(), left + copyOnBitmap.getWidth() / 2f - handleTextPaint.measureText(getResources().getString(dayShortNameIds[i])) / 2f, (bottom - copyOffBitmap.getHeight()) + copyOnBitmap.getHeight() / 2f + handleTextPaint.getTextSize() / 3f, smallTextPaint);
            } else {
                copyRects.add(new RectF(left, top + (lettersHeight + dipToPx(7.9f)) * i, left + copyOnBitmap.getWidth(), top + (lettersHeight + dipToPx(7.9f)) * i + copyOnBitmap.getHeight()));
                canvas.drawText(getResources().getString(dayShortNameIds[i]).toUpperCase(), left + copyOnBitmap.getWidth() / 2f - handleTextPaint.measureText(getResources().getString(dayShortNameIds[i])) / 2f, copyOnBitmap.getHeight() / 2f + top + (dipToPx(7.9f) + lettersHeight) * i + handleTextPaint.getTextSize() / 3f, smallTextPaint);
            }
        }
    }

    /**
     * Returns the width minus the label area and right margin. labelWidth is 40 dp until the first
     * draw and 35 dp afterwards.
     */
    private float getCorrectedWidth() {
        return getWidth() - labelWidth - rightMargin;
    }

    /**
     * Runs clearSlot on the given day. The index it returns is then overwritten by clearSelection,
     * so the view ends with no selection.
     */
    public void selectSegment(int segment, int day) {
        currentDay = tempSchedule.getDay(day);
        selectedSegment = currentDay.clearSlot(segment);
        clearSelection();
        invalidate();
    }

    /**
     * Writes the slot into the selected day. It relies on selectedDay holding a day, not -1.
     */
    public void updateSegment(WeekSchedule.TimeSlot slot, int segmentIndex) {
        currentDay = tempSchedule.getDay(selectedDay);
        currentDay.setSlot(slot, segmentIndex);
        invalidate();
    }

    /**
     * Same as updateSegment, but for an explicit day rather than the selection.
     */
    public void updateSegmentOnDay(WeekSchedule.TimeSlot slot, int segmentIndex, int day) {
        currentDay = tempSchedule.getDay(day);
        currentDay.setSlot(slot, segmentIndex);
        invalidate();
    }

    /**
     * Leaves copyChecked as it is; only the day and segment selection is reset.
     */
    public void clearSelection() {
        selectedDay = -1;
        selectedSegment = -1;
        invalidate();
    }

    public WeekSchedule getTempSchedule() {
        return tempSchedule;
    }

    /**
     * Records which handle, if any, is under the finger. It returns true for a slot or copy toggle
     * so the detector goes on to report a tap or long press.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        pressedHandle = -1;
        int pos = 0;
        for (Handle handle : handles) {
            if (e.getY() > handle.top && e.getY() < handle.bottom && e.getX() > handle.left && e.getX() < handle.right) {
                pressedHandle = pos;
                break;
            }
            pos++;
        }
        int day = 0;
        // With Friday selected, the map has three entries (Friday to Sunday), so initialDay is 4.
        int initialDay = 7 - dayRectsByDay.size();
        for (int y = 0; y < dayRectsByDay.size(); y++) {
            day = y + initialDay;
            for (RectF item : dayRectsByDay.get(day)) {
                // Rectangles of zero width are ignored.
                if (item.contains(e.getX(), e.getY()) && item.left != item.right) {
                    currentDay = tempSchedule.getDay(day);
                    return true;
                }
            }
        }
        pos = 0;
        for (RectF rect : copyRects) {
            if (rect.contains(e.getX(), e.getY())) {
                // The toggle's index in copyRects is its day number.
                toggleCopyDay(pos);
                return true;
            }
            pos++;
        }
        // Returning false here makes the detector report the down as unhandled, so onTouchEvent
        // can start a handle drag on the same event.
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawHourLabels(canvas);
        drawSchedule(canvas);
        drawHandles(canvas);
        drawCopyColumn(canvas);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A day with no slots offers nothing to select.
        if (currentDay.slots.size() == 0) {
            return false;
        }

        int day = 0;
        int initialDay = 7 - dayRectsByDay.size();
        for (int y = 0; y < dayRectsByDay.size(); y++) {
            day = y + initialDay;
            int pos = 0;
            for (RectF item : dayRectsByDay.get(day)) {
                if (item.contains(e.getX(), e.getY())) {
                    selectedSegment = pos;
                    // Switching to another day resets the copy targets and puts the host activity,
                    // which must be an ActivityHeatScheduleTime, into save mode.
                    if (selectedDay != day) {
                        clearCopyDays();
                        ((ActivityHeatScheduleTime)context).setSaveMode(true);
                    }
                    selectedDay = day;
                    currentDay = tempSchedule.getDay(day);
                    invalidate();
                    return true;
                }
                pos++;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * A long press on a slot opens the edit dialog for it.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        int day = -1;
        int segment = -1;
        int initialDay = 7 - dayRectsByDay.size();
        // The loop does not break, so if several rectangles contain the point, the last one wins.
        for (int y = 0; y < dayRectsByDay.size(); y++) {
            int x = 0;
            for (RectF item : dayRectsByDay.get(y + initialDay)) {
                if (item.contains(e.getX(), e.getY())) {
                    day = y + initialDay;
                    segment = x;
                }
                x++;
            }
        }
        if (segment == -1) {
            for (int y = 0; y < dayRectsByDay.size(); y++) {
                day = y + initialDay;
                int pos = 0;
                for (RectF item : dayRectsByDay.get(day)) {
                    if (item.contains(e.getX(), e.getY())) {
                        selectedSegment = pos;
                        if (selectedDay != day) {
                            clearCopyDays();
                            ((ActivityHeatScheduleTime)context).setSaveMode(true);
                        }
                        selectedDay = day;
                        currentDay = tempSchedule.getDay(day);
                        invalidate();
                        return;
                    }
                    pos++;
                }
            }
        } else {
            // The last argument tells the dialog whether the current day has a single slot. The
            // host context must be both a FragmentActivity and an ActionSetter.
            HeatScheduleEditDialog dialog = HeatScheduleEditDialog.newInstance(tempSchedule, tempSchedule.getDay(day).slots.get(segment), day, segment, currentDay.slots.size() == 1);
            dialog.setScheduleListener((ActionSetter) getContext());
            dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "scheduleEditDialog");
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Gives events to the detector first; anything it does not consume may finish or continue a
     * handle drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        boolean processed = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // When the finger lifts, the day's slots are tidied and the selection is resolved
                // again, because the selected slot's index may have changed. With no day selected
                // there is nothing to tidy.
                if (selectedDay == -1) {
                    return true;
                }
                currentDay = tempSchedule.getDay(selectedDay);
                // Bounds are committed before normalize recomputes the selected index from the
                // tidied slots.
                currentDay.commitBounds();
                selectedSegment = currentDay.normalize(selectedSegment);
                Log.e(null, "" + selectedSegment);
                invalidate();
                return true;
        }

        // A press that began on a handle makes this event a drag, and the handle's movable flag
        // picks the edge to move.
        if (pressedHandle >= 0) {
            Handle handle = handles.get(pressedHandle);
            if (handle.top < handle.bottom) {
                if ((event.getY() >= handle.top || event.getY() <= handle.top) && (event.getY() < handle.bottom || event.getY() > handle.bottom)) {
                    processed = true;
                    draggingTop = handle.movable;
                }
            }
        }

        if (!processed) {
            return false;
        }

        // Without a selected slot there is nothing to drag.
        if (selectedSegment == -1) {
            return false;
        }

        dragSegment(event);
        return true;
    }

    /**
     * Replaces the schedule being edited; until one is set, drawSchedule shows the placeholder
     * week.
     */
    public void setTempSchedule(WeekSchedule heatSchedules) {
        tempSchedule = heatSchedules;
        invalidate();
    }

    /**
     * A handle's hit and draw rectangle, plus which edge it belongs to and the slot's start and
     * end minutes at the time it was built.
     */
    private class Handle extends RectF {
        public boolean movable;
        public boolean topHandle;
        public int startMinute;
        public int endMinute;

        public Handle(float left, float top, float right, float bottom, boolean movable, boolean topHandle, int startMinute, int endMinute) {
            super(left, top, right, bottom);
            this.movable = movable;
            this.topHandle = topHandle;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
        }
    }
}
