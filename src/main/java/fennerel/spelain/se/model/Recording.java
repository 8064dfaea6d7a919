/*
 * Models a stored recording and builds the list of them from a recordings response, also writing
 * the reported storage figures to the current user.
 */
package fennerel.spelain.se.model;

import java.util.ArrayList;
import java.util.Collection;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import fennerel.spelain.se.soap.ContentManager;

public class Recording extends ChannelPreviewItem {
	private String description;
	public static ArrayList<Recording> hash = null;

	public Recording(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Object children of the response hold the recordings, and primitive children are read in
	 * order as free space and then total disc space; any later primitives are ignored. A figure
	 * absent from the response stays -1 and is still written to the current user. id and channelId
	 * go through Long.parseLong, so an absent or non-numeric value throws NumberFormatException
	 * and no list is returned.
	 */
	public static Collection<? extends Recording> getRecordings(
			SoapObject response) {
		long freeSpace = -1;
		long discSpace = -1;
		ArrayList<Recording> ret = new ArrayList<Recording>();
		int topCount = response.getPropertyCount();
		for (int i = 0; i < topCount; i++) {
			Object property = response.getProperty(i);
			if (property instanceof SoapObject) {
				SoapObject recordings = (SoapObject) response.getProperty(i);
				int count = recordings.getPropertyCount();
				for (int j = 0; j < count; j++) {
					Object value = recordings.getProperty(j);
					if (value instanceof SoapObject) {
						SoapObject d = (SoapObject) value;
						
						String id= getProperty(d, "id");
						String channelId= getProperty(d, "channelId");
						String title= getProperty(d, "title");
						String description= getProperty(d, "description");
						String startDate= getProperty(d, "startDate");
						// A missing or non-numeric duration becomes 0 seconds.
						int duration= getIntProperty(d, "duration", 0);
						
						Recording recording= new Recording(Long.parseLong(id.toString()));
						recording.setChannelId(Long.parseLong(channelId.toString()));
						recording.setTitle(title.toString());
						recording.setDescription(description.toString());
						recording.setStartDate(startDate.toString());
						recording.setDuration(duration);
						ret.add(recording);
					}
				}
			} else if (property instanceof SoapPrimitive) {
				if (freeSpace == -1) {
					freeSpace = Long.parseLong(((SoapPrimitive) property)
							.toString());
				} else if (discSpace == -1) {
					discSpace = Long.parseLong(((SoapPrimitive) property)
							.toString());
				}
			}
		}
		ContentManager.INSTANCE.getCurrentUser().setStorageTotal(discSpace);
		ContentManager.INSTANCE.getCurrentUser().setStorageFree(freeSpace);
		return ret;
	}
}
