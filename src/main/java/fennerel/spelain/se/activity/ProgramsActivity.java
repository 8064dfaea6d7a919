/*
 * Shows one channel's programmes one day at a time, picked from a row of four day tabs in the
 * header. buildHeader inflates the tabs and wires each one to onDaySelected. buildLayout fills the
 * shared scheduling cache on a worker thread, then builds an empty list on the UI thread and loads
 * the day held in the intent. onDaySelected stores its day in the intent, fetches programmes off
 * the UI thread and, back on the handler, fills the adapter and scrolls to the current or
 * requested programme. The intent extras "channel", "day" and "startDate" are the state these
 * methods share.
 */
package fennerel.spelain.se.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.ext.CustomAlertDialogBuilder;
import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.model.Scheduling;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.IBackgroundManagerCallBack;
import fennerel.spelain.se.soap.TimeHelper;
import fennerel.spelain.se.util.Log;

public class ProgramsActivity extends PVRListActivity<Program> {

	private static String TAG = ProgramsActivity.class.getName();
	/**
	 * Day tab views in order, so entry i is day i; created lazily by getSubMenu and reset on every
	 * buildHeader call.
	 */
	ArrayList<LinearLayout> subMenu = null;
	private LinearLayout submenuLayout;

	@Override
	protected boolean isPortraitOnly() { 
		return false;
	}

	private PVRListHelper<Program> listHelper = new PVRListHelper<Program>(this) {

		@Override
		protected PVRListRowViewBase createRowWrapper(View row,
				Object itemBean, PVRActivity context) {
			return new SectionProgramRowView(row, itemBean,context);
		}

		@Override
		protected int getRowResource() { 
			return R.layout.section_programs_list_row;
		}
	};

	@Override
	public void buildHeader(LinearLayout header) {
		super.buildHeader(header);
		
		header.setVisibility(View.VISIBLE);

		String channelID = getIntent().getStringExtra("channel");
		// Tabs are built only for a channel view, and not for a portrait ChannelsBaseActivity;
		// otherwise subMenu stays empty, which later stops onDaySelected from calling
		// setDaySelected on a submenuLayout that was never inflated.
		if(channelID != null && (!isPortrait() || !(this instanceof ChannelsBaseActivity))){
			subMenu = null;
			// A non-numeric "channel" extra makes Long.parseLong throw here.
			final Channel channel = ContentManager.getChannelHash(Long.parseLong(channelID));
			if (channel != null) {	
				setWindowsTitle( String.format(getString(R.string.title_programs), channel.getName()));

				LayoutInflater infalter = getLayoutInflater();

				submenuLayout = (LinearLayout)infalter.inflate(R.layout.sub_menu_days, null);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				lp.leftMargin = dpToPx(1);
				lp.rightMargin = dpToPx(1);
				submenuLayout.setLayoutParams(lp);
				header.addView(submenuLayout);
				// items[i] labels tab i, so the array needs at least four entries or the loop
				// below throws.
				String[] items = TimeHelper.getProgramsDays();

				LinearLayout day0 = (LinearLayout) submenuLayout.findViewById(R.id.Day0);
				// The first tab is highlighted by default; a requested day may replace it below.
				setDaySelected(0);
			
				LinearLayout day1 = (LinearLayout) submenuLayout.findViewById(R.id.Day1);
				LinearLayout day2 = (LinearLayout) submenuLayout.findViewById(R.id.Day2);
				LinearLayout day3 = (LinearLayout) submenuLayout.findViewById(R.id.Day3);

				getSubMenu().add(day0);
				getSubMenu().add(day1);
				getSubMenu().add(day2);
				getSubMenu().add(day3);

				for (int i = 0; i < getSubMenu().size(); i++) {

					LinearLayout day = getSubMenu().get(i);
					TextView textView = (TextView) day.findViewById(R.id.DayText);
					textView.setTextColor(Color.WHITE);
					textView.setText(items[i]);

					// A final copy of i is needed because the anonymous listener can only capture
					// final locals.
					final int fi = i;

					day.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onDaySelected(channel, fi);
						}
					});
				}

