package fennerel.spelain.se.activity;

import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.soap.IBackgroundManagerCallBack;

/**
 * The channels tab: one row per channel with its icon and its programmes from now on; a tap on a
 * row opens that channel's programmes.
 */
public abstract class ChannelsBaseActivity extends ProgramsActivity {

	private PVRListHelper<Channel> listHelper = new PVRListHelper<Channel>(this) {

		@Override
		protected PVRListRowViewBase createRowWrapper(View row, Object itemBean,
				PVRActivity context) {
			return new SectionChannelRowView(row, itemBean, context);
		}

		@Override
		protected int getRowResource() {
			return R.layout.section_channels_list_row;
		}
	};

	/** The channels this tab lists, in their order. */
	protected abstract List<Channel> getChannels();

	/** The tab's title. */
	protected abstract String getTitleText();

	public PVRListHelper<Channel> getListHelper() {
		return listHelper;
	}

	public void notifyDataSetChanged() {
		listHelper.notifyDataSetChanged();
	}

	@Override
	public void buildLayout(View mainView) {
		setWindowsTitle(getTitleText());
		List<Channel> channels = getChannels();
		listHelper.setData(new ArrayList<Channel>(channels));
		listHelper.buildLayout(mainView);
		Parcelable listState = getIntent().getParcelableExtra("listState");
		if (listState != null) {
			listHelper.getListView().onRestoreInstanceState(listState);
		}
		IBackgroundManagerCallBack onPrograms = new IBackgroundManagerCallBack() {
			@Override
			public void onComplete(int day, List<Program> programs) {
				handler.post(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		};
		for (Channel channel : channels) {
			channel.getPrograms(0, true, true, onPrograms);
		}
		ChannelIconManager.init(channels);
	}
}
