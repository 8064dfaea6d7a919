/*
 * Models a guide programme with start and stop strings, descriptions and a category, and builds
 * lists of them from an EPG response. getPrograms walks each channel block, takes the channel id
 * from its primitive child and turns each object child into a Program, dropping entries by title,
 * start and a requested start bound. Duration is not stored but worked out from start and stop, so
 * the inherited getStopTime reflects the stop string. getLongDescription answers at once when the
 * long text is known and otherwise hands the request to BackgroundManager with the listener.
 */
package fennerel.spelain.se.model;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import fennerel.spelain.se.soap.BackgroundManager;
import fennerel.spelain.se.soap.IProgramsDetailsCallBack;
import fennerel.spelain.se.soap.TimeHelper;
import fennerel.spelain.se.util.Log;

public class Program extends ChannelPreviewItem {
	private String longDescription = null;
	private String stopDate = null;
	private String shortDescription = null;
	private int categoryId;
	private static String TAG = Program.class.getName();
	private int day;
	private boolean past=false;

	public Program(long id) {
		super(id);
	}

	/**
	 * Prefers the long text, then the short one, then an empty string, so it never returns null.
	 */
	public String getDescription() {
		return longDescription!=null?longDescription:(shortDescription!=null?shortDescription:"");
	}

	public void setLongDescription(String description) {
		this.longDescription = description;
	}

	public String getStopDate() {
		return stopDate;
	}

	public void setStopDate(String stopDate) {
		this.stopDate = stopDate;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * startDateStr is compared with the server dates as strings, so it must use the same format as
	 * those dates for the ordering to hold.
	 */
	public static ArrayList<Program> getPrograms(String startDateStr,
			String stopDateStr, boolean checkStartDate, SoapObject response) {
		ArrayList<Program> ret = new ArrayList<Program>();
		int channelEpgcount = response.getPropertyCount();
		Log.d(TAG, "Getting " + channelEpgcount + " programs from EPG");
		for (int i = 0; i < channelEpgcount; i++) {
			SoapObject channelEpg = (SoapObject) response.getProperty(i);
			// Reset for each channel block; programme objects met before the channel-id primitive
			// keep -1.
			long channelId = -1;
			int count = channelEpg.getPropertyCount();
			for (int j = 0; j < count; j++) {
				Object value = channelEpg.getProperty(j);
				if (value instanceof SoapObject) {
					SoapObject d = (SoapObject) value;
					String idText = getProperty(d, "id");
					// An id that is missing or not a number leaves -1, and the programme is still
					// kept.
					long id = -1;
					try {
						id = Long.parseLong(idText);
					} catch (Exception e) {
						// bad luck
					}
					Program program = new Program(id);

					String title = getProperty(d, "title");
					String startDate = getProperty(d, "startDate");
					String stopDate = getProperty(d, "stopDate");

					String shortDescription = getProperty(d,
							"shortDescription", false);
					String longDescription = getProperty(d, "longDescription",
							false);

					program.setChannelId(channelId);
					program.setTitle(title.toString());
					program.setStartDate(startDate.toString());
					program.setStopDate(stopDate.toString());
					// getProperty returns an empty string when the property is absent, so an empty
					// text leaves the field null and getDescription falls back to the other text.
					if (shortDescription.length() > 0) {
						program.setShortDescription(shortDescription
								.toString());
					}
					if (longDescription.length() > 0) {
						program.setLongDescription(longDescription.toString());
					}
					boolean add = true;
					// Entries with no title or start are dropped. With checkStartDate, entries
					// starting before startDateStr are dropped as well. Entries that stopped
					// before it are dropped in every case. So with a bound of 18:00, a programme
					// from 17:30 to 18:30 is kept only when checkStartDate is false.
					if (title.length() == 0 || startDate.length() == 0) {
						add = false;
					} else if (checkStartDate && startDateStr != null
							&& startDateStr.compareTo(startDate.toString()) > 0) {
						add = false;
					}
					if (startDateStr != null
							&& startDateStr.compareTo(stopDate.toString()) > 0) {
						add = false;
					}

					if (add)
						ret.add(program);
				} else if (value instanceof SoapPrimitive) {
					try {
						channelId = Long.parseLong(((SoapPrimitive) value)
								.toString());
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			}
		}
		return ret;
	}

	public void set1234Day(int day) {
		this.day = day;
	}

	public int get1234Day() {
		return this.day;
	}

	public void setPast(boolean past) {
		this.past=past;
	}

	public boolean isPast() {
		return past;
	}

	/**
	 * Seconds between the parsed stop and start, ignoring the stored duration field; a programme
	 * from 20:00 to 21:30 gives 5400. Both strings must be set.
	 */
	public  long getDuration() {
		Date dateStart = TimeHelper
				.formatDateTimeFromServer2Local(getStartDate());
		Date dateStop = TimeHelper
				.formatDateTimeFromServer2Local(getStopDate());
		return	(dateStop.getTime() - dateStart.getTime())/1000;
	}
	public String getLongDescriptionRaw() {
		return longDescription;
	}
	public void getLongDescription(IProgramsDetailsCallBack listener) {
		if(longDescription!=null)
			listener.onDescriptionComplete(this);
		else
			BackgroundManager.scheduleDescriptionRequests(this, listener);
	}
	public String getShortDescriptionRaw() {
		return shortDescription;
	}

}
