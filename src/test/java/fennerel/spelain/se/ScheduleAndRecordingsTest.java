/*
 * Tests the schedule form (tab1) and the recordings tab (tab2) with its done and planned lists,
 * and their details screens. The form is filled through its own spinner, text field and date and
 * time pickers. Each result is read from the message dialog and checked against the schedulings
 * that the PVR service reports for the box. plannedElsewhere adds schedulings to the box directly,
 * bypassing the app, to set up conflicts and planned entries the app has not loaded. Times are
 * built as local Calendars and turned into server strings with TimeHelper for comparison.
 */
package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import fennerel.spelain.se.activity.RecordingDetailsActivity;
import fennerel.spelain.se.activity.RecordingDoneListActivity;
import fennerel.spelain.se.activity.RecordingPlannedActivity;
import fennerel.spelain.se.activity.ScheduleActivity;
import fennerel.spelain.se.activity.SchedulingDetailsActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.model.ChannelPreviewItem;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

/** J12 schedule tab, J13 recordings tab, J14 planned recordings. */
public class ScheduleAndRecordingsTest extends AppTestBase {

	private static ScheduleActivity scheduleTab(TabsActivity tabs) {
		ScheduleActivity schedule = openTab(tabs, TabsActivity.tab1, ScheduleActivity.class);
		// The form fills its content after the tab opens, so the test waits for the record button.
		waitFor(() -> schedule.findViewById(R.id.ButtonRecord) != null);
		return schedule;
	}

