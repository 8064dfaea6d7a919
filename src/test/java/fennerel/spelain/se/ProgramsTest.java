/*
 * Drives the programme lists, programme details, recordings and reminders through the tab host of
 * a logged-in user. openChannel walks back to the channels tab and opens a channel. showDay taps a
 * day tab and waits until the first row belongs to that day. openDetails taps a row and waits for
 * the details title, and details chains these three steps. Recording outcomes are read from the
 * app's message dialogs and checked against the box's schedulings from ContentManager. The
 * reminder tests then send the saved alarm intent as a broadcast: with the app in front, in the
 * background, and after a boot.
 */
package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import fennerel.spelain.se.activity.ChannelsAllActivity;
import fennerel.spelain.se.activity.ProgramDetailsActivity;
import fennerel.spelain.se.activity.ProgramsActivity;
import fennerel.spelain.se.activity.RegActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.activity.WelcomeActivity;
import fennerel.spelain.se.broadcast.BootReceiver;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

/** J9 programmes of a channel, J10 programme details, J11 reminders. */
public class ProgramsTest extends AppTestBase {
	/** Rows of the channels tab, and the stand-in's day plan of Channel Two. */
	private static final int CHANNEL_ONE = 0, CHANNEL_TWO = 1, NEWS = 2, TEST_CARD = 4;
	/**
	 * These are HH:mm strings, so comparing them as text gives the same order as comparing the
	 * times.
	 */
	private static final String[] CHANNEL_TWO_STARTS = { "05:49", "08:00", "12:00", "18:00", "20:00" };
	/**
	 * Row positions in the programme lists. MUSIC_NIGHT is the sixth and last row of today's
	 * Channel Two list, TRAVEL and CINEMA are rows of Channel Two, and DAYTIME and QUIZ are rows
	 * of Channel One.
	 */
	private static final int MUSIC_NIGHT = 5, DOCUMENTARY = 1, TRAVEL = 3, CINEMA = 4, DAYTIME = 1, QUIZ = 4;

	/** Opens the programmes of the channel at the given row of the channels tab. */
	private static ProgramsActivity openChannel(TabsActivity tabs, int row) {
		// Goes back tab by tab, so the helper works from any deeper screen, such as a details tab
		// left by an earlier step.
		while (!currentTabIntent(tabs).getComponent().getClassName().equals(ChannelsAllActivity.class.getName())) {
			tabs.goBack();
		}
		ListView channels = listOf(showCurrentTab(tabs, ChannelsAllActivity.class));
		row(channels, row).performClick();
		return showCurrentTab(tabs, ProgramsActivity.class);
	}

	/** Channel Two's programmes of the channel day now running: six of them. */
	private static ListView todayOnChannelTwo(TabsActivity tabs) {
		ProgramsActivity programs = openChannel(tabs, CHANNEL_TWO);
		// Waits for exactly six rows, the full channel day; a partly filled adapter would give the
		// wrong selection.
		waitFor(() -> listOf(programs) != null && listOf(programs).getAdapter().getCount() == 6);
		return listOf(programs);
	}

	/** Taps a day tab and waits for that day's programmes. */
	private static ListView showDay(ProgramsActivity programs, int day) {
		// The list only appears once loaded, so this waits for it before tapping a day tab.
		waitFor(() -> listOf(programs) != null);
		// Day 0 to 3 selects Day0 to Day3; any other value throws ArrayIndexOutOfBoundsException.
		programs.findViewById(new int[] { R.id.Day0, R.id.Day1, R.id.Day2, R.id.Day3 }[day]).performClick();
		ListView list = listOf(programs);
		// Checking the first row's day skips the previous day's rows, which can still be in the
		// adapter just after the tap.
		waitFor(() -> list.getAdapter().getCount() > 0 && ((Program) list.getAdapter().getItem(0)).get1234Day() == day);
		return list;
	}

