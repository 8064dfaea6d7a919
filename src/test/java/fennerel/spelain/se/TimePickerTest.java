package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.soap.TimeHelper;
import fennerel.spelain.se.wheelscroller.SelectTimePicker;
import fennerel.spelain.se.wheelscroller.WheelScroller;

/** J20: the wheel time picker, turned by drags and taps. */
public class TimePickerTest extends AppTestBase {

	private static void touch(View wheel, long time, int action, float y) {
		// Every event lands at x = 10, so only y decides which row is touched.
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, y, 0));
	}

	/** Lets the wheel's animation come to rest. */
	private static void settle() {
		// Real time, 700 ms from now, not the scheduler's clock.
		long settled = System.currentTimeMillis() + 700;
		waitFor(() -> System.currentTimeMillis() > settled);
	}

	/** A wheel's item height, given in dp, in the screen's pixels that a finger moves by. */
	private static float itemPixels(WheelScroller wheel) {
		// On xhdpi the density is 2, so an item of h dp is 2h pixels of finger travel.
		return wheel.getItemHeight() * wheel.getResources().getDisplayMetrics().density;
	}

	/** Drags the wheel up by one item from its centre, holds still, lets go. */
	private static void dragUp(WheelScroller wheel) {
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, MotionEvent.ACTION_DOWN, y);
		// Five steps of a fifth of an item each, 20 ms apart, end one item up at 100 ms.
		for (int i = 1; i <= 5; i++) {
			touch(wheel, t + 20 * i, MotionEvent.ACTION_MOVE, y - itemPixels(wheel) * i / 5f);
		}
		y -= itemPixels(wheel);
		// Holding still from 100 ms to 300 ms before lifting is what keeps the drag at exactly one
		// item.
		touch(wheel, t + 300, MotionEvent.ACTION_MOVE, y);
		touch(wheel, t + 310, MotionEvent.ACTION_UP, y);
		settle();
	}

	/** Taps the wheel the given number of item heights below its centre (above when negative). */
	private static void tap(WheelScroller wheel, float items) {
		float y = wheel.getHeight() / 2f + items * itemPixels(wheel);
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, MotionEvent.ACTION_DOWN, y);
		// No move between down and up, so the wheel takes this as a tap.
		touch(wheel, t + 50, MotionEvent.ACTION_UP, y);
		settle();
	}

	/** The given channel day's date at the given time. */
	private static Date at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Seconds and milliseconds stay as the day start has them, so every at() result agrees on
		// them.
		c.setTime(TimeHelper.formatDateTimeFromServer2Local(TimeHelper.getChanelsDayStartTime(day)));
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	/** On a screen of density 2, where a finger's pixels are twice the wheel's dp. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void turningTheWheelsChangesTheDate() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		SelectTimePicker picker = new SelectTimePicker(activity, null);
		// An exact 600 x 440 layout gives the wheels real heights, which tap and dragUp aim by.
		picker.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY));
		picker.layout(0, 0, 600, 440);
		ViewGroup wheels = (ViewGroup) picker.getChildAt(0);
		WheelScroller dates = (WheelScroller) wheels.getChildAt(0);
		WheelScroller hours = (WheelScroller) wheels.getChildAt(1);
		WheelScroller minutes = (WheelScroller) wheels.getChildAt(2);

		picker.setDate(at(1, 20, 15));
		dragUp(dates);
		dragUp(hours);
		assertEquals(at(2, 21, 15), picker.getDate());

		// A tap anywhere within a row selects that row: the adjacent one, or two away.
		tap(hours, -0.7f);
		// Tapping 0.7 items above the centre selects the row above: 21 becomes 20.
		assertEquals(at(2, 20, 15), picker.getDate());
		tap(hours, 2.4f);
		// 2.4 items below selects two rows down: 20 becomes 22.
		assertEquals(at(2, 22, 15), picker.getDate());
		assertEquals("22", hours.getText());
		tap(minutes, 1.3f);
		// The minutes wheel steps by 15: one row down from 15 is 30, two rows up from 30 is 0.
		assertEquals(at(2, 22, 30), picker.getDate());
		tap(minutes, -1.6f);
		assertEquals(at(2, 22, 0), picker.getDate());

		// Past a wheel's last item it stays at that item.
		dragUp(dates);
		// The second drag finds day 3 as the last date, so the date stays there.
		dragUp(dates);
		tap(minutes, 5);
		// Five rows below minute 0 is past 45, the last item, so 45 is kept.
		assertEquals(at(3, 22, 45), picker.getDate());
		assertEquals("45", minutes.getText());
	}
}