	/**
	 * Today plus offset days at hour:minute, local time. Seconds and milliseconds are zeroed, so
	 * day(1, 23, 30) is tomorrow at 23:30:00.000 and converts to the same server string as the
	 * form's time.
	 */
	private static Calendar day(int offset, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Sets a date and a time with the form's pickers, as a user would. */
	private static void pickDate(ScheduleActivity form, int button, Calendar date) {
		form.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		// Calendar.MONTH is zero-based, the same as the picker expects, so it is passed unchanged.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// The positive button applies the date; idle lets the form update its button texts before
		// they are read.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pickTime(ScheduleActivity form, int button, Calendar time) {
		form.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		// Only hour and minute are set; the day comes from the date picker.
		picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Fills the form: channel row, title, start; the stop follows an hour later. */
	private static void fill(ScheduleActivity form, int channel, String title, Calendar start) {
		((Spinner) form.findViewById(R.id.spinnerKanal)).setSelection(channel);
		((EditText) form.findViewById(R.id.EditTextTitel)).setText(title);
		// Only the start is picked here; the stop fields are left to the form.
		pickDate(form, R.id.ButtonStartDate, start);
		pickTime(form, R.id.ButtonStartTime, start);
	}

	/** Taps a button and returns the message the app then shows, closing it with OK. */
	private static String tapReadAndClose(android.app.Activity activity, int button) {
		String message = tapAndRead(activity, button);
		// Closing with OK clears the way, so the next tap's message is not confused with this one.
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		return message;
	}

	private static List<Scheduling> onTheBox() {
		return ContentManager.getPvrService().getSchedulings();
	}

	/** A recording planned on the box from elsewhere, which the app has not seen. */
	private static void plannedElsewhere(long channel, String title, Calendar start, int minutes) {
		Scheduling s = new Scheduling(0);
		s.setChannelId(channel);
		s.setTitle(title);
		s.setDescription("");
		s.setStartDate(TimeHelper.formatDateTimeFromLocal2Server(start.getTime()));
		// Duration is in seconds: 60 minutes give 3600.
		s.setDuration(minutes * 60);
		List<Scheduling> list = new ArrayList<Scheduling>();
		list.add(s);
		ContentManager.getPvrService().addSchedulings(list);
	}

	private static List<String> shownTimes(ScheduleActivity form) {
		List<String> times = new ArrayList<String>();
		// Order: start date, start time, stop date, stop time, as the buttons show them.
		for (int button : new int[] { R.id.ButtonStartDate, R.id.ButtonStartTime, R.id.ButtonStopDate, R.id.ButtonStopTime }) {
			times.add(text(form.findViewById(R.id.Center), button));
		}
		return times;
	}

	@Test
	public void scheduleFormRecordsOverMidnight() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ScheduleActivity form = scheduleTab(tabs);
		fill(form, 1, "Late Match", day(1, 23, 30));
		// Another start date keeps the stop on the day after it.
		pickDate(form, R.id.ButtonStartDate, day(2, 23, 30));
		// Captured before saving, to compare with the edit form later.
		List<String> entered = shownTimes(form);
		assertEquals(form.getString(R.string.SCHEDULING_HAS_BEEN_ADDED), tapReadAndClose(form, R.id.ButtonRecord));
		// The box keeps it padded by its 60 s before and 120 s after.
		List<Scheduling> box = onTheBox();
		assertEquals(1, box.size());
		// Spinner row 1 is channel id 2.
		assertEquals(2, box.get(0).getChannelId());
		assertEquals("Late Match", box.get(0).getTitle());
		// The box keeps the start 60 s earlier (23:29), and the duration is 3600 + 60 + 120 = 3780
		// s.
		assertEquals(TimeHelper.formatDateTimeFromLocal2Server(day(2, 23, 29).getTime()), box.get(0).getStartDate());
		assertEquals(3780, box.get(0).getDuration());

		// Its Edit form shows the times that were entered.
		RecordingDoneListActivity recordings = openTab(tabs, TabsActivity.tab2, RecordingDoneListActivity.class);
		// From the done list (3 rows), the right button leads to the planned list. Its first row
		// opens details, and Edit opens the form with the times as entered, without the padding.
		shownList(recordings, 3);
		recordings.findViewById(R.id.right).performClick();
		row(shownList(showCurrentTab(tabs, RecordingPlannedActivity.class), 1), 0).performClick();
		showCurrentTab(tabs, SchedulingDetailsActivity.class).findViewById(R.id.edit).performClick();
		ScheduleActivity edit = showCurrentTab(tabs, ScheduleActivity.class);
		waitFor(() -> edit.findViewById(R.id.ButtonStartTime) != null);
		assertEquals(entered, shownTimes(edit));
	}

	@Test
	public void scheduleFormChecks() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ScheduleActivity form = scheduleTab(tabs);
		fill(form, 0, "Title", day(1, 20, 0));
		((EditText) form.findViewById(R.id.EditTextTitel)).setText(form.getString(R.string.Title));
		assertEquals(form.getString(R.string.PLEASE_ENTER_TITLE), tapReadAndClose(form, R.id.ButtonRecord));

		((EditText) form.findViewById(R.id.EditTextTitel)).setText("Film");
		// A stop at 20:02 gives a 2-minute recording, refused as too short. A stop at 21:00 the
		// next day gives 25 hours, refused as too long.
		pickTime(form, R.id.ButtonStopTime, day(1, 20, 2));
		assertEquals(form.getString(R.string.YOUR_RECORDING_IS_TOO_SHORT), tapReadAndClose(form, R.id.ButtonRecord));
		pickTime(form, R.id.ButtonStopTime, day(1, 21, 0));
		pickDate(form, R.id.ButtonStopDate, day(2, 21, 0));
		assertEquals(form.getString(R.string.YOUR_RECORDING_IS_TOO_LONG), tapReadAndClose(form, R.id.ButtonRecord));

		// fill sets the start again, and the stop follows an hour later, so Film is 20:00 to
		// 21:00.
		fill(form, 0, "Film", day(1, 20, 0));
		assertEquals(form.getString(R.string.SCHEDULING_HAS_BEEN_ADDED), tapReadAndClose(form, R.id.ButtonRecord));
		fill(form, 1, "Other film", day(1, 20, 30));
		// Other film starts at 20:30 on another channel and still conflicts with Film.
		assertEquals(form.getString(R.string.YOUR_RECORDING_CONFLICTS_WITH_ANOTHER_RECORDING), tapReadAndClose(form, R.id.ButtonRecord));

		// The app has not loaded this News scheduling, so its own check passes. The box refuses
		// Morning, which shows SCHEDULING_WAS_NOT_ACCEPTED rather than the conflict message.
		plannedElsewhere(3, "News", day(1, 10, 0), 60);
		fill(form, 1, "Morning", day(1, 10, 0));
		assertEquals(form.getString(R.string.SCHEDULING_WAS_NOT_ACCEPTED), tapReadAndClose(form, R.id.ButtonRecord));

		plannedElsewhere(3, "News", day(3, 14, 0), 60);
		fill(form, 1, "Series", day(2, 14, 0));
		form.findViewById(R.id.ButtonRepeatRecord).performClick();
		// Picks 1 and then 0 give two copies, and the box refuses the one that clashes with the
		// News on day three. The box ends up with 4: Film, two News, and one Series copy.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForMessage();
		assertEquals("1 of 2 recordings were not accepted.", dialogMessage());
		assertEquals(4, onTheBox().size());
	}

