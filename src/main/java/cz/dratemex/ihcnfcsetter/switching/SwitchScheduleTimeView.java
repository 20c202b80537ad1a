/*
 * Draws a weekly on/off switching schedule as day columns on a 24-hour timeline and lets the user
 * edit it by touch. Each onDraw pass runs in a fixed order. The hour labels fix timelineTop and
 * timelineBottom, and the schedule pass derives pixelsPerMinute from them and records each slot's
 * rectangle per day. The handle pass then builds drag handles from those rectangles, and the copy
 * pass places its buttons beside the handles. The touch callbacks hit-test against the rectangles
 * from the last draw: a tap selects a day and slot, dragging a handle moves a slot edge that is
 * committed on release, a long press opens an edit dialog, and copy buttons mark days that
 * applyCopy overwrites with the selected day's slots.
 */
package cz.dratemex.ihcnfcsetter.switching;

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
import java.util.Map;

public class SwitchScheduleTimeView extends View implements GestureDetector.OnGestureListener {
    /**
     * True while the pressed handle moves the slot's start, false when it moves the end; set in
     * onTouchEvent and read by dragSegment.
     */
    private boolean isDraggingTop;
    /**
     * Only stored here and handed to the edit dialog opened by a long press.
     */
    private int channel;
    /**
     * These dimensions are static, so every constructor call overwrites them for all instances of
     * the view.
     */
    private static float rowHeight;
    private static float hairlineWidth;
    private static float rowTopOffset;
    private static float topPadding;
    private static float bottomMargin;
    private static float rightMargin;
    private static float dayColumnStart;
    private static float dayColumnEnd;
    /**
     * String resources indexed by day, 0 for Monday through 6 for Sunday; the copy buttons use the
     * same indices.
     */
    private static final int[] dayShortLabels = {
            R.string.temp_schedule_monday_short,
            R.string.temp_schedule_tuesday_short,
            R.string.temp_schedule_wednesday_short,
            R.string.temp_schedule_thursday_short,
            R.string.temp_schedule_friday_short,
            R.string.temp_schedule_saturday_short,
            R.string.temp_schedule_sunday_short
    };

    private TextPaint dayTextPaint;
    private Paint dividerPaint;

    private Paint gridPaint;
    private TextPaint hourTextPaint;
    private TextPaint copyTextPaint;
    private WeekSchedule swSchedule;
    private WeekSchedule.DayPlan currentDay;
    /**
     * Rectangles of the day being laid out; drawSchedule replaces the list for each day so every
     * map entry keeps its own list.
     */
    private ArrayList<RectF> dayRects = new ArrayList<>();
    /**
     * Handles of the selected slot, rebuilt by drawSegmentHandles; onDown stores the index of the
     * one hit in pressedHandle.
     */
    private ArrayList<ScheduleHandle> handles = new ArrayList<>();
    /**
     * Slot rectangles keyed by day index, in slot order, from the last draw. It holds only the
     * selected day and the days after it, or all seven when none is selected, which is why the
     * touch code offsets indices by 7 minus its size.
     */
    private Map<Integer, ArrayList<RectF>> dayRectMap = new HashMap<>();
    /**
     * Top and bottom y of each slot per day, filled alongside dayRectMap.
     */
    private Map<Integer, float[]> startPositions = new HashMap<>();
    private Map<Integer, float[]> endPositions = new HashMap<>();
    /**
     * Hit areas of the copy buttons in day order 0 to 6, so a list index is the day that onDown
     * toggles.
     */
    private ArrayList<RectF> copyButtons = new ArrayList<>();

    /**
     * Which day is selected for modification.
     */
    private int selectedDay;

    /**
     * Handle that is currently pressed.
     */
    private int pressedHandle;

    private Bitmap handleBitmap, copyOnBitmap, copyOffBitmap;
    float handleWidth;
    /**
     * Vertical pixels per minute of day, recomputed on each draw as the timeline height over 1440.
     */
    private float pixelsPerMinute;
    private Paint offPaint;
    private Paint onPaint;
    private Paint handleTextPaint;
    private Paint segmentTextPaint;
    /**
     * y of minute 0 and of minute 1440, set by drawHourLabels before drawSchedule reads them.
     */
    private float timelineTop;
    private float timelineBottom;
    /**
     * Index of the selected slot within the selected day's slots, or -1 for none.
     */
    private int selectedSegment;
    private Context context;
    private GestureDetector gestureDetector;
    /**
     * Copy-target flag per day key 0 to 6; applyCopy overwrites each flagged day.
     */
    private SparseBooleanArray copySelected = new SparseBooleanArray(); //selected for copying

