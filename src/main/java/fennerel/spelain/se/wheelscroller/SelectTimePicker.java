/*
 * Picker for a program day, hour and quarter-hour minute, built from three non-cyclic wheel
 * scrollers in a row with a FrameOverlay on top marking the selected band. Each scroller's
 * listener writes its choice straight into a shared Calendar, and getDate reads that Calendar
 * back. setDate creates the Calendar and positions the scrollers, so it has to run before getDate
 * or any listener, as calendar is null until then. The scrollers must exist before the row layout
 * that holds them, and that layout before the overlay, which sizes itself from it.
 */
package fennerel.spelain.se.wheelscroller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import fennerel.spelain.se.soap.TimeHelper;

public class SelectTimePicker extends FrameLayout {

    // Sizes, colors and paints constants
    private static final int HOURS_IN_DAY = 24;
    private static final int MINUTES_IN_HOUR = 60;
    private static final int TEXT_SIZE = 20;

    private int textColor = Color.BLACK;

    // Layout and special drawing objects
    private LinearLayout scrollersLayout;
    private FrameOverlay overlay;
    private float scale;

    // Scrollers objects
    private WheelScroller dateScroller;
    private WheelScroller hourScroller;
    private WheelScroller minuteScroller;

    // Util
    private Calendar calendar;
    /**
     * One Paint instance handed to all three scrollers, so a change to it shows in each of them.
     */
    private Paint textPaint;

    public SelectTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density is read first because initTextPaint and onLayout scale by it, and the paint must
        // exist before the scrollers, which each receive it.
        this.scale = getContext().getResources().getDisplayMetrics().density;

        // Set text paint
        initTextPaint();
        // Create time scrollers and invisible line layout
        createDateScroller(context);
        createHourScroller(context);
        createMinuteScroller(context);
        createScrollersLayout(context);
        // Create overlay that will draw shadows and lines over scrollers
        createOverlay(context);
    }

    private void createDateScroller(Context context) {
        List<WheelScroller.ScrollerItem> dates = new ArrayList<WheelScroller.ScrollerItem>();
        String[] items = TimeHelper.getProgramsDays();
        Calendar c = Calendar.getInstance();
        // One item per entry of getProgramsDays, holding {day, month, year} from that day's start
        // time converted from server to local time; the month is Calendar's zero-based value.
        for (int i = 0; i < items.length; i++) {
            String dayStart = TimeHelper.getChanelsDayStartTime(i);
            c.setTime(TimeHelper.formatDateTimeFromServer2Local(dayStart));
            dates.add(new WheelScroller.ScrollerItem(items[i], new int[]{c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.MONTH), c.get(Calendar.YEAR)}));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Create WheelScroller and add it to layout
        dateScroller = new WheelScroller(context, null);
        dateScroller.setItems(dates);
        dateScroller.setCyclic(false);
        dateScroller.setTextPaint(textPaint);
        dateScroller.setTextAlign(Paint.Align.RIGHT);
        dateScroller.setListener(new WheelScroller.Listener() {
            @Override
            public void onCurrentChanged(Object value, int position, int bias) {
                // Set day of month to calendar
                int[] array = (int[]) value;
                // The array order matches how createDateScroller filled it, so array[1] is already
                // a zero-based Calendar month.
                int day = array[0];
                int month = array[1];
                int year = array[2];
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
            }

            @Override
            public void onBounds() {
            }
        });
    }

    private void createOverlay(Context context) {
        overlay = new FrameOverlay(context, scrollersLayout);
        // Fills the frame and is added after the scroller row, so it covers the scrollers and
        // draws over them.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        addView(overlay, params);
    }

    private void createScrollersLayout(Context context) {
        scrollersLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        // The 2-pixel right margin is not scaled by density and is shared by the date and hour
        // scrollers; the minute scroller gets its own params without it.
        params.setMargins(0, 0, 2, 0);
        scrollersLayout.addView(dateScroller, params);
        scrollersLayout.addView(hourScroller, params);
        scrollersLayout.addView(minuteScroller, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        addView(scrollersLayout);
    }

    private void createMinuteScroller(Context context) {
        List<WheelScroller.ScrollerItem> minutes = new ArrayList<WheelScroller.ScrollerItem>(MINUTES_IN_HOUR);
        // Steps by 15, giving four items 00, 15, 30 and 45; values under 10 get a leading zero,
        // and the capacity of 60 is only an initial size.
        for (int i = 0; i < MINUTES_IN_HOUR; i+=15) {
            minutes.add(new WheelScroller.ScrollerItem(i > 9 ? String.valueOf(i) : "0" + String.valueOf(i), i));
        }

        // Create WheelScroller and add it to layout
        minuteScroller = new WheelScroller(context, null);
        minuteScroller.setItems(minutes);
        minuteScroller.setCyclic(false);
        minuteScroller.setTextPaint(textPaint);
        minuteScroller.setListener(new WheelScroller.Listener() {
            @Override
            // Set minute to calendar
            public void onCurrentChanged(Object value, int position, int bias) {
                calendar.set(Calendar.MINUTE, (Integer) value);
            }

            @Override
            public void onBounds() {
            }
        });
    }

    private void createHourScroller(Context context) {
        List<WheelScroller.ScrollerItem> hours = new ArrayList<WheelScroller.ScrollerItem>(HOURS_IN_DAY);
        // Runs 5 to 28 and wraps with % 24, so the 24 items read 5 through 23 and then 0 through
        // 4, each value being the hour of day.
        for (int i = 5; i < 29; i++) {
            hours.add(new WheelScroller.ScrollerItem(String.valueOf(i % 24), i % 24));
        }

        // Create WheelScroller and add it to layout
        hourScroller = new WheelScroller(context, null);
        hourScroller.setItems(hours);
        hourScroller.setCyclic(false);
        hourScroller.setTextPaint(textPaint);
        hourScroller.setTextAlign(Paint.Align.RIGHT);

        hourScroller.setListener(new WheelScroller.Listener() {

            @Override
            public void onCurrentChanged(Object value, int position, int bias) {
                // Save hour to calendar
                calendar.set(Calendar.HOUR_OF_DAY, (Integer) value);
            }

            @Override
            public void onBounds() {
            }
        });
    }

    public void setDate(Date date) {
        // Use the default time zone
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        // Passes the date scroller the same {day, month, year} shape its items carry, with the
        // month zero-based as Calendar returns it.
        dateScroller.setCurrent(new int[] {calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR)});
        hourScroller.setCurrent(calendar.get(Calendar.HOUR_OF_DAY));
        minuteScroller.setCurrent(calendar.get(Calendar.MINUTE));
        invalidate();
    }

    public Date getDate() {
        return calendar.getTime();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs after the children are laid out. The overlay gets the hour scroller's item height
        // and a centre line at half this view's height in density units; e.g. height 300 at
        // density 2 gives 150 / 2 = 75.
        super.onLayout(changed, l, t, r, b);
        // Move overlay on proper position relative time scrollers
        overlay.setItemHeight(hourScroller.getItemHeight());
        overlay.setTextCenterY((int) ((getHeight() / 2) / scale));
    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(textColor);
        // Text size 20 is scaled by density, e.g. 40 pixels at density 2.
        textPaint.setTextSize(TEXT_SIZE * scale);
        textPaint.setAntiAlias(true);
    }
}
