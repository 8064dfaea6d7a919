package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import fennerel.spelain.se.activity.RegActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.activity.WelcomeActivity;
import fennerel.spelain.se.db.DatabaseHelper;
import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.Recording;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;
import provider.ProviderServer;

/**
 * Runs the app in Robolectric against the provider stand-in, playing the host's part: it starts
 * the activities that the app asks for and hands results back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabActivityShadow.class, TabHostShadow.class })
public abstract class AppTestBase {
	/** The stand-in's account with a box, one without, and one whose box does not answer. */
	protected static final String BOX_USER = "0701234567", BOX_CODE = "1234567890";
	protected static final String NO_BOX_USER = "0709876543", NO_BOX_CODE = "1111111111";

	protected static ProviderServer provider;

	/** The stand-in serves with the JDK's TLS, whose first use must come before Robolectric's Conscrypt. */
	@BeforeClass
	public static void prepareTls() throws Exception {
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(null, null, null);
		tls.createSSLEngine();
	}

	@Before
	public void startProvider() throws Exception {
		provider = new ProviderServer("stubs/provider-data.txt");
		provider.start();
	}

	@After
	public void stopProvider() {
		provider.stop();
	}

	/** Each test starts as a fresh install: the app's statics live as long as the test JVM. */
	@Before
	public void freshApp() {
		DatabaseHelper.closeInstance();
		ContentManager.INSTANCE.stopBackgroundCheck(false, ContentManager.INSTANCE.getBackgroundThread());
		ContentManager.INSTANCE = new ContentManager();
		TabsActivity.INSTANCE = null;
		RegActivity.performingLogin = false;
		for (String field : new String[] { "channelsHash", "channelsFavouritiesHash", "alarmsHash", "alarmAtStart" }) {
			setStatic(ContentManager.class, field, null);
		}
		setStatic(WelcomeActivity.class, "omitLoginProcedure", false);
		Scheduling.hash = null;
		setStatic(ChannelIconManager.class, "channelIconService", null);
		Recording.hash = null;
	}

	protected static void setStatic(Class<?> type, String name, Object value) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
	}

	/** Lets worker threads and the main looper run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits until a message dialog (not a progress one) is showing. */
	protected static void waitForMessage() {
		waitFor(() -> latestDialog() != null && latestDialog().isShowing()
				&& latestDialog().findViewById(R.id.dialogRoot) != null);
	}

	/** Taps OK on the dialog showing, then waits until the app shows the given message. */
	protected static void okThenWaitFor(Activity activity, int messageId) {
		latestDialog().findViewById(R.id.dialogButtonOk).performClick();
		waitFor(() -> latestDialog().findViewById(R.id.dialogMessage) != null
				&& dialogMessage().equals(activity.getString(messageId)));
	}

	protected static String dialogMessage() {
		return text(latestDialog().findViewById(R.id.dialogRoot), R.id.dialogMessage);
	}

	/** The activity the app asked the host to start last, built and shown. */
	protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Types the credentials into the login screen and taps the login button. */
	protected static void enterLogin(RegActivity reg, String id, String code) {
		((EditText) reg.findViewById(R.id.EditTextPhone)).setText(id);
		((EditText) reg.findViewById(R.id.EditTextCode)).setText(code);
		reg.findViewById(R.id.ButtonLogin).performClick();
	}

	/**
	 * Starts the app from its launcher, logs in on the login screen as a user would and returns the
	 * start screen once the login has been handed to it.
	 */
	protected static ActivityController<WelcomeActivity> loginFrom(String id, String code) {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		RegActivity reg = openLoginScreen(welcome.get());
		enterLogin(reg, id, code);
		assertTrue(reg.isFinishing());
		welcome.pause();
		shadowOf(welcome.get()).receiveResult(reg.getIntent(), Activity.RESULT_CANCELED, null);
		welcome.resume();
		return welcome;
	}

	/** The login screen that the start screen opens when no user is saved. */
	protected static RegActivity openLoginScreen(WelcomeActivity welcome) {
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return startNext(welcome, RegActivity.class).get();
	}

	/** Logs in as a user would and returns the tabs the app then opens. */
	protected static TabsActivity login(String id, String code) {
		WelcomeActivity welcome = loginFrom(id, code).get();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return startNext(welcome, TabsActivity.class).get();
	}

	/** Builds the activity of the current tab, as the host does when a tab is shown. */
	protected static <T extends Activity> T showCurrentTab(TabsActivity tabs, Class<T> type) {
		Intent intent = currentTabIntent(tabs);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the tab's indicator and builds the activity that the tab then shows. */
	protected static <T extends Activity> T openTab(TabsActivity tabs, int tab, Class<T> type) {
		tabs.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
		return showCurrentTab(tabs, type);
	}

	/** Taps a button and returns the message that the app then shows. */
	protected static String tapAndRead(Activity activity, int button) {
		if (latestDialog() != null) {
			latestDialog().dismiss();
		}
		activity.findViewById(button).performClick();
		waitForMessage();
		return dialogMessage();
	}

	/** What the current tab is to show. */
	protected static Intent currentTabIntent(TabsActivity tabs) {
		TabHostShadow host = Shadow.extract(tabs.getTabHost());
		return shadowOf(host.getCurrentTabSpec()).getContentAsIntent();
	}

	protected static ListView listOf(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** A row of the list as the list shows it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