    /**
     * Resolves layout sizes, builds the paints and decodes the handle and copy-button bitmaps.
     * Selections start at -1, meaning nothing chosen, and clearCopySelection seeds keys 0 to 6 so
     * the copy flags hold seven entries from the start.
     */
    public SwitchScheduleTimeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        rowHeight = getResources().getDimension(R.dimen.heat_time_schedule_row_height);
        hairlineWidth = dpToPx(1.7f);
        rowTopOffset = getResources().getDimension(R.dimen.heat_time_schedule_row_top_offset);
        topPadding = dpToPx(0);
        bottomMargin = dpToPx(40f);
        rightMargin = dpToPx(16f);
        dayColumnStart = dpToPx(50f);
        dayColumnEnd = dpToPx(70f);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#6D6E71"));
        gridPaint.setStrokeWidth(dpToPx(1));

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(Color.parseColor("#f1f1f1"));
        dividerPaint.setStrokeWidth(dpToPx(3));

        copyTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        copyTextPaint.setTextSize(spToPx(10));
        copyTextPaint.setColor(Color.WHITE);

        hourTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hourTextPaint.setTextSize(spToPx(10));
        hourTextPaint.setColor(Color.WHITE);

        dayTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dayTextPaint.setTextSize(spToPx(14));
        dayTextPaint.setColor(Color.WHITE);

        offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        offPaint.setColor(Color.parseColor("#2AD3F7"));

        onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        onPaint.setColor(Color.parseColor("#FFC42B"));

        handleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        handleTextPaint.setColor(Color.WHITE);
        handleTextPaint.setTextSize(spToPx(10));

        segmentTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        segmentTextPaint.setColor(Color.BLACK);
        segmentTextPaint.setTextSize(spToPx(12));

        selectedSegment = -1;
        selectedDay = -1;

