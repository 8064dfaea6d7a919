package fennerel.spelain.se.activity;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.soap.ContentManager;

/**
 * Tab 0 when favourites are saved: the favourite channels in their saved order.
 */
public class ChannelsFavoritesActivity extends ChannelsBaseActivity {

	@Override
	protected List<Channel> getChannels() {
		List<Channel> channels = new ArrayList<Channel>();
		for (Channel favorite : ContentManager.getFavoriteChannelsHash()) {
			Channel channel = ContentManager.getChannelHash(favorite.getId());
			if (channel != null) {
				channels.add(channel);
			}
		}
		return channels;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.FAVORITE_CHANNELS_TITLE);
	}
}
