package fennerel.spelain.se.activity;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.soap.ContentManager;

/**
 * Tab 0 when no favourites are saved: all the user's channels.
 */
public class ChannelsAllActivity extends ChannelsBaseActivity {

	@Override
	protected List<Channel> getChannels() {
		List<Channel> channels = ContentManager.getChannelsHash();
		return channels != null ? channels : new ArrayList<Channel>();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.ALL_CHANNELS_TITLE);
	}
}