        pressedHandle = -1;
        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ramecek_plan);
        copyOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_on);
        copyOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_off2);
        handleWidth = 0;
        clearCopySelection();
    }

    /**
     * Converts density-independent units to pixels with the display metrics; spToPx does the same
     * for scaled text units.
     */
    private float dpToPx(final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float spToPx(final float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Overidden onDraw method.
     *
     * @param canvas Canvas used for drawing.
     */

    @Override
    public void onDraw(final Canvas canvas) {
        // The order matters: the hour labels set the timeline bounds drawSchedule uses,
        // drawSchedule fills dayRectMap for the handles, and the copy controls are placed right of
        // the handles.
        drawHourLabels(canvas);
        drawSchedule(canvas);
        drawSegmentHandles(canvas);
        drawCopyControls(canvas);
    }


    /**
     * Writes false for days 0 to 6, which also keeps the array at seven entries for applyCopy.
     */
    private void clearCopySelection() {
        for (int i = 0; i < 7; ++i) {
            copySelected.put(i, false);
        }
    }


    /**
     * While a day is selected, draws the copy-to heading and a column of seven day buttons spread
     * between the top of that day's first slot and the bottom of its last. The list of button hit
     * areas is rebuilt on every pass so onDown tests the buttons as last drawn.
     */
    private void drawCopyControls(final Canvas canvas) {
        if (selectedDay >= 0) {
            copyButtons.clear();
            float startX;
            // With handles present the column starts 7dp right of the first handle; otherwise it
            // starts 7dp right of the selected slot's rectangle.
            if (selectedSegment >= 0 && handles.size() > 0) {
                startX = handles.get(0).right + dpToPx(7);
            } else {
                RectF colRect = dayRectMap.get(selectedDay).get(selectedSegment);
                startX = colRect.right + dpToPx(7);
            }

            float topY = dayRectMap.get(selectedDay).get(0).top;
            float bottomY = dayRectMap.get(selectedDay).get(dayRectMap.get(selectedDay).size() - 1).bottom;
            float gap = bottomY - topY;
            // One seventh of the column height; button i starts at topY plus (day + 7.9dp) times
            // i. With topY 100, bottomY 800 and 7.9dp equal to 7.9 px, day is 100 and button 2
            // starts at 100 + 107.9 × 2 = 315.8.
            float day = gap / 7f;
            // Horizontal start that centers the heading over the button bitmap, measured with
            // dayTextPaint.
            float startX2 = startX + copyOnBitmap.getWidth() / 2f - dayTextPaint.measureText("COPY TO") / 2;
            Paint copyToPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            copyToPaint.setColor(Color.parseColor("#00C0F3"));
            copyToPaint.setTextSize(spToPx(12));
            // The divider is drawn thinner and the stroke restored at once, because drawHourLabels
            // and the schedule pass read this paint's stroke width.
            gridPaint.setStrokeWidth(dpToPx(0.8f));
            canvas.drawLine(startX, topY, startX, bottomY, gridPaint);
            gridPaint.setStrokeWidth(dpToPx(1));
            canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_copy_to).toUpperCase(), startX2, dpToPx(20), copyToPaint);
            for (int i = 0; i < 7; ++i) {
                float buttonOffset = (day + dpToPx(7.9f)) * i;
                // A flagged day draws the on bitmap with black text, an unflagged one the off
                // bitmap with white text.
                if (copySelected.get(i)) {
                    canvas.drawBitmap(copyOnBitmap, startX, i == 6 ? bottomY - copyOffBitmap.getHeight() : topY + buttonOffset, null);
                    copyTextPaint.setColor(Color.BLACK);
                } else {
                    canvas.drawBitmap(copyOffBitmap, startX, i == 6  ? bottomY - copyOffBitmap.getHeight() : topY + buttonOffset, null);
                    copyTextPaint.setColor(Color.WHITE);
                }
                copyTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                // Sunday's bitmap is pinned to end at bottomY; its hit area still starts at the
                // spaced position and reaches down to that bitmap's bottom.
                if (i == 6) {
                    copyButtons.add(new RectF(startX, topY + buttonOffset, startX + copyOnBitmap.getWidth(), bottomY - copyOffBitmap.getHeight() + copyOnBitmap.getHeight()));
                    canvas.drawText(getResources().getString(dayShortLabels[i]).toUpperCase(), startX + copyOnBitmap.getWidth() / 2f - handleTextPaint.measureText(getResources().getString(dayShortLabels[i])) / 2, bottomY - copyOffBitmap.getHeight() + copyOnBitmap.getHeight() / 2f + handleTextPaint.getTextSize() / 3, copyTextPaint);
                } else {
                    copyButtons.add(new RectF(startX, topY + (dpToPx(7.9f) + day) * i, startX + copyOnBitmap.getWidth(), topY + copyOnBitmap.getHeight() + (dpToPx(7.9f) + day) * i));
                    canvas.drawText(getResources().getString(dayShortLabels[i]).toUpperCase(), startX + copyOnBitmap.getWidth() / 2f - handleTextPaint.measureText(getResources().getString(dayShortLabels[i])) / 2, topY + copyOnBitmap.getHeight() / 2f + handleTextPaint.getTextSize() / 3 + (dpToPx(7.9f) + day) * i, copyTextPaint);
                }

            }


        }
    }

    /**
     * Draws the labels for hours.
     *
     * @param canvas Canvas for doing the drawing.
     */
    private void drawHourLabels(final Canvas canvas) {
        String prefix;
        // Labels start 43dp down plus one grid stroke; each of the 96 steps below is a quarter
        // hour.
        float startY = dpToPx(43) + gridPaint.getStrokeWidth();

        float textHeight = hourTextPaint.getFontMetrics().descent - hourTextPaint.getFontMetrics().ascent;
        //ajustace aby rozvrh dojel po 24
        float quarterHeight = (getHeight() - gridPaint.getStrokeWidth() * 38) / 96f;
        float y2 = (startY + quarterHeight * 0);
        // The timeline starts one text height above the first row, half a text height above the
        // baseline of the "0" label.
        timelineTop = y2 - textHeight;
        // The x of 35 is in raw pixels, not dp.
        canvas.drawText("0", 35, y2 - textHeight / 2, hourTextPaint);
        // Only whole hours, every fourth step, get a label; other steps skip the drawing via
        // continue.
        for (int i = 1; i <= 96; i++) {
            float y = (startY + quarterHeight * i);
            // Every 24 quarters, each six hours, the switch picks the label, which matches i / 4;
            // case 4 also fixes timelineBottom.
            if (i % 24 == 0) {
                switch (i / 24) {
                    case 1:
                        prefix = "6";
                        break;
                    case 2:
                        prefix = "12";
                        break;
                    case 3:
                        prefix = "18";
                        break;
                    case 4:
                        prefix = "24";
                        // Minute 1440 lines up with the baseline of the "24" label; with startY
                        // 45, a 10 px quarter and a 12 px text height that is 45 + 960 − 6 = 999.
                        timelineBottom = y - textHeight / 2;
                        break;
                    default:
                        prefix = null;
                        break;
                }
            } else if (i % 4 == 0) {
                prefix = String.valueOf(i / 4);
            } else {
                continue;
            }
            canvas.drawText(prefix, 35, y - textHeight / 2, hourTextPaint);
        }


    }

    /**
     * Overidden onTouchEvent method.
     *
     * @param event Touch event.
     * @return True if event was consumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // onDown returns true on a slot or copy button, so the detector reports that down event
        // handled and the view returns here without dragging. A release the detector handles as a
        // tap also returns here, skipping the commit below. Moves that onScroll leaves unhandled
        // fall through to the drag code.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            // On release the day's edit is committed and normalized. normalize returns the segment
            // index to keep selected. With no day selected there is nothing to commit.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selectedDay == -1) {
                    return true;
                }
                // The day plan is fetched again so the commit applies to the selected day even
                // when onDown pointed currentDay at another day.
                currentDay = swSchedule.getDayPlan(selectedDay);
                currentDay.commit();
                selectedSegment = currentDay.normalize(selectedSegment);
                Log.e(null, selectedSegment + "");
                invalidate();
                return true;
            default:
                break;
        }

        boolean isDragingSegment = false;
        // Dragging happens only after onDown found a pressed handle. isDraggingTop follows which
        // handle it was.
        if (pressedHandle >= 0) {
            // Handle 0 carries isTop true whenever a top handle exists; the bottom handle always
            // carries false.
            ScheduleHandle scheduleHandle = handles.get(pressedHandle);
            if (scheduleHandle.top < scheduleHandle.bottom) {
                if (event.getY() < scheduleHandle.top && event.getY() > scheduleHandle.top) {
                } else if (event.getY() >= scheduleHandle.bottom && event.getY() <= scheduleHandle.bottom) {
                } else {
                    isDragingSegment = true;
                    isDraggingTop = scheduleHandle.isTop;
                }

            }
        }
        // Without a pressed handle the event is left unconsumed.
        if (!isDragingSegment) {
            return false;
        }

        if (selectedSegment == -1) {
            return false;
        }
        //drag segment
        dragSegment(event);
        return true;
    }

    /**
     * Builds up to two handles for the selected slot, each right of its rectangle and centered on
     * an edge. The top handle shows the start time and is skipped for the day's first slot. The
     * bottom handle shows the end time and is skipped for the last slot.
     */
    private void drawSegmentHandles(final Canvas canvas) {
        dpToPx(6);
        // Nothing is drawn when there is no selection, the day index is past 6, or the slot index
        // is past the rectangles from this draw.
        if ((selectedSegment < 0 && selectedDay < 0) || selectedDay >= 7 || selectedSegment >= dayRectMap.get(selectedDay).size()) {
            return;
        }
        handles.clear();

        if (selectedSegment != 0)
            handles.add(new ScheduleHandle(
                    dayRectMap.get(selectedDay).get(selectedSegment).right,
                    dayRectMap.get(selectedDay).get(selectedSegment).top - handleBitmap.getHeight() / 2f,
                    dayRectMap.get(selectedDay).get(selectedSegment).right + handleBitmap.getWidth(),
                    dayRectMap.get(selectedDay).get(selectedSegment).top + handleBitmap.getHeight() / 2f,
                    selectedSegment != 0, true,
                    swSchedule.getDayPlan(selectedDay).slots.get(selectedSegment).start,
                    swSchedule.getDayPlan(selectedDay).slots.get(selectedSegment).end));

        if (selectedSegment != dayRectMap.get(selectedDay).size() - 1)
            handles.add(new ScheduleHandle(
                    dayRectMap.get(selectedDay).get(selectedSegment).right,
                    dayRectMap.get(selectedDay).get(selectedSegment).bottom - handleBitmap.getHeight() / 2f,
                    dayRectMap.get(selectedDay).get(selectedSegment).right + handleBitmap.getWidth(),
                    dayRectMap.get(selectedDay).get(selectedSegment).bottom + handleBitmap.getHeight() / 2f,
                    selectedSegment == dayRectMap.get(selectedDay).size() - 1, false,
                    swSchedule.getDayPlan(selectedDay).slots.get(selectedSegment).start,
                    swSchedule.getDayPlan(selectedDay).slots.get(selectedSegment).end));

        for (ScheduleHandle handle : handles) {
            canvas.drawBitmap(handleBitmap, handle.left, handle.top, null);
            String toDraw = formatTime(handle.showsStart ? handle.startMinute : handle.endMinute);
            // The label is centered on the handle bitmap, then nudged 3dp right; the y below sits
            // 1.5dp above its center line.
            float startX = handle.left + handleBitmap.getWidth() / 2f - handleTextPaint.measureText(toDraw) / 2 + dpToPx(3);
            float startY = handle.top + handleBitmap.getHeight() / 2f + handleTextPaint.getTextSize() / 2 - dpToPx(1.5f);
            canvas.drawText(toDraw, startX, startY, handleTextPaint);
        }


    }

    /**
     * Splits minutes into hours and remainder, zero-padded: 605 gives 10 and 5, so "10:05"; 1440
     * gives "24:00".
     */
    private String formatTime(final int minutes) {
        int hours = minutes / 60;
        int remainder = minutes - hours * 60;
        return String.format("%02d", hours) + ":" + String.format("%02d", remainder);
    }

    /**
     * Moves one edge of the selected slot by how far the finger is beyond that edge of the slot's
     * last drawn rectangle. Each event is applied to the slot's current minutes, so the edge keeps
     * shifting on every event while the finger stays past it.
     */
    private void dragSegment(final MotionEvent event) {

        WeekSchedule.TimeSlot slot = swSchedule.getDayPlan(selectedDay).slots.get(selectedSegment);
        RectF rect = dayRectMap.get(selectedDay).get(selectedSegment);
        float topMinute = slot.start;
        float bottomMinute = slot.end;
        currentDay = swSchedule.getDayPlan(selectedDay);
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger is outside the slot, above the top edge or below the
                // bottom edge, and negative inside it; the int cast drops fractional pixels.
                int deltaY = (int) (isDraggingTop ? rect.top - event.getY() : event.getY() - rect.bottom);
                float deltaMinute = deltaY / pixelsPerMinute;
                float correction = deltaMinute / 3f;
                // The shift is scaled down by 3 and stepped by integer division into 2 minutes per
                // full 10. With 0.5 px per minute and the finger 90 px past the edge, deltaMinute
                // is 180, correction is 60 and the edge moves 12 minutes.
                int roundCorrection = ((int) correction / 10) * 2;
                if (isDraggingTop) {
                    topMinute = slot.start - roundCorrection;
                } else {
                    bottomMinute = slot.end + roundCorrection;
                }
                // never make the segment shorter than 30 pixels
                if (((bottomMinute - topMinute) * pixelsPerMinute) < 30) {
                    return;
                }
                // Minutes are truncated to int, then clamped: start to no less than 0, or else end
                // to no more than 1440; one bound per call matches the one edge being moved.
                slot.start = (int) topMinute;
                slot.end = (int) bottomMinute;
                if (slot.start < 0) {
                    slot.start = 0;
                } else if (slot.end > 24 * 60) {
                    slot.end = 24 * 60;
                }
                currentDay.propagate(isDraggingTop, selectedSegment);
            // ACTION_MOVE falls through to default, which only breaks.
            default:
                break;
        }
        invalidate();

    }

    private float getCorrectedWidth() {
        return getWidth() - bottomMargin - rightMargin;
    }

    /**
     * Prepares and draws the schedule on canvas
     *
     * @param canvas Canvas for doing the drawing.
     */
    private void drawSchedule(final Canvas canvas) {
        // Reset on every draw; it also extends the column divider lines downward.
        bottomMargin = dpToPx(35f);
        // Uses the bounds drawHourLabels set earlier in this draw; a 960 px timeline gives 960 /
        // 1440 ≈ 0.67 px per minute.
        pixelsPerMinute = (timelineBottom - timelineTop) / (float) (1 * 60 * 24);
        // Column pitch in raw pixels: the width less 100 px, split across seven days.
        float gap = (getWidth() - 100) / 7f;
        dayRects.clear();
        dayRectMap.clear();
        startPositions.clear();
        endPositions.clear();
        if (swSchedule != null) {
            for (int i = 0; i <= 6; i++) {
                // With a day selected, earlier days are neither drawn nor recorded.
                if (selectedDay > i && selectedDay != -1) continue;
                currentDay = swSchedule.getDayPlan(i);
                handleWidth = handleBitmap.getWidth();
                int day = i;
                // The selected day moves into column 0 and later days follow: with Wednesday (2)
                // selected, Friday (4) lands in column 2.
                if (selectedDay <= i) day = i - (selectedDay == -1 ? 0 : selectedDay);
                float handleGap = 0;
                float d = 0;
                // The selected column is widened by 18dp for the handles, and later columns are
                // pushed right by the handle width, the copy-button width and 7dp to leave room
                // for the copy controls.
                if (selectedDay == i || (selectedDay < i && selectedDay >= 0)) {
                    handleGap = dpToPx(18);
                    d = handleWidth + copyOnBitmap.getWidth() + dpToPx(7);
                }
                float d2 = dayColumnStart + (selectedDay == i ? 0 : (handleGap + d)) + gap * (float) day;
                // Unselected days are dimmed to alpha 130 while a day is selected.
                dayTextPaint.setAlpha(selectedDay > -1 &&selectedDay != i  ? 130 : 255);
                switch (i) {
                    case 0:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_monday_short).toUpperCase(), d2, dpToPx(20), dayTextPaint);
                        break;
                    case 1:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_tuesday_short).toUpperCase(), d2, dpToPx(20), dayTextPaint);
                        break;
                    case 2:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_wednesday_short).toUpperCase(), d2, dpToPx(20), dayTextPaint);
                        break;
                    case 3:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_thursday_short).toUpperCase(), d2, dpToPx(20), dayTextPaint);
                        break;
                    case 4:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_friday_short).toUpperCase(), d2, dpToPx(20), dayTextPaint);
                        break;
                    case 5:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_saturday_short).toUpperCase(), d2, dpToPx(20), dayTextPaint);
                        break;
                    case 6:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_sunday_short).toUpperCase(), d2, dpToPx(20), dayTextPaint);
                        break;
                }
                // A fresh list per day because dayRectMap keeps the reference; reusing one list
                // would make every day's entry show the last day's rectangles.
                dayRects = new ArrayList<>();
                float top, bottom = 0;
                float tops[] = new float[currentDay.slots.size()];
                float bots[] = new float[currentDay.slots.size()];
                int k = 0;
                for (WeekSchedule.TimeSlot slot : currentDay.slots) {
                    k++;
                    Paint paint;
                    String txt;
                    // State 1 is drawn as ON with onPaint; any other state is OFF.
                    if (slot.state != 1) {
                        paint = offPaint;
                        txt = "OFF";
                    } else {
                        paint = onPaint;
                        txt = "ON";
                    }
                    paint.setAlpha(selectedDay > -1 && selectedDay != i  ? 130 : 255);
                    // Slot minutes map straight to y: with timelineTop 60 and 0.5 px per minute, a
                    // slot from 360 to 720 spans y 240 to 420.
                    top = timelineTop + (slot.start * pixelsPerMinute);
                    bottom = top + (slot.end - slot.start) * pixelsPerMinute;

                    tops[k - 1] = top;
                    bots[k - 1] = bottom;
                    // Only the selected day gets the wider rectangle and an ON/OFF label, and the
                    // label only when the slot is taller than the text size.
                    if (selectedDay == i) {
                        canvas.drawRect(dayColumnStart + gap * (float) day, top, dayColumnEnd + handleGap + gap * (float) day, bottom, paint);
                        dayRects.add(new RectF(dayColumnStart + gap * (float) day, top, dayColumnEnd + handleGap + gap * (float) day, bottom));
                        if (bottom - top > segmentTextPaint.getTextSize()) {
                            canvas.drawText(txt, dayColumnEnd + handleGap + gap * (float) day - segmentTextPaint.measureText(txt) - dpToPx(3), bottom - dpToPx(5), segmentTextPaint);
                        }
                    } else {
                        canvas.drawRect(dayColumnStart + d +  handleGap + gap * (float) day, top, dayColumnEnd + d + handleGap + gap * (float) day, bottom, paint);
                        dayRects.add(new RectF(dayColumnStart + d + handleGap + gap * (float) day, top, dayColumnEnd + d + handleGap + gap * (float) day, bottom));
                    }
                }
                dayRectMap.put(i, dayRects);
                startPositions.put(i, tops);
                endPositions.put(i, bots);
                // No divider after Sunday, the last column.
                if (i == 6) continue;
                canvas.drawLine(d + handleGap + dpToPx(82) + gap * (float) day, 45 * pixelsPerMinute, d + handleGap + dpToPx(82) + gap * (float) day, bottomMargin + 60 * 24 * pixelsPerMinute, gridPaint);
            }
        } else {
            // Without a schedule, placeholder columns with a fixed on/off pattern are drawn and no
            // rectangles are recorded, so touches find nothing to hit.
            for (int i = 0; i <= 6; i++) {
                switch (i) {
                    case 0:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_monday_short).toUpperCase(), dpToPx(43) + gap * i, dpToPx(20), dayTextPaint);
                        break;
                    case 1:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_tuesday_short).toUpperCase(), dpToPx(46) + gap * i, dpToPx(20), dayTextPaint);
                        break;
                    case 2:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_wednesday_short).toUpperCase(), dpToPx(44) + gap * i, dpToPx(20), dayTextPaint);
                        break;
                    case 3:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_thursday_short).toUpperCase(), dpToPx(46) + gap * i, dpToPx(20), dayTextPaint);
                        break;
                    case 4:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_friday_short).toUpperCase(), dpToPx(50) + gap * i, dpToPx(20), dayTextPaint);
                        break;
                    case 5:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_saturday_short).toUpperCase(), dpToPx(45) + gap * i, dpToPx(20), dayTextPaint);
                        break;
                    case 6:
                        canvas.drawText(Application.getStringOrEmpty(R.string.temp_schedule_sunday_short).toUpperCase(), dpToPx(45) + gap * i, dpToPx(20), dayTextPaint);
                        break;
                }
                canvas.drawRect(dayColumnStart + gap * i, pixelsPerMinute * 95, dayColumnEnd + gap * i, pixelsPerMinute * 500, onPaint);
                canvas.drawRect(dayColumnStart + gap * i, pixelsPerMinute * 500, dayColumnEnd + gap * i, pixelsPerMinute * 750, offPaint);
                canvas.drawRect(dayColumnStart + gap * i, pixelsPerMinute * 750, dayColumnEnd + gap * i, pixelsPerMinute * 1150, onPaint);
                canvas.drawRect(dayColumnStart + gap * i, pixelsPerMinute * 1150, dayColumnEnd + gap * i, pixelsPerMinute * 1300, offPaint);
                canvas.drawRect(dayColumnStart + gap * i, pixelsPerMinute * 1300, dayColumnEnd + gap * i, pixelsPerMinute * 1440, onPaint);
                if (i == 6) continue;
                canvas.drawLine(dpToPx(82) + gap * i, 45 * pixelsPerMinute, dpToPx(82) + gap * i, 60 * 24 * pixelsPerMinute, gridPaint);
            }
        }

    }

    @Override
    public boolean onDown(final MotionEvent motionEvent) {


        // Records which handle, if any, the press hits, then claims the press if it lands on a
        // drawn slot or copy button. A slot hit only makes that day current, and selection waits
        // for onSingleTapUp. Copy buttons are checked only when no slot was hit.
        pressedHandle = -1;
        int i = 0;
        for (ScheduleHandle handle : handles) {
            // Strict comparisons, so a touch exactly on a handle's border misses it.
            if (motionEvent.getY() > handle.top && motionEvent.getY() < handle.bottom
                    && motionEvent.getX() > handle.left && motionEvent.getX() < handle.right) {
                pressedHandle = i;
                break;
            }
            i += 1;
        }

        // only the selected day and the days after it are shown, so offset the day index
        int date = 7 - dayRectMap.size();
        for (int dateCount = 0; dateCount < dayRectMap.size(); dateCount++) {//select day
            Iterable<RectF> rects = dayRectMap.get(dateCount + date);
            for (RectF rect : rects) {
                // Zero-width rectangles are ignored.
                if (rect.contains(motionEvent.getX(), motionEvent.getY()) && rect.left != rect.right) {
                    currentDay = swSchedule.getDayPlan(dateCount + date);
                    return true;
                }
            }
        }

        int copyDay = 0;
        for (RectF rect : copyButtons) {
            if (rect.contains(motionEvent.getX(), motionEvent.getY())) {
                toggleCopyDay(copyDay);
                return true;
            }
            ++copyDay;
        }
        return false;


    }

    private void toggleCopyDay(final int day) {
        // The selected day cannot be its own copy target.
        if (day == selectedDay) return;
        boolean isCopyDaySelected = copySelected.get(day);
        copySelected.put(day, !isCopyDaySelected);

    }

    /**
     * Replaces the slots of each flagged day with new TimeSlot objects built field by field from
     * the selected day's slots, so target days get their own slot instances. A day must be
     * selected whenever a flag is set; the loop covers keys 0 to 6 because clearCopySelection
     * filled exactly those.
     */
    public void applyCopy() {
        for (int i = 0, size = copySelected.size(); i < size; ++i) {
            if (copySelected.get(i)) {
                WeekSchedule.DayPlan dPlan = swSchedule.getDayPlan(i);
                dPlan.slots = new ArrayList<>();
                for (WeekSchedule.TimeSlot slot : swSchedule.getDayPlan(selectedDay).slots) {
                    WeekSchedule.TimeSlot tmpSlot = new WeekSchedule.TimeSlot(slot.index, (int) slot.group, slot.length, slot.start, slot.end);
                    tmpSlot.channel = slot.channel;
                    tmpSlot.state = slot.state;
                    tmpSlot.savedEnd = slot.savedEnd;
                    tmpSlot.savedStart = slot.savedStart;
                    dPlan.slots.add(tmpSlot);
                }
            }
        }
        invalidate();
    }

    @Override
    public void onShowPress(final MotionEvent motionEvent) {


    }

    @Override
    public boolean onSingleTapUp(final MotionEvent motionEvent) {
        if (currentDay.slots.size() == 0) return false;
        // only the selected day and the days after it are shown, so offset the day index
        int date = 7 - dayRectMap.size();
        for (int dateCount = 0; dateCount < dayRectMap.size(); dateCount++) {//select day
            Iterable<RectF> rects = dayRectMap.get(dateCount + date);
            int j = 0;
            for (RectF rect : rects) {
                if (rect.contains(motionEvent.getX(), motionEvent.getY())) {
                    selectedSegment = j;
                    if (selectedDay != dateCount + date) {
                        clearCopySelection();
                        ((ActivitySwitchScheduleTime) context).setSaveMode(true);
                    }
                    selectedDay = dateCount + date;
                    currentDay = swSchedule.getDayPlan(dateCount + date);
                    invalidate();
                    return true;
                } else {
                    j += 1;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent1, final float distanceX, final float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent motionEvent) {

        // Finds the slot under the press, keeping the last match, and opens a ScheduleEditDialog
        // with the schedule, the slot, its day and index, whether currentDay has one slot, and the
        // channel. The context must be a FragmentActivity implementing ActionSetter, which becomes
        // the dialog's listener.
        int day = -1, i = -1;

        // only the selected day and the days after it are shown, so offset the day index
        int date = 7 - dayRectMap.size();
        for (int dateCount = 0; dateCount < dayRectMap.size(); dateCount++) {//select day
            Iterable<RectF> rects = dayRectMap.get(dateCount + date);
            int j = 0;
            for (RectF rect : rects) {
                if (rect.contains(motionEvent.getX(), motionEvent.getY())) {
                    day = dateCount + date;
                    i = j;
                }
                j += 1;
            }
        }

        // When nothing was hit the method returns without opening a dialog.
        if (i == -1) {
            date = 7 - dayRectMap.size();
            for (int dateCount = 0; dateCount < dayRectMap.size(); dateCount++) {//select day
                Iterable<RectF> rects = dayRectMap.get(dateCount + date);
                int j = 0;
                for (RectF rect : rects) {
                    if (rect.contains(motionEvent.getX(), motionEvent.getY())) {
                        selectedSegment = j;

                        if (selectedDay != dateCount + date) {
                            clearCopySelection();
                            ((ActivitySwitchScheduleTime) context).setSaveMode(true);
                        }
                        selectedDay = dateCount + date;
                        currentDay = swSchedule.getDayPlan(dateCount + date);
                        invalidate();
                        return;
                    } else {
                        j += 1;
                    }
                }
            }
            return;
        }


        ScheduleEditDialog scheduleEditDialog = ScheduleEditDialog.newInstance(swSchedule,
                swSchedule.getDayPlan(day).slots.get(i), day, i, currentDay.slots.size() == 1, channel);
        scheduleEditDialog.setListener((ActionSetter) getContext());
        scheduleEditDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "scheduleEditDialog");
    }

    @Override
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent1, final float velocityX, final float velocityY) {
        return false;
    }

    /**
     * Stores the channel passed to the edit dialog and redraws.
     */
    public void setChannel(int channel) {
        this.channel = channel;
        invalidate();
    }

    /**
     * A handle's hit box: isTop chooses which slot edge a drag moves and showsStart whether the
     * label shows the start or end minute; the minutes are taken from the slot when the handle is
     * built.
     */
    private class ScheduleHandle extends RectF {
        public boolean isTop;
        public boolean showsStart;
        public int startMinute;
        public int endMinute;

        public ScheduleHandle(float left, float top, float right, float bottom, boolean isTop, boolean showsStart, int startMinute, int endMinute) {
            super(left, top, right, bottom);
            this.isTop = isTop;
            this.showsStart = showsStart;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
        }
    }

    /**
     * Drawing and touch handling use this schedule; until it is set only placeholder columns are
     * drawn.
     */
    public void setSwitchSchedule(WeekSchedule swSchedule) {
        this.swSchedule = swSchedule;
        invalidate();
    }

    /**
     * Removes the slot at segmentId from the given day, then clears the selection and redraws.
     */
    public void selectSegment(int segmentId, int day) {

        currentDay = swSchedule.getDayPlan(day);
        selectedSegment = currentDay.removeSlot(segmentId);

        clearSelection();
        invalidate();
    }

    /**
     * Replaces slot id on the selected day, so a day must be selected; updateSegmentOnDay takes
     * the day explicitly.
     */
    public void updateSegment(WeekSchedule.TimeSlot newSlot, int id) {
        currentDay = swSchedule.getDayPlan(selectedDay);
        currentDay.setSlot(newSlot, id);
        invalidate();
    }

    public void updateSegmentOnDay(WeekSchedule.TimeSlot newSlot, int id, int day) {
        currentDay = swSchedule.getDayPlan(day);
        currentDay.setSlot(newSlot, id);
        invalidate();
    }

    /**
     * Drops the day and slot selection; copy flags are kept.
     */
    public void clearSelection() {
        selectedDay = -1;
        selectedSegment = -1;
        invalidate();
    }

    public WeekSchedule getSwitchSchedule() {
        return swSchedule;
    }
}
