/*
 * Hosts the app's four top-level tabs and changes the screen inside a tab by replacing that tab's
 * TabSpec content intent and rebuilding the host through sync. updateViewSpec records each change
 * in a history stack that goBack unwinds, and enableHistory is switched off around the rebuilds.
 * onActivityCreate records the screen shown in the current tab, so updateView, updateHeader and
 * checkCurrent can reach it later. A background thread asks the visible screen to refresh every 20
 * minutes while the activity is in the foreground. onPause stores a deadline that checkFinish
 * compares against before closing the tabs with the SLEEP result.
 */
package fennerel.spelain.se.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import fennerel.spelain.se.R;
import fennerel.spelain.se.db.DatabaseHelper;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;
import fennerel.spelain.se.tab.HistoryItem;
import fennerel.spelain.se.tab.TabActivityEx;
import fennerel.spelain.se.util.Log;

public class TabsActivity extends TabActivityEx {
	/**
	 * True between onResume and onPause; the refresh thread reads it to skip refreshes while the
	 * tabs are in the background.
	 */
	public static boolean isActive = false;
	private static String TAG = "fennerel.spelain.se.activity.TabsActivity";
	/**
	 * Replaced by the newest instance in createTab; WelcomeActivity sets it back to null for some
	 * child results.
	 */
	public static TabsActivity INSTANCE = null;

	Thread refreshDisplayThread = null;
	Handler handler = new Handler();
	/**
	 * Timestamp string written by onPause and cleared by every checkFinish call; null means no
	 * deadline is pending.
	 */
	String deadTime;
	/**
	 * Seconds added to the pause time to form deadTime; 60 * 60 = 3600.
	 */
	int delay = 60 * 60; 

	private ArrayList<Stack<HistoryItem>> historyPerTab = null;
	int nCurrentTab = 0;
	/**
	 * While false, pushHistory ignores items, so tab rebuilds done by goBack and updateViewSpec do
	 * not record history of their own.
	 */
	boolean enableHistory = true;
	private ArrayList<TabHost.TabSpec> tabSpecs = new ArrayList<TabHost.TabSpec>();

	public final static int tab0 = 0;
	public final static int tab1 = 1;
	public final static int tab2 = 2;
	public final static int tab3 = 3;

