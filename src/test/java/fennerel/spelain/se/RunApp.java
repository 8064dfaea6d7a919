package fennerel.spelain.se;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import fennerel.spelain.se.activity.ChannelsAllActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.soap.ContentManager;

/**
 * Starts the app (see README): the provider stand-in, then WelcomeActivity in Robolectric, a login
 * as a user would with -Did and -Dcode (a stand-in account by default), and prints the channels tab.
 */
public class RunApp extends AppTestBase {

	@Test
	public void start() {
		// The -Did and -Dcode system properties override the default account.
		TabsActivity tabs = login(System.getProperty("id", BOX_USER), System.getProperty("code", BOX_CODE));
		ChannelsAllActivity channels = showCurrentTab(tabs, ChannelsAllActivity.class);
		ListView list = listOf(channels);
		// Waits until every channel holds its programmes, so the three programme columns below are
		// filled.
		waitFor(() -> ContentManager.getChannelsHash().stream().allMatch(channel -> channel.getMemoryProgramms() != null));
		// Prints the header's first child, the title shown above the tab.
		System.out.println(((TextView) ((ViewGroup) tabs.findViewById(R.id.HeaderLayout)).getChildAt(0)).getText());
		for (int i = 0; i < list.getCount(); i++) {
			View row = row(list, i);
			System.out.println(((Channel) list.getAdapter().getItem(i)).getName() + " | "
					+ text(row, R.id.ChannelProgram1TextView) + " | " + text(row, R.id.ChannelProgram2TextView) + " | "
					+ text(row, R.id.ChannelProgram3TextView));
		}
	}
}