	@Test
	public void existingSchedulingOpensForUpdateAndIsCancelled() throws Exception {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		plannedElsewhere(1, "Quiz", day(1, 19, 0), 60);
		// The only scheduling on the box, so its id is taken from index 0.
		String id = String.valueOf(onTheBox().get(0).getId());
		// Tab1 is selected first, so the intent below replaces that tab's view.
		tabs.getTabHost().getTabWidget().getChildTabViewAt(TabsActivity.tab1).performClick();
		tabs.updateViewSpec(new Intent(tabs, ScheduleActivity.class).putExtra("scheduling", id));
		ScheduleActivity form = showCurrentTab(tabs, ScheduleActivity.class);
		waitFor(() -> form.findViewById(R.id.ButtonRecord) != null);
		// Opened with an existing scheduling, the form shows Update, hides repeat, and offers
		// cancel.
		assertEquals(form.getString(R.string.Update), text(form.findViewById(R.id.Center), R.id.ButtonRecord));
		assertEquals(View.GONE, form.findViewById(R.id.ButtonRepeatRecord).getVisibility());
		assertEquals(form.getString(R.string.CANCEL_RECORD), text(form.findViewById(R.id.Center), R.id.DeleteButton));

		// Updated twice, it keeps its padded times: the form leaves out the box's padding, which each update adds once.
		for (int i = 0; i < 2; i++) {
			// Each update adds the padding once to times that leave it out. The box still holds
			// 18:59 and 3780 s, not 18:58 and 3960 s.
			assertEquals(form.getString(R.string.SCHEDULING_ADDED), tapReadAndClose(form, R.id.ButtonRecord));
		}
		assertEquals(TimeHelper.formatDateTimeFromLocal2Server(day(1, 18, 59).getTime()), onTheBox().get(0).getStartDate());
		assertEquals(3780, onTheBox().get(0).getDuration());

		// An update that the provider does not take is not reported as made.
		provider.stop();
		// With the provider stopped, the update is refused, and the test waits until the message
		// says so. The provider is then started again for the cancel.
		form.findViewById(R.id.ButtonRecord).performClick();
		waitFor(() -> latestDialog().findViewById(R.id.dialogMessage) != null
				&& dialogMessage().equals(form.getString(R.string.SCHEDULING_WAS_NOT_ACCEPTED)));
		provider.start();
		form.findViewById(R.id.DeleteButton).performClick();
		okThenWaitFor(form, R.string.SCHEDULING_HAS_BEEN_CANCELLED);
		assertEquals(0, onTheBox().size());
	}

