package fennerel.spelain.se.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

import fennerel.spelain.se.R;
import fennerel.spelain.se.activity.ProgramDetailsActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.activity.WelcomeActivity;
import fennerel.spelain.se.broadcast.AlarmReceiver;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.TimeHelper;

public class Alarm {

	int id;
	String message;
	String title;
	String startDate;
	String program;
	String channel;
	int padding;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	String stopDate;
	String userLogin;

	/**
	 * Constructor. Sets user name to newly created alarm.
	 * @param login
	 */
	public Alarm(String login) {
		userLogin = login;
		id = 0;
	}

	/**
	 * Constructor used by intents to transfer alarms. 
	 * @param bundle
	 */
	public Alarm(Bundle bundle) {

		// Keys must match the ones written by putExtra; a missing int key reads as 0.
		String msg = bundle.getString("message");
		String title = bundle.getString("title");
		String stsDate = bundle.getString("startDate");
		String stpDate = bundle.getString("stopDate");
		String user = bundle.getString("user");
		String channel = bundle.getString("channel");
		String program = bundle.getString("program");
		int id = bundle.getInt("id");
		int padding = bundle.getInt("padding");

		setId(id);
		setUserLogin(user);
		setTitle(title);
		setMessage(msg);
		setStartDate(stsDate);
		setStopDate(stpDate);
		setUserLogin(user);
		setChannel(channel);
		setProgram(program);
		setPadding(padding);
	}


	/**
	 * Create launch intent for WelcomeActivity
	 * @return
	 */
	public Intent getLaunchIntent(Context context) {
		Intent readyIntent = new Intent(context, WelcomeActivity.class);
		putExtra(this, readyIntent);
		return readyIntent;
	}

	/**
	 * Create details intent for ProgramDetailsActivity
	 * @return
	 */
	public Intent getDetailsIntent(Context context) {
		Intent detailsIntent = new Intent(context, ProgramDetailsActivity.class);
		putExtra(this, detailsIntent);
		return detailsIntent;
	}

	/**
	 * Create alarm broadcast intent 
	 * @return
	 */
	public Intent getAlarmIntent(Context context) {
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		putExtra(this, alarmIntent);
		return alarmIntent;
	}

	/**
	 * Writes the same keys that the Bundle constructor reads, so an alarm survives the trip
	 * through an intent.
	 */
	private void putExtra(Alarm oAlarm, Intent alarmIntent) {
		alarmIntent.putExtra("message", oAlarm.getMessage());
		alarmIntent.putExtra("title", oAlarm.getTitle());
		alarmIntent.putExtra("startDate", oAlarm.getStartDate());
		alarmIntent.putExtra("stopDate", oAlarm.getStopDate());
		alarmIntent.putExtra("user", oAlarm.getUserLogin());
		alarmIntent.putExtra("channel", oAlarm.getChannel());
		alarmIntent.putExtra("program", oAlarm.getProgram());
		alarmIntent.putExtra("id", oAlarm.getId());
		alarmIntent.putExtra("padding", oAlarm.getPadding());		
	}


	/**
	 * Get current title
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Calculate and return alarm time.
	 * @return
	 */
	public Date getDate() {
		// The alarm fires padding seconds before the program start, for example a start of 20:00
		// with padding 900 gives 19:45.
		Date startDate = TimeHelper.formatDateTimeFromServer2Local(getStartDate());
		TimeHelper.DateTime day0DatTm = new TimeHelper.DateTime();
		day0DatTm.setDate(startDate, -getPadding(), Calendar.SECOND);
		return  day0DatTm.date();
	}

	/**
	 * Prepare alarm by filling values in certain format using program user data 
	 * @param oProg
	 * @param selected  Index of the selected spinner value
	 */
	public void prepareAlarm(Program oProg, int selected) {
		// Spinner index 0 or any unknown index means no padding, so the alarm fires at program
		// start.
		int time = 0;
		switch (selected) {
		case 1:
			// 5 min
			time = 5 * 60;
			break;
		case 2:
			// 15 min
			time = 15 * 60;
			break;
		case 3:
			// 30 min
			time = 30 * 60;
			break;
		default:
			break;
		}

		format(oProg);
		setPadding(time);
		setStartDate(oProg.getStartDate());
		setStopDate(oProg.getStopDate());
	}

