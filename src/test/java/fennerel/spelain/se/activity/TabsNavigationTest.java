/*
 * Exercises the tabs screen after login: the info tab's rows, switching account, logging out, the
 * back key's path through tab history, clean-up on destroy, and closing after a long pause. Each
 * test logs in through the shared helpers, then reaches the info tab through infoTab, which waits
 * until both blocks are filled before infoRow indexes into them. TabsActivity tells the welcome
 * screen what to do next by the result code it finishes with. State that outlives a screen, such
 * as ContentManager.INSTANCE, PVRActivity.alert and the database, is checked directly.
 */
package fennerel.spelain.se.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fennerel.spelain.se.AppTestBase;
import fennerel.spelain.se.R;
import fennerel.spelain.se.db.DatabaseHelper;
import fennerel.spelain.se.model.User;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

/** J15 info tab, J16 back through the tab history, J17 idle end. */
public class TabsNavigationTest extends AppTestBase {

	/**
	 * Block is a child of R.id.Center (0 or 1 here); rows are taken at even child indexes, so row
	 * 1 is child 2 of the table.
	 */
	private static TableRow infoRow(AboutActivity about, int block, int row) {
		View table = ((android.view.ViewGroup) about.findViewById(R.id.Center)).getChildAt(block);
		TableLayout rows = (TableLayout) table.findViewById(R.id.NoteTableLayout);
		return (TableRow) rows.getChildAt(row * 2);
	}

	private static AboutActivity infoTab(TabsActivity tabs) {
		AboutActivity about = openTab(tabs, TabsActivity.tab3, AboutActivity.class);
		// The blocks are added after the tab opens, so without this wait infoRow could ask for a
		// child that isn't there yet.
		waitFor(() -> ((android.view.ViewGroup) about.findViewById(R.id.Center)).getChildCount() == 2);
		return about;
	}

	/**
	 * Block 0 holds the user id in row 0 and disk use in row 1: 500 000 000 − 320 000 000 = 180
	 * 000 000 kB used, shown in steps of 1 000 000 kB as 180 of 500 GB.
	 */
	@Test
	public void infoTabShowsIdCodeAndDiskUse() {
		AboutActivity about = infoTab(login(BOX_USER, BOX_CODE));
		assertEquals(BOX_USER, text(infoRow(about, 0, 0), R.id.col2Text));
		// The stand-in's box: 500 000 000 kB in all, 320 000 000 kB free.
		assertEquals("180 of 500 GB used", text(infoRow(about, 0, 1), R.id.col2Text));
	}

	@Test
	public void changeAccountLogsInAsThePickedAccount() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		// Gives the first account one favourite, so the empty favourites after the switch show
		// they were not carried over.
		ContentManager.storeFavoritesChannelsInHash(List.of(ContentManager.getChannelsHash().get(0)));
		User other = new User();
		other.setName(NO_BOX_USER);
		other.setPassword(NO_BOX_CODE);
		// A second saved account gives the picker opened from block 1, row 0 a choice; the test
		// expects item 1 to be this account.
		ContentManager.INSTANCE.saveInUsers(other);
		AboutActivity about = infoTab(tabs);
		infoRow(about, 1, 0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The switch completes asynchronously; both the name and the no-box flag must have changed
		// before the notice is read.
		waitFor(() -> NO_BOX_USER.equals(ContentManager.INSTANCE.getCurrentUser().getName())
				&& !ContentManager.INSTANCE.getCurrentUser().isPvrBox());
		waitForMessage();
		assertEquals(tabs.getString(
				R.string.YOU_DO_NOT_HAVE_A_RECORDABLE_DIGITAL_BOX_AND_WILL_ONLY_HAVE_ACCESS_TO_SOME_FEATURES_OF_THE_APPLICATION),
				dialogMessage());
		// The first account's favourites are not the picked one's.
		assertTrue(ContentManager.getFavoriteChannelsHash().isEmpty());
		// A fresh ContentManager that has only the context must read the picked account back as
		// the saved user.
		ContentManager.INSTANCE = new ContentManager();
		ContentManager.INSTANCE.setContext(tabs);
		assertTrue(ContentManager.INSTANCE.getCurrentUser().isUserSaved());
		assertEquals(NO_BOX_USER, ContentManager.INSTANCE.getCurrentUser().getName());
	}