	@Test
	public void scheduleTabWithoutBoxIsNotAvailable() {
		ScheduleActivity form = openTab(login(NO_BOX_USER, NO_BOX_CODE), TabsActivity.tab1, ScheduleActivity.class);
		assertEquals(form.getString(R.string.THIS_FEATURE_IS_NOT_AVAILABLE), text(form.findViewById(R.id.Center), R.id.TextViewListEmptyTitle));
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Both recording lists hold ChannelPreviewItem rows.
			titles.add(((ChannelPreviewItem) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	private static <T extends android.app.Activity> ListView shownList(T activity, int count) {
		// The lists are filled after the tab opens, so this waits for the exact row count.
		waitFor(() -> listOf(activity) != null && listOf(activity).getAdapter().getCount() == count);
		return listOf(activity);
	}

	@Test
	public void recordingsTabListsSortsAndRemembersTheOrder() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		RecordingDoneListActivity recordings = openTab(tabs, TabsActivity.tab2, RecordingDoneListActivity.class);
		// Default order: Evening News, Cartoons, Cinema.
		assertEquals(List.of("Evening News", "Cartoons", "Cinema"), titles(shownList(recordings, 3)));
		String[] orders = { "[Cartoons, Cinema, Evening News]", "[Evening News, Cinema, Cartoons]",
				"[Cinema, Cartoons, Evening News]", "[Evening News, Cartoons, Cinema]" };
		// Option 0 gives titles in alphabetical order and option 1 in reverse alphabetical order;
		// options 2 and 3 give the orders listed.
		for (int order = 0; order < 4; order++) {
			shadowOf(recordings).clickMenuItem(R.id.itemSort);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(order);
			assertEquals(orders[order], titles(listOf(recordings)).toString());
		}
		shadowOf(recordings).clickMenuItem(R.id.itemSort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// After choosing option 0 again, the tab is rebuilt, and the new activity still shows that
		// order, so the choice is kept.
		tabs.updateViewSpec(new Intent(tabs, RecordingDoneListActivity.class));
		assertEquals(orders[0], titles(shownList(showCurrentTab(tabs, RecordingDoneListActivity.class), 3)).toString());
	}

	@Test
	public void recordingsAreDeletedInEditModeByLongPressAndFromDetails() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		RecordingDoneListActivity recordings = openTab(tabs, TabsActivity.tab2, RecordingDoneListActivity.class);
		ListView list = shownList(recordings, 3);
		shadowOf(recordings).clickMenuItem(R.id.itemEdit);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.CheckBoxMarkLayout).getVisibility());
		// Edit mode shows the tick layouts. Ticking row 0 (Evening News) and deleting leaves
		// Cartoons and Cinema.
		row(list, 0).findViewById(R.id.CheckBoxMarkLayout).performClick();
		assertEquals(recordings.getString(R.string.DELETE_SUCCEEDED), tapReadAndClose(recordings, R.id.ButtonDelete));
		assertEquals(List.of("Cartoons", "Cinema"), titles(shownList(showCurrentTab(tabs, RecordingDoneListActivity.class), 2)));

		recordings = showCurrentTab(tabs, RecordingDoneListActivity.class);
		list = shownList(recordings, 2);
		// A long press asks for confirmation first; OK deletes Cartoons, leaving Cinema.
		row(list, 0).performLongClick();
		assertEquals(recordings.getString(R.string.recording_delete_confirm), dialogMessage());
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		waitForMessage();
		assertEquals(recordings.getString(R.string.DELETE_SUCCEEDED), dialogMessage());

		recordings = showCurrentTab(tabs, RecordingDoneListActivity.class);
		row(shownList(recordings, 1), 0).performClick();
		RecordingDetailsActivity details = showCurrentTab(tabs, RecordingDetailsActivity.class);
		assertEquals("Cinema", text(details.findViewById(R.id.Center), R.id.ProgramTitleDetailed));
		// Recording details have no edit button, unlike scheduling details.
		assertNull(details.findViewById(R.id.edit));
		details.findViewById(R.id.DeleteButton).performClick();
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		waitForMessage();
		assertEquals(details.getString(R.string.DELETE_SUCCEEDED), dialogMessage());
		assertEquals(0, ContentManager.getPvrService().getRecordings().size());
	}