	/**
	 * Format program user data as alarm message and title
	 * @param oProg
	 */
	private void format(Program oProg) {

		title = "";

		Context context = ContentManager.INSTANCE.getContext();

		// The title stays empty when no application info is available.
		if (context.getApplicationInfo() != null) {
			title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		}

		String body = context.getResources().getString(R.string.REMINDER_BODY);
		// The login is followed by a line break so the rest of the reminder text starts on a new
		// line.
		body = body.replace("[account_name]", getUserLogin() + "\n");
		body = body.replace("[Program_name]", oProg.getTitle());
		body = body.replace("[channel]", ContentManager.getChannelHash(oProg.getChannelId()).getName()).toString();
		body = body.replace("[time]", oProg.getStartTime()).toString();
		message = body;
	}

	/**
	 * Set title
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get message
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Set message
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Get start date in string format
	 * @return
	 */
	public String getStartDate() {
		return startDate;
	}

	/**
	 * Set start date for alarm
	 * @param startDate
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * Get stop date
	 * @return
	 */
	public String getStopDate() {
		return stopDate;
	}

	/**
	 * Set stop date
	 * @param stopDate
	 */
	public void setStopDate(String stopDate) {
		this.stopDate = stopDate;
	}

	/**
	 * Get alarm id
	 * @return
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set alarm id
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get current user login name
	 * @return
	 */
	public String getUserLogin() {
		return userLogin;
	}

	/**
	 * Set current user login
	 * @param userLogin
	 */
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	/**
	 * Get current padding time for alarm 
	 * @return
	 */
	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	/**
	 * Check if an alarm prepared for the provided program matches this alarm
	 * @param program
	 * @return 
	 */
	public boolean match(Program program) {
		Alarm programAlarm = new Alarm(ContentManager.INSTANCE.getCurrentUser().getName());
		// Index 0 gives zero padding, so only title, message, start date and user are compared;
		// padding is ignored by match.
		programAlarm.prepareAlarm(program, 0);
		return match(programAlarm);
	}

	/**
	 * Match current alarm configuration with provided alarm
	 * @param alarm
	 * @return
	 */
	public boolean match(Alarm alarm) {
		// Title, message and user login must be non-null on this alarm, or the comparison throws.
		return 
		getTitle().equals(alarm.getTitle()) && 
		getMessage().equals(alarm.getMessage()) && 
		getStartDate() != null && alarm.getStartDate() != null && 
		alarm.getStartDate().equals(getStartDate()) &&
		alarm.getUserLogin().equals(getUserLogin()); 
	}

	public boolean matchExact(Alarm alarm) {
		return match(alarm) && getPadding() == alarm.getPadding(); 
	}

	public void showDetailsView() {
		// Switches to the first tab before showing the details view there.
		int currentTabIndex = TabsActivity.INSTANCE.getTabHost().getCurrentTab();
		if (currentTabIndex != 0) {
			TabsActivity.INSTANCE.getTabHost().setCurrentTab(0);
		}
		
		if (TabsActivity.INSTANCE.getCurrentView() != null && TabsActivity.INSTANCE.getCurrentView() instanceof ProgramDetailsActivity) {
			// An already open details view is reused by overwriting its intent extras instead of
			// opening a new one.
			putExtra(this, TabsActivity.INSTANCE.getCurrentView().getIntent() );
		} else {
			TabsActivity.INSTANCE.updateViewSpec(getDetailsIntent(ContentManager.INSTANCE.getContext()));
		}
		TabsActivity.INSTANCE.updateView(currentTabIndex, true );		
		TabsActivity.INSTANCE.updateHeader();

	}

}
