package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.soap.TimeHelper;
import fennerel.spelain.se.wheelscroller.SelectTimePicker;
import fennerel.spelain.se.wheelscroller.WheelScroller;

/** J20: the wheel time picker, turned by drags and taps. */
public class TimePickerTest extends AppTestBase {

	private static void touch(View wheel, long time, int action, float y) {
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, y, 0));
	}

	/** Lets the wheel's animation come to rest. */
	private static void settle() {
		long settled = System.currentTimeMillis() + 700;
		waitFor(() -> System.currentTimeMillis() > settled);
	}

	/** Drags the wheel up by one item from its centre, holds still, lets go. */
	private static void dragUp(WheelScroller wheel) {
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, MotionEvent.ACTION_DOWN, y);
		for (int i = 1; i <= 5; i++) {
			touch(wheel, t + 20 * i, MotionEvent.ACTION_MOVE, y - wheel.getItemHeight() * i / 5f);
		}
		y -= wheel.getItemHeight();
		touch(wheel, t + 300, MotionEvent.ACTION_MOVE, y);
		touch(wheel, t + 310, MotionEvent.ACTION_UP, y);
		settle();
	}

	/** Taps the wheel the given number of item heights below its centre (above when negative). */
	private static void tap(WheelScroller wheel, float items) {
		float y = wheel.getHeight() / 2f + items * wheel.getItemHeight();
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, MotionEvent.ACTION_DOWN, y);
		touch(wheel, t + 50, MotionEvent.ACTION_UP, y);
		settle();
	}

	private static Calendar channelDay(int day) {
		Calendar c = Calendar.getInstance();
		c.setTime(TimeHelper.formatDateTimeFromServer2Local(TimeHelper.getChanelsDayStartTime(day)));
		return c;
	}

	@Test
	public void turningTheWheelsChangesTheDate() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		SelectTimePicker picker = new SelectTimePicker(activity, null);
		picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
		picker.layout(0, 0, 300, 220);
		ViewGroup wheels = (ViewGroup) picker.getChildAt(0);
		WheelScroller dates = (WheelScroller) wheels.getChildAt(0);
		WheelScroller hours = (WheelScroller) wheels.getChildAt(1);
		WheelScroller minutes = (WheelScroller) wheels.getChildAt(2);

		Calendar date = channelDay(1);
		date.set(Calendar.HOUR_OF_DAY, 20);
		date.set(Calendar.MINUTE, 15);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		picker.setDate(date.getTime());

		dragUp(dates);
		dragUp(hours);
		tap(minutes, -1.6f);
		Calendar day = channelDay(2);
		date.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 21, 0);
		assertEquals(date.getTime(), picker.getDate());

		// Past a wheel's last item it stays at that item.
		dragUp(dates);
		dragUp(dates);
		tap(minutes, 5);
		day = channelDay(3);
		date.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 21, 45);
		assertEquals(date.getTime(), picker.getDate());
		assertEquals("45", minutes.getText());
	}
}