	@Test
	public void plannedListSortsCancelsAndSwitchesBack() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		plannedElsewhere(1, "Quiz", day(2, 19, 0), 60);
		plannedElsewhere(2, "Cinema", day(1, 20, 0), 60);
		plannedElsewhere(4, "Cartoons", day(3, 7, 0), 60);
		RecordingDoneListActivity recordings = openTab(tabs, TabsActivity.tab2, RecordingDoneListActivity.class);
		shownList(recordings, 3);
		recordings.findViewById(R.id.right).performClick();
		RecordingPlannedActivity planned = showCurrentTab(tabs, RecordingPlannedActivity.class);
		// The planned list starts in start-time order: Cinema on day one, Quiz on day two,
		// Cartoons on day three.
		assertEquals(List.of("Cinema", "Quiz", "Cartoons"), titles(shownList(planned, 3)));
		shadowOf(planned).clickMenuItem(R.id.itemSort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(List.of("Cartoons", "Cinema", "Quiz"), titles(listOf(planned)));

		shadowOf(planned).clickMenuItem(R.id.itemEdit);
		// After the sort, row 0 is Cartoons. Cancelling it leaves 2 schedulings on the box.
		row(listOf(planned), 0).findViewById(R.id.CheckBoxMarkLayout).performClick();
		assertEquals(planned.getString(R.string.SCHEDULING_HAS_BEEN_CANCELLED), tapReadAndClose(planned, R.id.ButtonDelete));
		assertEquals(2, onTheBox().size());

		planned = showCurrentTab(tabs, RecordingPlannedActivity.class);
		row(shownList(planned, 2), 0).performClick();
		SchedulingDetailsActivity details = showCurrentTab(tabs, SchedulingDetailsActivity.class);
		assertEquals("Cinema", text(details.findViewById(R.id.Center), R.id.ProgramTitleDetailed));
		details.findViewById(R.id.edit).performClick();
		ScheduleActivity form = showCurrentTab(tabs, ScheduleActivity.class);
		waitFor(() -> form.findViewById(R.id.EditTextTitel) != null);
		((EditText) form.findViewById(R.id.EditTextTitel)).setText("Cinema night");
		// Renaming through the edit form updates the scheduling on the box.
		assertEquals(form.getString(R.string.SCHEDULING_ADDED), tapReadAndClose(form, R.id.ButtonRecord));
		assertTrue(onTheBox().stream().anyMatch(scheduling -> scheduling.getTitle().equals("Cinema night")));

		// Back to the scheduling details; cancelling there leaves only Quiz on the box.
		tabs.goBack();
		details = showCurrentTab(tabs, SchedulingDetailsActivity.class);
		details.findViewById(R.id.DeleteButton).performClick();
		okThenWaitFor(details, R.string.SCHEDULING_HAS_BEEN_CANCELLED);
		assertEquals(1, onTheBox().size());

		tabs.goBack();
		planned = showCurrentTab(tabs, RecordingPlannedActivity.class);
		shownList(planned, 1);
		// The left button returns from the planned list to the done list.
		planned.findViewById(R.id.left).performClick();
		showCurrentTab(tabs, RecordingDoneListActivity.class);
	}

	@Test
	public void recordingsTabSaysWhenTheBoxDoesNotAnswer() {
		// With this account, the recordings tab shows the no-contact message, both as a dialog and
		// as the empty-list title.
		TabsActivity tabs = login("0705550000", "2222222222");
		RecordingDoneListActivity recordings = openTab(tabs, TabsActivity.tab2, RecordingDoneListActivity.class);
		waitForMessage();
		assertEquals(recordings.getString(R.string.WE_CURRENTLY_HAVE_NO_CONTACT_WITH_THE_BOX_), dialogMessage());
		waitFor(() -> listOf(recordings) != null);
		assertEquals(recordings.getString(R.string.WE_CURRENTLY_HAVE_NO_CONTACT_WITH_THE_BOX_),
				text(recordings.findViewById(R.id.Center), R.id.TextViewListEmptyTitle));
	}
}
