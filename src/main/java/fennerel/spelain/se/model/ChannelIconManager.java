/*
 * Static wrapper around one lazily created ChannelIconService built on the application context:
 * init hands it the channel list, and getIconResource asks it for a channel's bitmap by id. Both
 * paths call prepareChannelService first, so either may be called first.
 */
package fennerel.spelain.se.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelrero.channeliconprovider.ChannelIconService;
import com.pelrero.channeliconprovider.IChannel;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.PVRApplication;

public class ChannelIconManager {

    private static String TAG = "fennerel.spelain.se.model.ChannelIconManager";


    private static ChannelIconService channelIconService = null;

    public static Bitmap getIconResource(long channelId, Context context) {

        prepareChannelService();

        Bitmap iconResource = channelIconService.getIconResource(channelId);

        return iconResource;
    }

    public static void init(List<Channel> channels) {

        // Channel implements IChannel, so the list is copied into an IChannel-typed list that the
        // service's init accepts.
        ArrayList<IChannel> iChannels = new ArrayList<IChannel>(channels);

        prepareChannelService();
        channelIconService.init(iChannels, true);
    }

    private static void prepareChannelService() {
        if (channelIconService == null) {
            channelIconService = new ChannelIconService(PVRApplication.instance()
                    .getApplicationContext());
        }
    }


}
