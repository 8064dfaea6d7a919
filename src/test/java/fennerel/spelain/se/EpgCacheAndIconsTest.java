package fennerel.spelain.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import fennerel.spelain.se.activity.ChannelsAllActivity;
import fennerel.spelain.se.activity.ProgramDetailsActivity;
import fennerel.spelain.se.activity.ProgramsActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.db.DatabaseHelper;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.soap.BackgroundManager;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;
import icons.IconServer;

/** J18 the EPG cache, J19 channel icons and their update server. */
public class EpgCacheAndIconsTest extends AppTestBase {
	private Path iconFolder;
	private IconServer iconServer;

	@Before
	public void startIconServer() throws Exception {
		// Each test copies the icon files into a fresh temporary folder, so when one test edits
		// index.xml, the next test still starts from the files in stubs/icons.
		iconFolder = Files.createTempDirectory("icons");
		Files.createDirectories(iconFolder.resolve("images"));
		for (String name : new String[] { "index.xml", "images/1.png", "images/2.png", "images/3.png", "images/8.png" }) {
			Files.copy(new File("stubs/icons", name).toPath(), iconFolder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		// The server serves this folder and records each path it is asked for in requests, which
		// the icon tests compare exactly.
		iconServer = new IconServer(iconFolder.toString());
		iconServer.start();
	}

	@After
	public void stopIconServer() {
		// The server is stopped after every test, so each test's @Before starts a server of its
		// own.
		iconServer.stop();
	}

	/** Fetches the given days for the channels, as the background check does, and waits for them. */
	private static Map<Integer, List<Program>> fetch(List<Channel> channels, Integer... days) {
		// Callbacks arrive from the started request threads, hence a concurrent map; it is keyed
		// by day, so the days passed in must be distinct or the wait below never sees days.length
		// entries.
		Map<Integer, List<Program>> fetched = new ConcurrentHashMap<Integer, List<Program>>();
		for (Integer day : days) {
			// One scheduled request per day, each started at once, the same way the background
			// check fetches them.
			BackgroundManager.scheduleRequests(channels, Arrays.asList(day), false,
					(d, programs) -> fetched.put(d, programs), 0L).start();
		}
		// Returns only once every requested day has called back, so callers can read all of
		// fetched without waiting again.
		waitFor(() -> fetched.size() == days.length);
		return fetched;
	}

	private static int storedPrograms(String where) {
		// The where text is pasted into the SQL as it stands; callers build it only from the dates
		// TimeHelper gives.
		Cursor cursor = DatabaseHelper.getInstance().rawQuery("select count(*) from program where " + where, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void daysAreStoredServedFromTheCacheAndOldOnesDropped() {
		login(BOX_USER, BOX_CODE);
		List<Channel> channels = ContentManager.getChannelsHash();
		Map<Integer, List<Program>> fetched = fetch(channels, 0, 1, 2, 3);
		for (int day = 0; day <= 3; day++) {
			assertTrue(fetched.get(day).size() > 0);
			String from = TimeHelper.getChanelsDayStartTime(day);
			String to = TimeHelper.getChanelsDayStopTime(day);
			// The bounds are strict, so a programme starting exactly at the day's start is not
			// counted here; the check below covers that row.
			assertTrue(storedPrograms("startDate > '" + from + "' and startDate < '" + to + "'") > 0);
		}

		// A day fetched again holds its programme that starts with the channel day once, and serves it.
		String dayStart = TimeHelper.getChanelsDayStartTime(0);
		// Deleting strictly inside day 0 keeps the row that starts exactly at dayStart, so the
		// fetch below must not store that row a second time.
		DatabaseHelper.getInstance().rawSQL("delete from program where startDate > '" + dayStart
				+ "' and startDate < '" + TimeHelper.getChanelsDayStopTime(0) + "'");
		fetch(channels, 0);
		// Exactly one row at the day start means the new fetch did not add a duplicate of the row
		// that was kept.
		assertEquals(1, storedPrograms("startDate = '" + dayStart + "'"));
		assertTrue(fetch(channels, 0).get(0).stream().anyMatch(program -> program.getTitle().equals("Morning Music")));

		// Without the provider, a stored day is still served, from the database.
		provider.stop();
		Channel news = ContentManager.getChannelHash(3);
		List<List<Program>> handed = new CopyOnWriteArrayList<List<Program>>();
		// The callback may run on another thread, so the lists go into a copy-on-write list and
		// the test waits on its size.
		news.getPrograms(2, (day, programs) -> handed.add(programs));
		waitFor(() -> handed.size() == 1);
		List<Program> cached = handed.get(0);
		assertEquals("News Flash", cached.get(0).getTitle());
		// A later day of the same channel leaves the list handed out before whole.
		news.getPrograms(3, (day, programs) -> handed.add(programs));
		waitFor(() -> handed.size() == 2);
		// This still reads the first list it was handed, which proves that fetching day 3 did not
		// change that list.
		assertEquals("News Flash", cached.get(0).getTitle());
	}

	@Test
	public void daysOlderThanFourAreDeleted() {
		login(BOX_USER, BOX_CODE);
		// Day -5 is stored so there is something older than day -4 to drop, and day 0 is stored so
		// something must survive.
		fetch(ContentManager.getChannelsHash(), -5, 0);
		String dayMinusFour = TimeHelper.getChanelsDayStartTime(-4);
		// Old rows must exist first, or the zero count below would prove nothing.
		assertTrue(storedPrograms("startDate < '" + dayMinusFour + "'") > 0);
		BackgroundManager.scheduleDeletePreviousDays();
		assertEquals(0, storedPrograms("startDate < '" + dayMinusFour + "'"));
		// Day -4 itself is the boundary: rows from its start onwards stay.
		assertTrue(storedPrograms("startDate >= '" + dayMinusFour + "'") > 0);
	}

	/** The colour of the icon that the channel row at the given position shows. */
	private static int iconColor(ListView list, int position) {
		ImageView avatar = (ImageView) row(list, position).findViewById(R.id.ChannelAvatar);
		Bitmap icon = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// A single pixel of the shown bitmap is compared, with its alpha, against the colours
		// below.
		return icon.getPixel(1, 1);
	}

	private static final int BLUE_ONE = 0xFF2040E0, GREEN_TWO = 0xFF288C3C, ORANGE_THREE = 0xFFE0A010, CYAN_EIGHT = 0xFF10C0C0,
			VIOLET_ELEVEN = 0xFFA74CBF;

	@Test
	public void rowsShowTheAppsIconsThenTheUpdatedOnes() {
		TabsActivity tabs = login(BOX_USER, BOX_CODE);
		ListView list = listOf(showCurrentTab(tabs, ChannelsAllActivity.class));
		// Icons arrive after the list is shown; once row 0 has its updated icon, the rows and
		// requests below are read as final.
		waitFor(() -> iconColor(list, 0) == BLUE_ONE);
		// Channel One's icon has a new version on the server, Test Card's is new; Kids is the same as
		// Channel Two; Channel Two's and News 24's are unchanged and stay the app's own.
		assertEquals(GREEN_TWO, iconColor(list, 1));
		assertEquals(GREEN_TWO, iconColor(list, 3));
		assertEquals(CYAN_EIGHT, iconColor(list, 4));
		// Only the index and the two images that changed or are new are downloaded, in this order;
		// unchanged icons are never requested.
		assertEquals(List.of("/app/index.xml", "/app/images/1.png", "/app/images/8.png"), iconServer.requests);

		// Eleven has the app's own icon only, and its programme's details are built whole.
		assertEquals(VIOLET_ELEVEN, iconColor(list, 5));
		row(list, 5).performClick();
		ProgramsActivity programs = showCurrentTab(tabs, ProgramsActivity.class);
		// Waits for the list and for its rows, which the programmes tab fills after it opens.
		waitFor(() -> listOf(programs) != null && listOf(programs).getAdapter().getCount() > 0);
		row(listOf(programs), 0).findViewById(R.id.DataContainer).performClick();
		ProgramDetailsActivity details = showCurrentTab(tabs, ProgramDetailsActivity.class);
		waitFor(() -> details.findViewById(R.id.ProgramTitleDetailed) != null);
		assertEquals("Day Desk", text(details.findViewById(R.id.Center), R.id.ProgramTitleDetailed));
	}

	@Test
	public void iconsComeFromTheDatabaseAndUpdateOnlyWhenTheirVersionChanges() throws Exception {
		ListView list = listOf(showCurrentTab(login(BOX_USER, BOX_CODE), ChannelsAllActivity.class));
		waitFor(() -> iconColor(list, 0) == BLUE_ONE);

		// Started again the same day: the stored icons are shown and the server is not asked.
		iconServer.requests.clear();
		freshApp();
		ListView again = listOf(showCurrentTab(login(BOX_USER, BOX_CODE), ChannelsAllActivity.class));
		// Row 4's icon came only from the server, so seeing it after a restart proves the stored
		// icons are loaded.
		waitFor(() -> iconColor(again, 4) == CYAN_EIGHT);
		assertEquals(BLUE_ONE, iconColor(again, 0));
		assertTrue(iconServer.requests.isEmpty());

		// A day later the server has a new version of Channel Two's icon only.
		Path index = iconFolder.resolve("index.xml");
		// String.replace leaves the index unchanged if this exact text is missing, and then the
		// wait below never sees the new colour.
		Files.writeString(index, Files.readString(index).replace("<File>2.png</File><Version>1</Version>",
				"<File>3.png</File><Version>2</Version>"));
		freshApp();
		// Backdated by 25 h (90,000,000 ms), more than a day, so this start asks the server again.
		RuntimeEnvironment.getApplication().getSharedPreferences("dateUpdated", Context.MODE_PRIVATE).edit()
				.putLong("dateUpdated", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		ListView later = listOf(showCurrentTab(login(BOX_USER, BOX_CODE), ChannelsAllActivity.class));
		waitFor(() -> iconColor(later, 1) == ORANGE_THREE);
		// Row 3 shares Channel Two's icon, so it follows the update too.
		assertEquals(ORANGE_THREE, iconColor(later, 3));
		assertEquals(BLUE_ONE, iconColor(later, 0));
		// Only the index and the one changed image are fetched; Channel One's newer icon is
		// already stored.
		assertEquals(List.of("/app/index.xml", "/app/images/3.png"), iconServer.requests);

		// Started again that day: the icons of both updates are stored and shown.
		freshApp();
		ListView last = listOf(showCurrentTab(login(BOX_USER, BOX_CODE), ChannelsAllActivity.class));
		waitFor(() -> iconColor(last, 1) == ORANGE_THREE);
		assertEquals(BLUE_ONE, iconColor(last, 0));
		assertEquals(CYAN_EIGHT, iconColor(last, 4));
	}
}
