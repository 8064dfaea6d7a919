/*
 * Drives the start and login screens under Robolectric and checks what reaches the shared
 * ContentManager singleton and the tabs screen. Each test builds WelcomeActivity or RegActivity,
 * waits until it has launched something, then follows that launch with startNext, one activity at
 * a time. Tests that need a fresh start replace ContentManager.INSTANCE, so only what the app
 * stored is left. The channel-row test works out its expected programme lines from the device
 * clock, so what it expects depends on the minute it runs.
 */
package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fennerel.spelain.se.activity.ChannelsAllActivity;
import fennerel.spelain.se.activity.ProgramsActivity;
import fennerel.spelain.se.activity.RegActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.activity.WelcomeActivity;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.soap.ContentManager;

/** J1-J5 and J7: start, login and its checks, auto login, the channels tab. */
public class StartAndLoginTest extends AppTestBase {

	@Test
	public void firstStartShowsSplashThenLoginScreen() {
		// setup() takes the activity through create, start and resume, so the splash is visible
		// before any launch happens.
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertTrue(welcome.get().findViewById(R.id.splash_image).isShown());
		// Polls until the welcome screen has launched something; peek leaves the intent in place
		// for startNext to take.
		waitFor(() -> shadowOf(welcome.get()).peekNextStartedActivity() != null);
		startNext(welcome.get(), RegActivity.class);
	}

	@Test
	public void loginRefusesAnythingButTenDigits() {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		// A nine-digit user number is refused before any login is tried, with a message naming the
		// ten-digit rule, and the screen stays open.
		enterLogin(reg, "070123456", BOX_CODE);
		assertEquals(reg.getString(R.string.PLEASE_CHECK_THAT_YOU_ONLY_USE_10_DIGITS_), dialogMessage());
		assertFalse(reg.isFinishing());
		latestDialog().dismiss();
		// A code with letters must be refused too; only that a dialog shows is checked here, not
		// its text.
		enterLogin(reg, BOX_USER, "12345abcde");
		assertTrue(latestDialog().isShowing());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginSavesUserAndOpensFourTabsWithTheChannels() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		assertEquals(BOX_USER, ContentManager.INSTANCE.getCurrentUser().getName());
		assertTrue(ContentManager.INSTANCE.getCurrentUser().isPvrBox());
		assertEquals(4, tabs.getTabHost().getTabWidget().getTabCount());
		ChannelsAllActivity channels = showCurrentTab(tabs, ChannelsAllActivity.class);
		ListView list = listOf(channels);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Channel One", ((Channel) list.getAdapter().getItem(0)).getName());
	}

	@Test
	public void loginWithoutBoxShowsLimitedFeaturesNotice() {
		login(NO_BOX_USER, NO_BOX_CODE);
		assertFalse(ContentManager.INSTANCE.getCurrentUser().isPvrBox());
		assertEquals(RuntimeEnvironment.getApplication().getString(
				R.string.YOU_DO_NOT_HAVE_A_RECORDABLE_DIGITAL_BOX_AND_WILL_ONLY_HAVE_ACCESS_TO_SOME_FEATURES_OF_THE_APPLICATION),
				dialogMessage());
	}

	@Test
	public void wrongCodeShowsLoginFailedAndOkReturnsToLoginScreen() {
		// A wrong code of the right length passes the format check and fails at login, giving a
		// dialog titled LOGIN_FAILED whose OK makes the welcome screen launch RegActivity.
		WelcomeActivity welcome = loginFrom(BOX_USER, "1234567899").get();
		waitForMessage();
		assertEquals(welcome.getString(R.string.LOGIN_FAILED), text(latestDialog().findViewById(R.id.dialogRoot), R.id.dialogTitle));
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		startNext(welcome, RegActivity.class);
	}

	@Test
	public void savedUserWithAutoLoginStartsStraightIntoTabs() {
		// The first run goes through the login screen with the save box ticked, which is what lets
		// the second run skip it.
		ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitFor(() -> shadowOf(first.get()).peekNextStartedActivity() != null);
		RegActivity reg = startNext(first.get(), RegActivity.class).get();
		((CheckBox) reg.findViewById(R.id.CheckBoxSavePassword)).setChecked(true);
		enterLogin(reg, BOX_USER, BOX_CODE);

		// The app is started again later: only what it saved is left.
		ContentManager.INSTANCE = new ContentManager();
		// With a new ContentManager, the welcome screen must find the saved user by itself and
		// launch TabsActivity instead of RegActivity.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		startNext(welcome, TabsActivity.class);
		assertEquals(BOX_USER, ContentManager.INSTANCE.getCurrentUser().getName());
	}

	@Test
	public void channelRowsShowProgrammesFromNowWithIconAndOpenTheChannel() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ChannelsAllActivity channels = showCurrentTab(tabs, ChannelsAllActivity.class);
		ListView list = listOf(channels);
		// The programmes arrive after the list is shown, so the row is read only once the first
		// channel has them.
		waitFor(() -> ((Channel) list.getAdapter().getItem(0)).getMemoryProgramms() != null);
		View row = row(list, 0);

		// Channel One's day plan, as the provider stand-in lays it on every day.
		String[][] plan = { { "00:00", "Night Films" }, { "06:00", "Morning Show" }, { "09:00", "Daytime" },
				{ "13:00", "Afternoon Movie" }, { "18:00", "Evening News" }, { "19:00", "Quiz Night" },
				{ "21:00", "Late Drama" } };
		// Zero-padded HH:mm strings sort in the same order as the times they show, so compareTo
		// below compares times.
		String now = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
		// As the app takes it, a programme runs from the minute after its start: in its start
		// minute the one before still runs (at 00:00, the evening's Late Drama).
		int running = plan.length - 1;
		// Finds the last programme that starts strictly before now. At 09:00, Daytime's 09:00 is
		// not earlier, so Morning Show (index 1) is running; at 09:01 Daytime is.
		while (running > 0 && plan[running][0].compareTo(now) >= 0) {
			running--;
		}
		// Only at 00:00 is even the first start not earlier, so the loop stops at 0 with this
		// still true.
		if (plan[running][0].compareTo(now) >= 0) {
			running = plan.length - 1;
		}
		// The channel day runs from 05:49 to 05:49: a programme that began before it is not the
		// day's, and the night's last one has none after it.
		boolean night = now.compareTo("05:49") < 0;
		// At 05:55 Night Films is running but began before 05:49, so line one is
		// NO_CURRENT_PROGRAMME and line two 06:00 - Morning Show. At 03:10 line one is 00:00 -
		// Night Films and line two is empty.
		String first = running == 0 && !night ? channels.getString(R.string.NO_CURRENT_PROGRAMME)
				: plan[running][0] + " - " + plan[running][1];
		// After Late Drama the modulo wraps to Night Films.
		String[] next = plan[(running + 1) % plan.length];
		assertEquals(first, text(row, R.id.ChannelProgram1TextView));
		assertEquals(running == 0 && night ? "" : next[0] + " - " + next[1], text(row, R.id.ChannelProgram2TextView));
		// The cast needs the avatar's drawable to be a BitmapDrawable; one pixel is enough to
		// check the icon's colour without comparing whole images.
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ChannelAvatar)).getDrawable()).getBitmap();
		assertEquals(0xFFC82828, icon.getPixel(1, 1));

		// The click swaps the current tab's content for ProgramsActivity, which gets the channel
		// as the string extra channel.
		row.performClick();
		Intent shown = currentTabIntent(tabs);
		assertEquals(ProgramsActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("1", shown.getStringExtra("channel"));
	}
}
