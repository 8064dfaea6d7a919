/*
 * Tests the favourite-channel flow through the tab host. Each test logs in, opens the all-channels
 * tab, enters edit mode from the menu, ticks rows and saves, after which the current tab is the
 * favourites list. The helpers run in the order the screens need: saveFavorites clicks edit, then
 * the ticks, then save, and drag sends a press, a move and a release to the sort list. The sorting
 * tests choose edit and then sort before dragging, because drag reads the sort handle of each row.
 */
package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import fennerel.spelain.se.activity.ChannelsAllActivity;
import fennerel.spelain.se.activity.ChannelsBaseActivity;
import fennerel.spelain.se.activity.ChannelsFavoritesActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.model.Channel;

/** J8: favourite channels, ticked, sorted by drag and drop, and saved. */
public class FavoritesTest extends AppTestBase {

	/**
	 * Names come from the adapter, not from the drawn rows, so the result lists every channel in
	 * adapter order.
	 */
	private static List<String> names(Activity activity) {
		ListView list = listOf(activity);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Channel) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Clicks the layout around the row's checkbox. The selection tests read the checkbox state
	 * afterwards.
	 */
	private static void tick(ChannelsBaseActivity channels, int position) {
		ListView list = listOf(channels);
		row(list, position).findViewById(R.id.CheckBoxMarkLayout).performClick();
	}

	/** Ticks the channels at the given positions of the edit list and saves. */
	private static ChannelsFavoritesActivity saveFavorites(TabsActivity tabs, ChannelsBaseActivity channels, int... positions) {
		// Edit mode must come first or the tick layouts are not active. The saved order follows
		// the list, not the tick order: ticking positions 2 then 0 saves Channel One and then News
		// 24.
		shadowOf(channels).clickMenuItem(R.id.edit_favorites);
		for (int position : positions) {
			tick(channels, position);
		}
		shadowOf(channels).clickMenuItem(R.id.save);
		return showCurrentTab(tabs, ChannelsFavoritesActivity.class);
	}

	/** Drags a row of the sort list by its handle onto another row, at the given x. */
	private static void drag(ListView list, int position, int toX, int toRow) {
		// Runs pending work first so the list has laid out its children; without it, getChildAt
		// may return nothing and the row tops are not yet set.
		idle();
		// The drop point is 2 px below the top of the target row, which keeps it inside that row.
		int toY = list.getChildAt(toRow).getTop() + 2;
		View row = list.getChildAt(position);
		View handle = row.findViewById(R.id.SortIcon);
		// The press goes half a handle's width in from the list's right edge, less one pixel; for
		// example, a width of 480 and a handle of 40 give x = 459.
		int x = list.getWidth() - handle.getWidth() / 2 - 1;
		int y = row.getTop() + row.getHeight() / 2;
		// All three events share the down time t. The move and the release are stamped 50 and 100
		// ms later, so the list reads them as one gesture.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void savedFavoritesReplaceAllChannelsInTabZero() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ChannelsAllActivity channels = showCurrentTab(tabs, ChannelsAllActivity.class);
		// Positions 2 and 0 of the all-channels list are News 24 and Channel One.
		ChannelsFavoritesActivity favorites = saveFavorites(tabs, channels, 2, 0);
		assertEquals(List.of("Channel One", "News 24"), names(favorites));

		// Unticking them all shows all channels again.
		shadowOf(favorites).clickMenuItem(R.id.edit_favorites);
		// With no favourites saved, tab zero falls back to the all-channels activity, which lists
		// all 6 channels of this account.
		shadowOf(favorites).clickMenuItem(R.id.unselect_all);
		shadowOf(favorites).clickMenuItem(R.id.save);
		assertEquals(6, names(showCurrentTab(tabs, ChannelsAllActivity.class)).size());
	}

	@Test
	public void selectAllAndUnselectAllTickEveryRow() {
		ChannelsAllActivity channels = showCurrentTab(login(BOX_USER, BOX_CODE), ChannelsAllActivity.class);
		shadowOf(channels).clickMenuItem(R.id.edit_favorites);
		ListView list = listOf(channels);
		// Select all only works in edit mode, which is entered above. Going through row() builds a
		// view for every adapter position, including rows off screen.
		shadowOf(channels).clickMenuItem(R.id.select_all);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertTrue(((CheckBox) row(list, i).findViewById(R.id.CheckBoxMark)).isChecked());
		}
		shadowOf(channels).clickMenuItem(R.id.unselect_all);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertFalse(((CheckBox) row(list, i).findViewById(R.id.CheckBoxMark)).isChecked());
		}
	}

	@Test
	public void sortedOrderIsKeptAfterRebuildAndNewLogin() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ChannelsFavoritesActivity favorites = saveFavorites(tabs, showCurrentTab(tabs, ChannelsAllActivity.class), 0, 1, 2);
		shadowOf(favorites).clickMenuItem(R.id.edit_favorites);
		shadowOf(favorites).clickMenuItem(R.id.sort);
		ListView list = listOf(favorites);
		// Dropping row 1 onto row 0 at mid-width moves Channel Two above Channel One; the list
		// changes before save is pressed.
		drag(list, 1, list.getWidth() / 2, 0);
		assertEquals(List.of("Channel Two", "Channel One", "News 24"), names(favorites));
		shadowOf(favorites).clickMenuItem(R.id.save);
		assertEquals(List.of("Channel Two", "Channel One", "News 24"),
				names(showCurrentTab(tabs, ChannelsFavoritesActivity.class)));

		// freshApp drops in-memory state, so the order seen after the new login must come from
		// storage.
		freshApp();
		assertEquals(List.of("Channel Two", "Channel One", "News 24"),
				names(showCurrentTab(login(BOX_USER, BOX_CODE), ChannelsFavoritesActivity.class)));
	}

	@Test
	public void rowDraggedOffTheSideIsRemoved() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ChannelsFavoritesActivity favorites = saveFavorites(tabs, showCurrentTab(tabs, ChannelsAllActivity.class), 0, 1);
		shadowOf(favorites).clickMenuItem(R.id.edit_favorites);
		shadowOf(favorites).clickMenuItem(R.id.sort);
		ListView list = listOf(favorites);
		// Releasing at x = -40, left of the list, removes the dragged row instead of moving it. Of
		// Channel One and Channel Two, only Channel Two is left.
		drag(list, 0, -40, 0);
		shadowOf(favorites).clickMenuItem(R.id.save);
		assertEquals(List.of("Channel Two"), names(showCurrentTab(tabs, ChannelsFavoritesActivity.class)));
	}
}