	@Test
	public void logOutConfirmsForgetsTheLoginAndOpensTheLoginScreen() {
		ActivityController<WelcomeActivity> start = loginFrom(BOX_USER, BOX_CODE);
		WelcomeActivity welcome = start.get();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		TabsActivity tabs = startNext(welcome, TabsActivity.class).get();
		// Pausing the welcome screen matches it lying behind TabsActivity; resume undoes this once
		// the result has been handed over.
		start.pause();
		AboutActivity about = infoTab(tabs);
		infoRow(about, 1, 1).performClick();
		waitForMessage();
		assertEquals(tabs.getString(R.string.LOGOUT_WARNING), dialogMessage());
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		waitFor(tabs::isFinishing);
		assertEquals(WelcomeActivity.OPEN_LOGIN_SCREEN, shadowOf((android.app.Activity) tabs).getResultCode());
		assertFalse(ContentManager.INSTANCE.getCurrentUser().isUserSaved());
		// The clean-up leaves every table in place, emptied.
		assertEquals(0, DatabaseHelper.getInstance().rawQuery("select * from alarm", null).getCount());
		// Hands the tabs' result to the welcome screen, which must then answer OPEN_LOGIN_SCREEN
		// by showing the login screen.
		shadowOf(welcome).receiveResult(tabs.getIntent(), WelcomeActivity.OPEN_LOGIN_SCREEN, null);
		start.resume();
		openLoginScreen(welcome);
	}

	@Test
	public void backGoesThroughTheTabHistoryThenAsksToLogOut() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		showCurrentTab(tabs, ChannelsAllActivity.class);
		AboutActivity about = openTab(tabs, TabsActivity.tab3, AboutActivity.class);
		// Back from the info tab returns to the tab shown before it, tab0, instead of leaving.
		about.onBackPressed();
		assertEquals(TabsActivity.tab0, tabs.getTabHost().getCurrentTab());
		ChannelsAllActivity channels = showCurrentTab(tabs, ChannelsAllActivity.class);
		// With no earlier tab left, back asks to log out; Cancel keeps the tabs, OK finishes them
		// with OPEN_LOGIN_SCREEN.
		channels.onBackPressed();
		waitForMessage();
		assertEquals(tabs.getString(R.string.LOGOUT_WARNING), dialogMessage());
		latestDialog().findViewById(R.id.dialogButtonCancel).performClick();
		assertFalse(tabs.isFinishing());
		channels.onBackPressed();
		waitForMessage();
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		waitFor(tabs::isFinishing);
		assertEquals(WelcomeActivity.OPEN_LOGIN_SCREEN, shadowOf((android.app.Activity) tabs).getResultCode());
	}

	@Test
	public void destroyedScreensLetGoOfTheirAlertAndRefresh() throws Exception {
		WelcomeActivity welcome = loginFrom(BOX_USER, BOX_CODE).get();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		// Clicking the indicator only selects tab3 in the host, which starts no activity, so the
		// test builds the tab's activity from its intent.
		tabs.get().getTabHost().getTabWidget().getChildTabViewAt(TabsActivity.tab3).performClick();
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class,
				currentTabIntent(tabs.get())).setup();
		waitFor(() -> ((android.view.ViewGroup) about.get().findViewById(R.id.Center)).getChildCount() == 2);
		infoRow(about.get(), 1, 0).performClick();
		// The account row raises a dialog that PVRActivity keeps in a static field; destroying the
		// screen must clear it so it does not outlive the activity.
		assertNotNull(PVRActivity.alert);
		about.pause().stop().destroy();
		assertNull(PVRActivity.alert);
		tabs.pause().stop().destroy();
		// Destroy must stop the refresh thread; join waits up to five seconds, and isAlive then
		// shows whether it ended in that time.
		tabs.get().refreshDisplayThread.join(5000);
		assertFalse(tabs.get().refreshDisplayThread.isAlive());
	}

	@Test
	public void tabsCloseWhenResumedAnHourAfterPausing() {
		WelcomeActivity welcome = loginFrom(BOX_USER, BOX_CODE).get();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		ActivityController<ChannelsAllActivity> channels = Robolectric.buildActivity(ChannelsAllActivity.class,
				currentTabIntent(tabs.get())).setup();

		// Back within the hour: the tabs stay.
		channels.pause().stop();
		// Each tab's activity pauses before the tabs screen and resumes after it.
		tabs.pause().stop();
		tabs.restart().start().resume();
		channels.restart().start().resume();
		assertFalse(tabs.get().isFinishing());

		// Back more than an hour after the pause: the deadline set at the pause has passed.
		channels.pause().stop();
		tabs.pause().stop();
		// Pausing set a deadline; moving it to a minute ago stands for more than an hour going by,
		// so the next resume finds it passed.
		tabs.get().deadTime = TimeHelper.getDatePlusSecs(new Date(), -60);
		tabs.restart().start().resume();
		channels.restart();
		// Unlike logout, the close after a long pause finishes with SLEEP as the result code.
		assertTrue(tabs.get().isFinishing());
		assertEquals(WelcomeActivity.SLEEP, shadowOf((android.app.Activity) tabs.get()).getResultCode());
	}
}
