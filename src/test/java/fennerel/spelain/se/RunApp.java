package fennerel.spelain.se;

import android.widget.ListView;

import org.junit.Test;

import fennerel.spelain.se.activity.ChannelsAllActivity;
import fennerel.spelain.se.activity.TabsActivity;

/**
 * Starts the app (see README): the provider stand-in, then WelcomeActivity in Robolectric, a login
 * as a user would with -Did and -Dcode (a stand-in account by default), and prints the channels tab.
 */
public class RunApp extends AppTestBase {

	@Test
	public void start() {
		TabsActivity tabs = login(System.getProperty("id", BOX_USER), System.getProperty("code", BOX_CODE));
		ChannelsAllActivity channels = showCurrentTab(tabs, ChannelsAllActivity.class);
		ListView list = listOf(channels);
		waitFor(() -> !text(row(list, list.getCount() - 1), R.id.ChannelProgram1TextView).isEmpty());
		System.out.println(channels.getTitle() + " " + ((android.widget.TextView) ((android.view.ViewGroup) tabs
				.findViewById(R.id.HeaderLayout)).getChildAt(0)).getText());
		for (int i = 0; i < list.getCount(); i++) {
			android.view.View row = row(list, i);
			System.out.println(((fennerel.spelain.se.model.Channel) list.getAdapter().getItem(i)).getName() + " | " + text(row, R.id.ChannelProgram1TextView) + " | "
					+ text(row, R.id.ChannelProgram2TextView) + " | " + text(row, R.id.ChannelProgram3TextView));
		}
	}
}
