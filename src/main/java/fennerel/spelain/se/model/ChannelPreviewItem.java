/*
 * Holds one timed entry of a channel listing: its id, channel, title, start and duration. It turns
 * the server's start string into local display text. The start string is the single source:
 * getStartDateShort and getStartTime derive text from it and cache it, and getStopTime adds
 * getDuration seconds to it on every call. setStartDate clears both caches so they follow the new
 * start. Items compare equal by id alone, and clone yields a copy whose text fields are separate
 * String objects.
 */
package fennerel.spelain.se.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import fennerel.spelain.se.soap.TimeHelper;

public class ChannelPreviewItem extends Parsable implements Cloneable {
	private long id;
	private long channelId;
	private boolean checked;
	private long duration;

	public ChannelPreviewItem(long id) {
		super();
		this.id = id;
	}

	private String startDate = null;
	private String startTime = null;
	/**
	 * Cached yyyy-MM-dd text of the start; null means it has not been worked out since the last
	 * setStartDate.
	 */
	private String startDataShort = null;
	private String title = null;

	public String getStartDate() {
		return startDate;
	}

	public CharSequence getStartDateShort() {
		// The short date is worked out once and cached, until setStartDate moves the start.
		if (startDataShort == null) {
			Date dateStart = TimeHelper
					.formatDateTimeFromServer2Local(getStartDate());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
			startDataShort = dateFormat.format(dateStart);
		}
		return startDataShort;
	}

	public String getStartTime() {
		// Cached like the short date.
		if (startTime == null) {
			TimeHelper.DateTime startDate = new TimeHelper.DateTime();
			Date date = TimeHelper
					.formatDateTimeFromServer2Local(getStartDate());
			// The offset is zero, so the shown time is the start itself; getStopTime makes the
			// same call with the duration instead.
			startDate.setDate(date, 0, Calendar.SECOND);
			DateFormat dateFormat = new SimpleDateFormat("HH:mm");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
			startTime = dateFormat.format(startDate.date());
		}
		return startTime;
	}

	/**
	 * Not cached, because Program overrides getDuration to work it out from its stop string. A
	 * start at 20:00 with a duration of 5400 seconds gives 21:30.
	 */
	public String getStopTime() {
		TimeHelper.DateTime stopDate = new TimeHelper.DateTime();
		Date date = TimeHelper
				.formatDateTimeFromServer2Local(getStartDate());
		stopDate.setDate(date, getDuration(), Calendar.SECOND);
		DateFormat dateFormat = new SimpleDateFormat("HH:mm");
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
		return dateFormat.format(stopDate.date());
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
		startTime = null;
		startDataShort = null;
	}

	/**
	 * Mode 1 moves the start one day on and mode 2 one week on. Any other value leaves the date as
	 * it was, but it is still written back in the server format, which clears both caches.
	 */
	public void increaseStartDate(int repeatMode) {
		Calendar cal = Calendar.getInstance();
		Date date = TimeHelper.formatDateTimeFromServer2Local(getStartDate());
		cal.setTime(date);
		switch (repeatMode) {
		case 1:
			cal.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case 2:
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		}
		setStartDate(TimeHelper.formatDateTimeFromLocal2Server(cal.getTime()));
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	public long getChannelId() {
		return channelId;
	}

	/**
	 * Only the id counts, and any ChannelPreviewItem subclass qualifies, so a Program and a
	 * Recording that share an id are equal; hashCode hashes the same id to stay consistent with
	 * this.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret=false;
		if (o instanceof ChannelPreviewItem) {
			ChannelPreviewItem item = (ChannelPreviewItem) o;
			ret = item.getId() == getId();
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return new Long(getId()).hashCode();
	}

	public String getDescription() {
		return "";
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setChecked(boolean isChecked) {
		this.checked = isChecked;
	}

	public boolean isChecked() {
		return checked;
	}
	/**
	 * super.clone already copies every field, including checked; the lines below give the copy its
	 * own String objects for the text fields.
	 */
	@Override
	public Object clone()throws CloneNotSupportedException {
		ChannelPreviewItem newItem = (ChannelPreviewItem)super.clone();
		
		newItem.startDate = startDate==null?null:new String(startDate);
		newItem.startTime = startTime==null?null:new String(startTime);
		newItem.startDataShort = startDataShort==null?null:new String(startDataShort);
		
		newItem.id = id;
		newItem.title = title!=null?new String(title):null;
		newItem.channelId = channelId;
		newItem.duration = duration;
		return newItem;
	}
}