				int day = getIntent().getIntExtra("day",0);
				// A day outside the four tabs, for example 5, leaves the first tab highlighted.
				if( getSubMenu().size() > day )
				{
					setDaySelected(day);
				}
			}
		}
	}

	public ArrayList<LinearLayout> getSubMenu() {
		if (subMenu == null) {
			subMenu = new ArrayList<LinearLayout>();
		}
		return subMenu;
	}

	/**
	 * When this returns false, buildLayout shows no progress indicator around the initial load.
	 */
	protected boolean isProgrammsProgress() {
		return true;
	}

	@Override
	public void buildLayout(final  View mainView) {		
        String channelID = getIntent().getStringExtra("channel");
        // With no channel the base list layout is used and no programmes are loaded.
        if(channelID == null) {
        	super.buildLayout(mainView);
        	return;
        }
		if(isProgrammsProgress())
			showProgress( getString(R.string.PLEASE_WAIT) );

		new Thread() {
            public void run() {
                super.run();
                // Scheduling.hash is a static cache, filled here on the worker thread only while
                // it is still null.
                if (Scheduling.hash == null) {
                	Scheduling.hash = ContentManager.getPvrService().getSchedulings();
                }

                String channelID = getIntent().getStringExtra("channel");
                final Channel channel = ContentManager.getChannelHash(Long.parseLong(channelID));
                if (channel != null) {
	                // Views may only be touched on the UI thread, so the list is built there from
	                // empty data and then loaded for the intent's day.
	                handler.post(new Runnable() {
	                	public void run() {
	                		listHelper.setData(new ArrayList<Program>());
	                		ProgramsActivity.super.buildLayout(mainView);
	                		listHelper.buildLayout(mainView);
	                		
	                		int day = getIntent().getIntExtra("day",0);
	                		onDaySelected(channel, day); 
	                	}
	                });
                }
                else {
                	// For an unknown channel no list is built; only the progress indicator is
                	// hidden, and any exception from that is ignored.
                	Log.d(TAG,"BUG #702, Error reading channel hash");
                	try {
                		if(isProgrammsProgress())
                			hideProgress();
                	}catch (Exception ex){
                		
                	}
                }
            }
        }.start();
    }
	
	/**
	 * Shows a progress indicator, highlights the tab and loads day's programmes for channel into
	 * the list; a null channel does nothing.
	 */
	protected void onDaySelected(final Channel channel, final int day) {
		if(channel!=null) {
			showProgress(getString(R.string.PLEASE_WAIT));
			if( getSubMenu().size() > day )
			{
				handler.post(new Runnable() {
					public void run() {
						setDaySelected(day);
					}
				});
			}

			// Stored before the fetch starts, so the result callback can tell whether a later tab
			// press has replaced this request.
			getIntent().putExtra("day",day);
			
			new Thread() { 
				public void run() { 
					channel.getPrograms(day,new IBackgroundManagerCallBack() {
						@Override
						public void onComplete(final int day,final List<Program> programs) {
							handler.post(new Runnable() {
								public void run() {
									// A day chosen since this load began has the list: this one is dropped.
									if (day != getIntent().getIntExtra("day", 0))
										return;
									boolean fEmptyList = false;
									try {
										PVRListHelper.LogiListAdapter adapter = (PVRListHelper.LogiListAdapter) listHelper.getListAdapter();
										synchronized (adapter) {
											adapter.clear();
											adapter.load(programs);
										}

										// -1 means no programme was found, and the list then
										// scrolls to row 0; for example, if today's current
										// programme is index 7 the list opens at row 7.
										int nFound = -1;
										String dateDayStop = TimeHelper.getChanelsDayStopTime(day);
										// Only day 0 has a current programme: every programme's
										// past flag is cleared before the current index is
										// computed.
										if( day == 0 ) {
											for(int i=0; i<programs.size();i++) {
												Program p = programs.get(i);
												p.setPast(false);
											}
											
											String dateNow = TimeHelper.getCurrentPlusTime(0);
											nFound = channel.calculateCurrentProgramIndex(dateNow, dateDayStop);
										}
										
										String startDate = getIntent().getStringExtra("startDate");
										// A requested start time overrides the current-programme
										// position, but only when calculateProgramIndex finds a
										// programme for it.
										if(startDate!=null) {
											TimeHelper.DateTime selectedTime = getSelectedTime();
											int filter = channel.calculateProgramIndex( TimeHelper.formatDateTimeFromLocal2Server( selectedTime.date() ), dateDayStop );
											if( filter != -1 )
												nFound = filter;
										}

										ListView listView = listHelper.getListView();
										listView.setSelection( nFound!=-1 ? nFound : 0);
						        	
										// fEmptyList drives the no-broadcasts alert below; an
										// exception anywhere above leaves it false and is ignored.
										if( programs.size() == 0 )
											fEmptyList = true;
									}
									catch (Exception e) {}

									// Hiding the progress indicator and showing the empty-list
									// alert happen 100 ms later, and only while dialog is
									// non-null.
									if(dialog != null) {
										final boolean fEmptyList2 = fEmptyList;
										handler.postDelayed(new Runnable() {
											public void run() {
												hideProgress();
										        if( fEmptyList2 )
										        	show( new CustomAlertDialogBuilder(ProgramsActivity.this)
															.setLayout(R.layout.section_alert_dialog_ok)
															.setPositiveButtonText(R.string.OK)
															.setLayout(R.layout.section_alert_dialog_ok)
															.setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																}
															})
															.setTitle(R.string.NO_BROADCASTS)
															.setMessage(R.string.NO_INFORMATION_ON_UPCOMING_PROGRAMS)
															.create());
											}
										},100);
									}
								}
							});
						}
					});
	        		super.run();
	        	}
			}.start();
		}
	}

	/**
	 * Swaps the tab strip's background for the image marking day as active; days other than 0 to 3
	 * change nothing. submenuLayout must already be inflated by buildHeader.
	 */
	private void setDaySelected(int day) {
		switch (day )
		{
			case 0:    	   
					submenuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sort_btn4_1stactive));
				break;
			case 1:
				submenuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sort_btn4_2ndactive));
				break;
			case 2:
				submenuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sort_btn4_3rdactive));
				break;
			case 3:
				submenuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sort_btn4_4thactive));
				break;
			default:
				break;			
		}
	}
	
	/**
	 * By default the date is today's date moved by the "day" extra through setDate with the
	 * constant 5; when "startDate" is present, that server time converted to local time replaces
	 * it.
	 */
	protected TimeHelper.DateTime getSelectedTime() {
		TimeHelper.DateTime startDateTime = new TimeHelper.DateTime();
		int day = getIntent().getIntExtra("day",0);
		startDateTime.setDate( startDateTime.date(), day, 5 );
		String startDate = getIntent().getStringExtra("startDate");
		if( startDate != null ) {
			startDateTime = new TimeHelper.DateTime();
			startDateTime.setDate( TimeHelper.formatDateTimeFromServer2Local(startDate), 0L, 13);
		}
		return startDateTime;
	}
}
