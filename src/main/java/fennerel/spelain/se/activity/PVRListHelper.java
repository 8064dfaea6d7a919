/*
 * Puts a ListView into a LinearLayout of a main view, sets its divider height from screen density,
 * and fills it through an ArrayAdapter. The adapter inflates rows from a resource the subclass
 * gives and binds each row through a wrapper object kept in the row's tag. Subclasses may return
 * an empty-list title and message, which makes a notice appear in the same layout while the list
 * is empty. setData must come before buildLayout, because buildLayout reads the list size. The
 * adapter's load replaces the items and refreshes the notice.
 */
package fennerel.spelain.se.activity;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.util.Log;

public abstract class PVRListHelper<T> {
	private static String TAG = PVRListHelper.class.getName();

	protected ListView listView = null;
	View mainView = null;
	List<T> listItems = null;
	/**
	 * ID of the LinearLayout inside mainView that buildLayout clears and fills.
	 * emptyListNotification looks it up again, so changing it between calls moves where the notice
	 * goes.
	 */
	int contentLayoutId = R.id.Center;

	protected PVRActivity activity;

	public PVRListHelper(PVRActivity activity) {
		this.activity = activity;
	}

	public void setActivity(PVRActivity activity) {
		this.activity = activity;
	}

	public ListView getListView() {
		return listView;
	}

	public void setData(List<T> listItems) {
		this.listItems = listItems;
	}

	public List<T> getData() {
		return listItems;
	}

	public int getContentLayoutId() {
		return contentLayoutId;
	}

	public void setContentLayoutId(int contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}

	/**
	 * Every call first empties the content layout, which also drops any earlier notice, so the
	 * layout is rebuilt from scratch each time.
	 */
	public void buildLayout(View mainView) {
		this.mainView = mainView;
		// Init list layout parameters
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		// A weight of 1 lets the list take the space left over in the LinearLayout.
		lp.weight = 1.0f;

		LinearLayout center = (LinearLayout) mainView
				.findViewById(getContentLayoutId());

		// removes all elements prior to add new
		center.removeAllViews();
		// listView stays null until initListView runs, and the steps below depend on it;
		// subclasses can override initListView to supply their own ListView.
		initListView();
		listView.setId(android.R.id.list);

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d(TAG, String.valueOf(metrics.density));
		int dividerHeight = 1;
		// At density 1.0 or below the divider is 3 pixels; at 1.5 or 2.0 it stays 1. The 1.001
		// bound also catches a density reported a little above 1.
		if (metrics.density <= 1.001) {
			dividerHeight = 3;
		}
		listView.setDividerHeight(dividerHeight);
		listView.setDivider(activity.getResources().getDrawable(
				R.drawable.divider));

		lp.leftMargin = 0;
		lp.rightMargin = 0;
		listView.setLayoutParams(lp);
		// The notice is added before the list view, so it sits above the list.
		emptyListNotification(listItems.size());
		center.addView(listView);
		setListAdapter(getAdapterForList());
	}

	protected void initListView() {
		listView = new ListView(activity);
	}

	/**
	 * Subclasses may return another BaseAdapter, but load exists only on LogiListAdapter.
	 */
	protected BaseAdapter getAdapterForList() {
		return new LogiListAdapter(activity, listItems);
	}

	/**
	 * Shows a notice in the content layout when the list to be viewed is
	 * empty and an empty-list message is available.
	 * 
	 * @param size
	 *            - size of a list to be viewed
	 */
	protected void emptyListNotification(int size) {
		// A notice added earlier is found through its title, so it is reused, or removed once the
		// list is no longer empty.
		LinearLayout content = (LinearLayout) mainView
				.findViewById(getContentLayoutId());
		View emptyListNotification = content.findViewById(R.id.TextViewListEmptyTitle);
		// The title's parent is the inflated section_list_empty layout, so removing that parent
		// removes the title and the message together.
		LinearLayout labelLayout = emptyListNotification != null ? (LinearLayout) emptyListNotification.getParent() : null;
		if (size == 0 && getEmptyListMessage() != null) {
			// The notice is inflated only once; later calls made while the list is still empty
			// just set its texts again.
			if (emptyListNotification == null) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				labelLayout = (LinearLayout) activity.getLayoutInflater()
						.inflate(R.layout.section_list_empty, null);
				layoutParams.topMargin = 10;
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				labelLayout.setLayoutParams(layoutParams);
				content.addView(labelLayout);
			}
			TextView textView = (TextView) labelLayout
					.findViewById(R.id.TextViewListEmptyTitle);
			textView.setText(getEmptyListMessageTitle());
			textView.setTextColor(Color.BLACK);
			textView = (TextView) labelLayout
					.findViewById(R.id.TextViewListEmpty);
			textView.setText(getEmptyListMessage());
			textView.setTextColor(Color.BLACK);
		} else {
			// Finding the title means a notice is shown, so it is removed when the list has items
			// or no message is returned.
			if (emptyListNotification != null) {
				content.removeView(labelLayout);
			}
		}
	}

	public String getEmptyListMessageTitle() {
		return null;
	}

	public String getEmptyListMessage() {
		return null;
	}

	protected void setListAdapter(BaseAdapter listAdapter) {
		if (listView != null) {
			listView.setAdapter(listAdapter);
		}
	}

	protected BaseAdapter getListAdapter() {
		return listView != null ? (BaseAdapter) listView.getAdapter() : null;
	}

	protected abstract int getRowResource();

	protected abstract PVRListRowViewBase createRowWrapper(View row,
			Object item, PVRActivity activity);

	/**
	 * Reads through the adapter, so it sees items added by load; it needs buildLayout to have set
	 * the adapter first.
	 */
	protected Object getListItem(int position) {
		return getListAdapter().getItem(position);
	}

	public class LogiListAdapter extends ArrayAdapter<Object> {
		PVRActivity context;

		LogiListAdapter(PVRActivity context, List list) {
			super(context, getRowResource(), list);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row given back for reuse keeps its wrapper in the tag, so only newly inflated rows
			// get a wrapper from createRowWrapper.
			View row = convertView;
			PVRListRowViewBase wrapper = null;
			Object object = getListItem(position);
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(getRowResource(), null);

				// Create Row Wrapper
				wrapper = PVRListHelper.this.createRowWrapper(row, object,
						activity);
				row.setTag(wrapper);
			} else {
				wrapper = (PVRListRowViewBase) row.getTag();
				wrapper.setItem(object);
			}
			// An exception from updateView is printed and the row is still returned, so one
			// failing item does not stop the list from drawing.
			try {
				wrapper.updateView();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return row;
		}

		/**
		 * Loads new data on the list
		 * 
		 */
		public void load(List<T> newItems) {
			// emptyListNotification adds, keeps or takes away the empty-list notice.
			clear();
			// The notice is based on the new item count before adding, so it matches the new
			// contents.
			emptyListNotification(newItems.size());
			for (T newBean : newItems) {
				add(newBean);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until buildLayout has set an adapter.
	 */
	public void notifyDataSetChanged() {
		if (getListAdapter() != null) {
			getListAdapter().notifyDataSetChanged();
		}
	}

}
