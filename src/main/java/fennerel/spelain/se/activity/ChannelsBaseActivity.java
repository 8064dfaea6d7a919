package fennerel.spelain.se.activity;

import android.graphics.Color;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.gui.dragndrop.DragListener;
import fennerel.spelain.se.gui.dragndrop.DragNDropListView;
import fennerel.spelain.se.gui.dragndrop.DropListener;
import fennerel.spelain.se.gui.dragndrop.RemoveListener;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.ChannelIconManager;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.IBackgroundManagerCallBack;

/**
 * The channels tab: one row per channel with its icon and its programmes from now on; a tap on a
 * row opens that channel's programmes. Its menu edits the favourite channels (tick them, then
 * sort them by drag and drop) and saves them.
 */
public abstract class ChannelsBaseActivity extends ProgramsActivity {

	private static final int LIST = 0, EDIT = 1, SORT = 2;
	private int mode = LIST;
	/** The channels being edited: all of them while ticking, the favourites while sorting. */
	private List<Channel> edited = null;

	private PVRListHelper<Channel> listHelper = new PVRListHelper<Channel>(this) {

		@Override
		protected PVRListRowViewBase createRowWrapper(View row, Object itemBean,
				PVRActivity context) {
			if (mode == EDIT) {
				return new SectionChannelEditRowView(row, itemBean, context);
			} else if (mode == SORT) {
				return new SectionChannelSortRowView(row, itemBean, context);
			}
			return new SectionChannelRowView(row, itemBean, context);
		}

		@Override
		protected int getRowResource() {
			return R.layout.section_channels_list_row;
		}

		@Override
		protected void initListView() {
			if (mode != SORT) {
				super.initListView();
				return;
			}
			DragNDropListView list = new DragNDropListView(activity, R.id.SortIcon);
			list.setDragListener(new DragListener() {
				public void onDrag(int x, int y, ListView listView) {
				}

				public void onStartDrag(View view) {
					view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
				}

				public void onStopDrag(View view) {
					view.setBackgroundColor(Color.WHITE);
				}
			});
			list.setDropListener(new DropListener() {
				public void onDrop(int from, int to) {
					edited.add(to, edited.remove(from));
					listHelper.notifyDataSetChanged();
				}
			});
			list.setRemoveListener(new RemoveListener() {
				public void onRemove(int which) {
					edited.remove(which);
					listHelper.notifyDataSetChanged();
				}
			});
			listView = list;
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
		if (mode != LIST) {
			listHelper.setData(edited);
			listHelper.buildLayout(mainView);
			return;
		}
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(mode == EDIT ? R.menu.edit_favorites_menu
				: mode == SORT ? R.menu.sort_favorites_menu : R.menu.channels_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.edit_favorites) {
			List<Channel> favorites = ContentManager.getFavoriteChannelsHash();
			edited = new ArrayList<Channel>(ContentManager.getChannelsHash());
			for (Channel channel : edited) {
				channel.setChecked(favorites.contains(channel));
			}
			showMode(EDIT, R.string.FAVORITE_ORGANIZER_TITLE);
		} else if (id == R.id.select_all || id == R.id.unselect_all) {
			for (Channel channel : edited) {
				channel.setChecked(id == R.id.select_all);
			}
			notifyDataSetChanged();
		} else if (id == R.id.sort) {
			edited = tickedFavorites();
			showMode(SORT, R.string.FAVORITE_ORGANIZER_TITLE);
		} else if (id == R.id.save) {
			ContentManager.storeFavoritesChannelsInHash(mode == EDIT ? tickedFavorites() : edited);
			mode = LIST;
			TabsActivity.INSTANCE.createTab();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showMode(int mode, int titleId) {
		this.mode = mode;
		setWindowsTitle(getString(titleId));
		buildLayout(getWindow().getDecorView());
	}

	/** The ticked channels: the favourites in their saved order, then the newly ticked ones. */
	private List<Channel> tickedFavorites() {
		List<Channel> ret = new ArrayList<Channel>();
		for (Channel favorite : ContentManager.getFavoriteChannelsHash()) {
			int index = edited.indexOf(favorite);
			if (index != -1 && edited.get(index).isChecked()) {
				ret.add(edited.get(index));
			}
		}
		for (Channel channel : edited) {
			if (channel.isChecked() && !ret.contains(channel)) {
				ret.add(channel);
			}
		}
		return ret;
	}
}