	/**
	 * Maps a tab index to the screen last registered for it; a later registration for the same tab
	 * replaces the earlier one.
	 */
	HashMap<Integer, PVRBaseActivity> currentViews = new HashMap<Integer, PVRBaseActivity>();
	/**
	 * Root intent of each tab in tab order, rebuilt by createTab and used as the first content of
	 * each TabSpec.
	 */
	private ArrayList<Intent> topIntents = new ArrayList<Intent>();

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		isActive = false;
		Date d = new Date();
		// The deadline is the pause time plus delay seconds, formatted by TimeHelper.
		deadTime = TimeHelper.getDatePlusSecs(d, delay);
		Log.d(TAG, deadTime);
	}

	/**
	 * Returns true when the tabs should close: the current time is past deadTime, or no user name
	 * is set. When it returns true and INSTANCE is set, it sets the SLEEP result, stops the
	 * refresh thread and finishes.
	 */
	public boolean checkFinish() {
		Log.d(TAG, "checkFinish");
		boolean finish = false;
		String currendDT = TimeHelper.getCurrentPlusTime(0);
		if(!(currendDT.length() < 0) && !(deadTime == null)){
			// The two timestamps are compared as strings.
			if (currendDT.compareTo(deadTime) > 0) {
				finish = true;
			}
		}
		if(ContentManager.INSTANCE.getCurrentUser().getName() == null
				|| ContentManager.INSTANCE.getCurrentUser().getName().length() == 0){
			finish = true;
		}
		if (finish && INSTANCE != null) {
			INSTANCE.setResult(WelcomeActivity.SLEEP);
			INSTANCE.stopTimer();
			finish();
			Log.d(TAG, "finished");
		}
		// Cleared even when nothing finished, so a second call with no onPause in between can only
		// finish because of a missing user name.
		deadTime = null;
		return finish;
	}

	public void stopTimer() {
		if (refreshDisplayThread != null) {
			// The refresh thread leaves its loop when its sleep is interrupted.
			refreshDisplayThread.interrupt();
		}
	}

	@Override
	protected void onDestroy() {
		// The periodic refresh ends with the activity that started it.
		stopTimer();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		Log.d(TAG, "onResume");
		Configuration mConf = getResources().getConfiguration();
		boolean landscape = mConf.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// In landscape the activity always switches back to the first tab when resumed.
		if (landscape) {
			if (getTabHost().getCurrentTab() != 0) {
				getTabHost().setCurrentTab(0);
			}
		}
	}

	/**
	 * Builds four stacks on first use after createTab sets the list to null, then returns the
	 * stack at index 0, so pushHistory and goBack work on that one stack whatever index they pass.
	 */
	private Stack<HistoryItem> getHistory(int i) {
		if (historyPerTab == null) {
			historyPerTab = new ArrayList<Stack<HistoryItem>>();
			for (int idx = 0; idx < 4; idx++) {
				historyPerTab.add(new Stack<HistoryItem>());
			}
		}
		return historyPerTab.get(0);
	}

	public ArrayList<TabHost.TabSpec> getTabSpecs() {
		return tabSpecs;
	}

	public void onActivityCreate(PVRBaseActivity view) {
		TabHost host = getTabHost();
		// The screen is filed under the tab that is current when this is called.
		currentViews.put(host.getCurrentTab(), view);
	}

	public void updateCurrentView() {
		TabHost host = getTabHost();
		int currentTab = host.getCurrentTab();
		updateView(currentTab, false);
	}

	public PVRBaseActivity getCurrentView() {
		TabHost host = getTabHost();
		int currentTab = host.getCurrentTab();
		return currentViews.get(currentTab);
	}

	/**
	 * Rebuilds the screen registered for the given tab; with invalidateAll, every registered
	 * screen first runs its cleanup. Nothing happens when no screen is registered for that tab.
	 */
	public void updateView(int currentTab, boolean invalidateAll) {
		PVRBaseActivity view = currentViews.get(currentTab);
		if (view != null) {
			ContentManager.setTopActivity(this, handler);
			if (invalidateAll) {
				Collection<PVRBaseActivity> c = currentViews.values();
				for (Iterator<PVRBaseActivity> iterator = c.iterator(); iterator.hasNext();) {
					PVRBaseActivity object = iterator.next();
					object.onUpdateViewCleanUp();
				}
			}
			view.buildLayout(view.getWindow().getDecorView());
		}
	}

	public boolean checkCurrent(Intent intent) {
		TabHost host = getTabHost();
		PVRBaseActivity view = currentViews.get(host.getCurrentTab());
		if (view != null) {
			// Intent does not override equals, so this is true only for the same Intent object.
			return view.getIntent().equals(intent);
		}
		return false;
	}

	public void updateHeader() {
		TabHost host = getTabHost();
		PVRBaseActivity view = currentViews.get(host.getCurrentTab());
		if (view != null) {
			LinearLayout Header = ((LinearLayout) view.findViewById(R.id.Header));
			// When the screen's own layout has no header, the one in INSTANCE's window is used.
			if (Header == null) {
				Header = ((LinearLayout) INSTANCE.getWindow().getDecorView().findViewById(R.id.Header));
			}
			view.buildHeader(Header);
		}
	}

	public String getPreviousTitle() {
		return "Back";
	}

	/**
	 * The top of the stack is the screen now shown, so going back needs at least two items. For
	 * example, with [A on tab 0, B on tab 1], A's intent is put back into tab 0's spec, B is
	 * popped leaving [A], and tab 0 is selected and rebuilt.
	 */
	public boolean goBack() {
		boolean res = false;
		TabHost host = getTabHost();
		int i = host.getCurrentTab();
		Stack<HistoryItem> history = getHistory(i);
		if (history.size() >= 2) {
			HistoryItem historyItem = history.get(history.size() - 2);
			Intent intent = historyItem.getIntent();
			tabSpecs.get(historyItem.getTabIndex()).setContent(intent);
			history.pop();
			enableHistory = false;
			int tab = historyItem.getTabIndex();
			getTabHostEx().setTab(tab);
			sync();
			enableHistory = true;
			INSTANCE.updateView(tab, false);
			res = true;
		}
		return res;
	}

	public ArrayList<Intent> getTopIntents() {
		return topIntents;
	}

	/**
	 * An index outside 0 to 3 gives an empty name.
	 */
	public String getTabName(int nTab) {
		String name = "";
		switch (nTab) {
		case 0:
			name = getString(R.string.Channels);
			break;
		case 1:
			name = getString(R.string.Schedule);
			break;
		case 2:
			name = getString(R.string.Recordings);
			break;
		case 3:
			name = getString(R.string.Info);
			break;
		}
		return name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		createTab();
		// A reminder that started the app opens its programme's details once the tabs exist.
		Alarm startAlarm = ContentManager.getAlarmAtStart();
		if (startAlarm != null) {
			ContentManager.setAlarmAtStart(null);
			startAlarm.showDetailsView();
		}

		// The refresh thread starts only when checkFinish did not finish the activity.
		if (checkFinish() == false) {

			refreshDisplayThread = new Thread() {
				@Override
				public void run() {
					try {
						while (true) {
							// 1000 ms * 60 * 20 is a 20-minute pause between refresh attempts.
							Thread.sleep(1000 * 60 * 20); 
							if (isActive) {
								// The refresh runs on the UI thread through the handler, and only
								// if the visible screen exists and allows updates.
								handler.post(new Runnable() {
									public void run() {
										if (getCurrentView() != null){
										     if(getCurrentView().isUpdateAllowed()){
										     	updateCurrentView();
										     }
										}
									}
								});
							}
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			};
			refreshDisplayThread.start();
		}
	}

	/**
	 * Resets the tab specs, root intents and history, then builds the four tabs and selects the
	 * first one.
	 */
	public void createTab() {
		topIntents.clear();
		tabSpecs.clear();
		historyPerTab = null;

		// The channel shown by the previous instance is read before INSTANCE is replaced by this
		// one, so it carries over to the new channel tab.
		String channel = null;
		if(TabsActivity.INSTANCE != null){
			if (TabsActivity.INSTANCE.getCurrentView() != null) {
				channel = TabsActivity.INSTANCE.getCurrentView().getIntent().getStringExtra("channel");
			}
		}
		
		INSTANCE = this;
		List<Channel> list = ContentManager.getFavoriteChannels();
		DatabaseHelper.closeInstance();
		TabHost mTabHost = getTabHost();
		// The first tab opens the favourites list when there are any favourite channels, otherwise
		// the list of all channels.
		if (list.size() > 0) {
			Intent fav = new Intent(this, ChannelsFavoritesActivity.class);
			if(channel != null){
				fav.putExtra("channel", channel);
			}
			topIntents.add(fav);
		} else {
			Intent all = new Intent(this, ChannelsAllActivity.class);
			if(channel != null){
				all.putExtra("channel", channel);
			}
			topIntents.add(all);
		}
		topIntents.add(new Intent(this, ScheduleActivity.class));
		topIntents.add(new Intent(this, RecordingDoneListActivity.class));
		topIntents.add(new Intent(this, AboutActivity.class));

		// Each tab's tag is its index as a string, from "0" to "3".
		tabSpecs.add(mTabHost.newTabSpec(String.valueOf(tab0))
		            .setIndicator(createTabIndicator(getTabName(tab0),R.layout.section_tab0))
		            .setContent(topIntents.get(tab0)));
		tabSpecs.add(mTabHost.newTabSpec(String.valueOf(tab1))
			            .setIndicator(createTabIndicator(getTabName(tab1),R.layout.section_tab1))
			            .setContent(topIntents.get(tab1)));
		tabSpecs.add(mTabHost.newTabSpec(String.valueOf(tab2))
			            .setIndicator(createTabIndicator(getTabName(tab2),R.layout.section_tab2))
			            .setContent(topIntents.get(tab2)));
		tabSpecs.add(mTabHost.newTabSpec(String.valueOf(tab3))
			            .setIndicator(createTabIndicator(getTabName(tab3),R.layout.section_tab3))
			            .setContent(topIntents.get(tab3)));
		

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) { 
			}
		});

		nCurrentTab = 0;
		// The specs are added to the host by sync before the first tab is selected.
		sync();
		setDefaultTab(nCurrentTab); 
		getTabHostEx().setTab(nCurrentTab);
		
		// The notice is shown only to a signed-in user, one with a non-empty name, whose isPvrBox
		// is false.
		if(ContentManager.INSTANCE.getCurrentUser().isPvrBox() == false
				&& ContentManager.INSTANCE.getCurrentUser().getName() != null
				&& ContentManager.INSTANCE.getCurrentUser().getName().length() != 0){
			final Dialog MsgDialog = new CustomAlertDialogBuilder(this)
			.setLayout(R.layout.section_alert_dialog_ok)
			.setPositiveButtonText(R.string.OK)
			.setPositiveButton(R.id.dialogButtonOk,new android.view.View.OnClickListener() {
			public void onClick(View v) {
			}
			}).setMessage(getString(R.string.YOU_DO_NOT_HAVE_A_RECORDABLE_DIGITAL_BOX_AND_WILL_ONLY_HAVE_ACCESS_TO_SOME_FEATURES_OF_THE_APPLICATION)).create();
			PVRActivity.show(MsgDialog);
		}
	}

	/**
	 * Portrait uses the scrolling layout and any other value uses the plain one; the stored specs
	 * are then added to the new host again.
	 */
	public void changeContentView(int contentView) {
		getTabHost().clearAllTabs();
		if (contentView == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.main_scroll);
		} else {
			setContentView(R.layout.main);
		}
		if (tabSpecs != null) {
			for (int i = 0; i < tabSpecs.size(); i++) {
				getTabHost().addTab(tabSpecs.get(i));
			}
		}
	}

	/**
	 * Records the new screen under the current tab, puts it into that tab's spec and rebuilds the
	 * host to show it.
	 */
	public void updateViewSpec(Intent intent) {
		TabHost host = getTabHost();
		int i = host.getCurrentTab();
		pushHistory(new HistoryItem(intent, i));
		tabSpecs.get(i).setContent(intent);
		enableHistory = false;
		sync();
		enableHistory = true;
	}

	/**
	 * Removes all tabs and adds the stored specs again so specs changed in place take effect, then
	 * returns to the tab that was current. Tab switching is disabled and the host hidden during
	 * the rebuild.
	 */
	public void sync() {
		int curTab = getTabHost().getCurrentTab();
		getTabHostEx().setEnableTabSwitch(false);
		getTabHostEx().setVisibility(View.GONE);
		getTabHost().clearAllTabs();
		if (tabSpecs != null) {
			for (int i = 0; i < tabSpecs.size(); i++) {
				getTabHost().addTab(tabSpecs.get(i));
			}
		}
		getTabHostEx().setVisibility(View.VISIBLE);
		getTabHostEx().setTab(curTab);
		getTabHostEx().setEnableTabSwitch(true);
	}
	
	/**
	 * nTab is the layout resource to inflate for the indicator, not a tab index.
	 */
	protected View createTabIndicator(String title, int nTab) {
		View v = getLayoutInflater().inflate(nTab, null);
		v.setFocusable(true);
		Drawable appearance = getResources().getDrawable(R.drawable.selector);
		v.setBackgroundDrawable(appearance);
		TextView text = (TextView) v.findViewById(R.id.tab_title);
		text.setText(title);
		return v;
	}
	
	public void pushHistory(HistoryItem historyItem) {
		if (enableHistory) {
			getHistory(historyItem.getTabIndex()).push(historyItem);
		}
	}
}