	/** Taps a programme and shows its details once the description has come. */
	private static ProgramDetailsActivity openDetails(TabsActivity tabs, ListView list, int position) {
		// The tap goes to the row's DataContainer, not to the row itself.
		row(list, position).findViewById(R.id.DataContainer).performClick();
		ProgramDetailsActivity details = showCurrentTab(tabs, ProgramDetailsActivity.class);
		waitFor(() -> details.findViewById(R.id.ProgramTitleDetailed) != null);
		return details;
	}

	private static ProgramDetailsActivity details(TabsActivity tabs, int channel, int day, int position) {
		return openDetails(tabs, showDay(openChannel(tabs, channel), day), position);
	}

	private static void pick(int item) {
		// Clicks an item of the newest AlertDialog; for example, pick(2) on the reminder list
		// stores a 15-minute reminder, as asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}


	private static String minuteNow() {
		// Local time in the same HH:mm form as CHANNEL_TWO_STARTS, so the two compare as text.
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	private static int schedulingsOnTheBox() {
		// Asks the box's PVR service directly, not the UI.
		return ContentManager.getPvrService().getSchedulings().size();
	}

	@Test
	public void programmesOfAChannelOpenAtTheRunningOne() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		// Opened again should the minute change while the list loads, so that "now" is the app's.
		String now;
		ListView list;
		// If the minute changed while the list loaded, the list is opened again, so "now" matches
		// the minute the app used to pick the running row.
		do {
			now = minuteNow();
			list = todayOnChannelTwo(tabs);
		} while (!now.equals(minuteNow()));
		View header = TabsActivity.INSTANCE.getCurrentView().findViewById(R.id.Header);
		assertEquals(tabs.getString(R.string.Today), text(header.findViewById(R.id.Day0), R.id.DayText));
		assertEquals(tabs.getString(R.string.Tomorrow), text(header.findViewById(R.id.Day1), R.id.DayText));
		assertEquals("05:49", ((Program) list.getAdapter().getItem(0)).getStartTime());

		// As the app takes it, a programme runs from the minute after its start: at 00:00 Cinema
		// still runs, and at 05:49 none does and the list stays at its top.
		int running = now.equals("00:00") ? CINEMA : MUSIC_NIGHT;
		// The loop runs only from 05:49 on; before that, running keeps its default. At 13:10, i =
		// 0 sets 0, 08:00 sets 1 and 12:00 sets 2, while 18:00 is later, so running is 2. At 00:00
		// the loop is skipped and running is CINEMA.
		for (int i = 0; i < CHANNEL_TWO_STARTS.length && now.compareTo("05:49") >= 0; i++) {
			// Row 0 is always taken once the loop runs. The strict comparison means a programme
			// starting this very minute does not count yet, so at 05:49 the result is 0.
			if (i == 0 || CHANNEL_TWO_STARTS[i].compareTo(now) < 0) {
				running = i;
			}
		}
		assertEquals(running, list.getSelectedItemPosition());

		row(list, running).findViewById(R.id.DataContainer).performClick();
		Intent details = currentTabIntent(tabs);
		assertEquals(ProgramDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Extras are passed as strings; "2" is the id of the channel in row CHANNEL_TWO.
		assertEquals("2", details.getStringExtra("channel"));
		assertEquals(String.valueOf(((Program) list.getAdapter().getItem(running)).getId()), details.getStringExtra("program"));
	}

	@Test
	public void rowsMarkRecordedAndRemindedProgrammes() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		// pick(1) sets a reminder on Travel, and Cinema is recorded, both on day 1. The rows then
		// show one mark each, never both.
		ProgramDetailsActivity travel = details(tabs, CHANNEL_TWO, 1, TRAVEL);
		travel.findViewById(R.id.ProgramAlartButton).performClick();
		pick(1);
		ProgramDetailsActivity cinema = details(tabs, CHANNEL_TWO, 1, CINEMA);
		tapAndRead(cinema, R.id.ButtonRecord);

		ListView list = showDay(openChannel(tabs, CHANNEL_TWO), 1);
		assertEquals(View.VISIBLE, row(list, TRAVEL).findViewById(R.id.AlarmMark).getVisibility());
		assertEquals(View.GONE, row(list, TRAVEL).findViewById(R.id.RecordedMark).getVisibility());
		assertEquals(View.VISIBLE, row(list, CINEMA).findViewById(R.id.RecordedMark).getVisibility());
		assertEquals(View.GONE, row(list, CINEMA).findViewById(R.id.AlarmMark).getVisibility());
	}

	@Test
	public void dayWithoutProgrammesSaysNoBroadcasts() {
		ProgramsActivity programs = openChannel(login(BOX_USER, BOX_CODE), TEST_CARD);
		// The Test Card channel has no programmes, so the app shows a dialog titled NO_BROADCASTS.
		waitForMessage();
		assertEquals(programs.getString(R.string.NO_BROADCASTS), text(latestDialog().findViewById(R.id.dialogRoot), R.id.dialogTitle));
	}

	@Test
	public void detailsShowTheDescriptionAndRecordOnce() {
		ProgramDetailsActivity details = details(login(BOX_USER, BOX_CODE), CHANNEL_TWO, 1, TRAVEL);
		View view = details.findViewById(R.id.Center);
		assertEquals("Travel", text(view, R.id.ProgramTitleDetailed));
		assertEquals("18:00-20:00", text(view, R.id.ProgramTimeDetailed));
		assertEquals("A journey along the coast.", text(view, R.id.ProgramDescriptionDetailed));
		assertEquals(details.getString(R.string.THE_SCHEDULING_HAS_BEEN_SUCCESSFULLY_ADDED), tapAndRead(details, R.id.ButtonRecord));
		assertEquals(1, schedulingsOnTheBox());
	}

	@Test
	public void reminderIsStoredSetReplacedAndRemoved() {
		ProgramDetailsActivity details = details(login(BOX_USER, BOX_CODE), CHANNEL_TWO, 1, TRAVEL);
		// The shadow exposes the alarm the app set, so its trigger time can be checked.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) details.getSystemService(Context.ALARM_SERVICE));
		details.findViewById(R.id.ProgramAlartButton).performClick();
		pick(2);
		List<Alarm> stored = ContentManager.getAlarmsHash();
		assertEquals(1, stored.size());
		// Padding is stored in seconds: 15 * 60 = 900, and the alarm fires 900,000 ms before the
		// programme start.
		assertEquals(15 * 60, stored.get(0).getPadding());
		Date start = TimeHelper.formatDateTimeFromServer2Local(stored.get(0).getStartDate());
		assertEquals(start.getTime() - 15 * 60 * 1000, alarms.getNextScheduledAlarm().triggerAtTime);

		details.findViewById(R.id.ProgramAlartButton).performClick();
		// Choosing item 3 replaces the reminder instead of adding one: there is still one stored
		// alarm, now with 1800 s padding and a new trigger time.
		pick(3);
		assertEquals(1, ContentManager.getAlarmsHash().size());
		assertEquals(30 * 60, ContentManager.getAlarmsHash().get(0).getPadding());
		assertEquals(start.getTime() - 30 * 60 * 1000, alarms.getNextScheduledAlarm().triggerAtTime);

		details.findViewById(R.id.ProgramAlartButton).performClick();
		// Item 0 removes the reminder from the store and from the alarm manager.
		pick(0);
		assertTrue(ContentManager.getAlarmsHash().isEmpty());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void detailsOfAChannelNotInTheListAreTitledByTheirIds() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		// Channel 99 is not in the channel list, so the title falls back to "channel - program"
		// made from the two ids.
		tabs.updateViewSpec(new Intent(tabs, ProgramDetailsActivity.class).putExtra("channel", "99").putExtra("program", "7"));
		showCurrentTab(tabs, ProgramDetailsActivity.class);
		assertEquals("99 - 7", tabs.getTitle().toString());
	}

	@Test
	public void repeatWeeklyAddsEveryCopy() {
		ProgramDetailsActivity details = details(login(BOX_USER, BOX_CODE), CHANNEL_TWO, 1, TRAVEL);
		details.findViewById(R.id.ButtonRepeatRecord).performClick();
		// The two picks answer the two lists that the repeat button opens in turn. With 2 and then
		// 1, the box holds three copies, each 604,800,000 ms (one week) after the one before.
		pick(2);
		pick(1);
		waitForMessage();
		assertEquals(details.getString(R.string.THE_SCHEDULING_HAS_BEEN_SUCCESSFULLY_ADDED), dialogMessage());
		List<Scheduling> added = ContentManager.getPvrService().getSchedulings();
		assertEquals(3, added.size());
		long week = 7 * 24 * 3600 * 1000L;
		for (int i = 1; i < 3; i++) {
			assertEquals(week, TimeHelper.formatDateTimeFromServer2Local(added.get(i).getStartDate()).getTime()
					- TimeHelper.formatDateTimeFromServer2Local(added.get(i - 1).getStartDate()).getTime());
		}
	}

	@Test
	public void recordingChecksRefuseShortLongConflictingAndPartlyRefusedCopies() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ProgramDetailsActivity flash = details(tabs, NEWS, 1, 0);
		// News row 0 is refused as too short and row 1 as too long, before anything reaches the
		// box.
		assertEquals(flash.getString(R.string.YOUR_RECORDING_IS_TOO_SHORT), tapAndRead(flash, R.id.ButtonRecord));
		ProgramDetailsActivity update = details(tabs, NEWS, 1, 1);
		assertEquals(update.getString(R.string.YOUR_RECORDING_IS_TOO_LONG), tapAndRead(update, R.id.ButtonRecord));

		tapAndRead(details(tabs, CHANNEL_TWO, 1, TRAVEL), R.id.ButtonRecord);
		ProgramDetailsActivity quiz = details(tabs, CHANNEL_ONE, 1, QUIZ);
		// Quiz on Channel One overlaps the Travel recording planned on Channel Two, so it is
		// refused as a conflict.
		assertEquals(quiz.getString(R.string.YOUR_RECORDING_CONFLICTS_WITH_ANOTHER_RECORDING), tapAndRead(quiz, R.id.ButtonRecord));

		// Documentary the day after: the box, with one stream, refuses that day's copy of Daytime.
		tapAndRead(details(tabs, CHANNEL_TWO, 2, DOCUMENTARY), R.id.ButtonRecord);
		ProgramDetailsActivity daytime = details(tabs, CHANNEL_ONE, 1, DAYTIME);
		// Closes the dialog still open from the step before, so the repeat lists become the latest
		// AlertDialog.
		latestDialog().dismiss();
		daytime.findViewById(R.id.ButtonRepeatRecord).performClick();
		pick(1);
		pick(0);
		waitForMessage();
		// Of the two Daytime copies, the box refuses the one that clashes with Documentary. That
		// leaves 3 schedulings: Travel, Documentary and one Daytime copy.
		assertEquals("1 of 2 recordings were not accepted.", dialogMessage());
		assertEquals(3, schedulingsOnTheBox());
	}

	@Test
	public void runningProgrammeAsksBeforeRecording() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ListView list = todayOnChannelTwo(tabs);
		// The selected row is the running programme. Recording it first shows the channel-switch
		// warning, and OK then adds the scheduling.
		ProgramDetailsActivity details = openDetails(tabs, list, list.getSelectedItemPosition());
		assertEquals(details.getString(R.string.NOTE_THAT_YOUR_DIGITAL_BOX_WILL_SWITCH_TO_THE_SELECTED_CHANNEL_WITHOUT_NOTICE_TO_ANY_TELEVISION_VIEWERS_),
				tapAndRead(details, R.id.ButtonRecord));
		okThenWaitFor(details, R.string.THE_SCHEDULING_HAS_BEEN_SUCCESSFULLY_ADDED);
		assertEquals(1, schedulingsOnTheBox());
	}

	@Test
	public void plannedProgrammeOffersCancel() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		tapAndRead(details(tabs, CHANNEL_TWO, 1, TRAVEL), R.id.ButtonRecord);
		ProgramDetailsActivity details = details(tabs, CHANNEL_TWO, 1, TRAVEL);
		// Once Travel is planned, its record button reads CANCEL_RECORD. Tapping it asks for
		// confirmation, and OK removes the scheduling from the box.
		assertEquals(details.getString(R.string.CANCEL_RECORD), text(details.findViewById(R.id.Center), R.id.ButtonRecord));
		assertEquals(details.getString(R.string.scheduling_delete_confirm), tapAndRead(details, R.id.ButtonRecord));
		okThenWaitFor(details, R.string.SCHEDULING_HAS_BEEN_CANCELLED);
		assertEquals(0, schedulingsOnTheBox());
	}

	@Test
	public void withoutBoxRecordButtonsStayHidden() {
		ProgramDetailsActivity details = details(login(NO_BOX_USER, NO_BOX_CODE), CHANNEL_TWO, 1, TRAVEL);
		// INVISIBLE, not GONE: the buttons keep their place in the layout.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.ButtonRecord).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.ButtonRepeatRecord).getVisibility());
	}

	/** Sets a reminder on Travel tomorrow and returns the alarm that the system would deliver. */
	private static Intent setReminder(TabsActivity tabs) {
		ProgramDetailsActivity details = details(tabs, CHANNEL_TWO, 1, TRAVEL);
		details.findViewById(R.id.ProgramAlartButton).performClick();
		pick(1);
		AlarmManager alarmManager = (AlarmManager) details.getSystemService(Context.ALARM_SERVICE);
		// The intent inside the alarm's PendingIntent, which is the one the system would broadcast
		// when the alarm fires.
		return shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
	}

	@Test
	public void reminderWithTheAppInFrontAsksAndOpensTheDetails() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		Intent alarm = setReminder(tabs);
		// Closes the reminder's confirmation first, so the alarm's own dialog is the one read
		// below.
		latestDialog().dismiss();
		RuntimeEnvironment.getApplication().sendBroadcast(alarm);
		waitForMessage();
		assertEquals(tabs.getString(R.string.YES), text(latestDialog().findViewById(R.id.dialogRoot), R.id.dialogButtonOk));
		assertTrue(dialogMessage().contains("Travel"));
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		assertEquals(ProgramDetailsActivity.class.getName(), currentTabIntent(tabs).getComponent().getClassName());
		// Answering yes opens the details and also removes the fired reminder from the store.
		assertTrue(ContentManager.getAlarmsHash().isEmpty());
	}

	@Test
	public void reminderInTheBackgroundNotifiesAndItsTapOpensTheDetails() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		Intent alarm = setReminder(tabs);
		String program = alarm.getStringExtra("program");
		// With isActive false, the receiver posts a notification instead of a dialog.
		TabsActivity.isActive = false;
		RuntimeEnvironment.getApplication().sendBroadcast(alarm);
		NotificationManager notifications = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

		// Later, with the app no longer running, the user taps the notification.
		freshApp();
		// The notification's intent starts WelcomeActivity in a new app, and the user logs in
		// through RegActivity.
		ActivityController<WelcomeActivity> start = Robolectric.buildActivity(WelcomeActivity.class, tap).setup();
		WelcomeActivity welcome = start.get();
		RegActivity reg = openLoginScreen(welcome);
		enterLogin(reg, BOX_USER, BOX_CODE);
		// The login result is delivered between pause and resume, the way a result reaches an
		// activity coming back to the front. Tabs then opens on the same programme's details.
		start.pause();
		shadowOf(welcome).receiveResult(reg.getIntent(), 0, null);
		start.resume();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		TabsActivity newTabs = startNext(welcome, TabsActivity.class).get();
		Intent shown = currentTabIntent(newTabs);
		assertEquals(ProgramDetailsActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(program, shown.getStringExtra("program"));
	}

	@Test
	public void bootSetsEveryStoredAlarmAgain() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		setReminder(tabs);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) tabs.getSystemService(Context.ALARM_SERVICE));
		// Clearing the scheduled alarms and starting a fresh app leaves only storage; the boot
		// broadcast must set the alarm again from there.
		alarms.getScheduledAlarms().clear();
		freshApp();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNotNull(alarms.getNextScheduledAlarm());
	}
}
