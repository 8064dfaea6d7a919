/*
 * Models a planned recording, optionally tied to a programme id, and builds the list of them from
 * a schedule response. Besides the items, the response's primitive children carry storage figures
 * and padding values. The storage figures go to the current user. The padding values go into the
 * shared static fields paddingBefore and paddingAfter, so every caller sees the last parsed
 * values. clone extends the parent's copy with the description and programme id.
 */
package fennerel.spelain.se.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import fennerel.spelain.se.soap.ContentManager;

public class Scheduling extends ChannelPreviewItem implements Cloneable{
	private String description;
	private long programId;
	public static List<Scheduling> hash = null;
	public static long paddingBefore=0;
	public static long paddingAfter=0;

	public Scheduling(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public long getProgramId() {
		return programId;
	}

	public void setProgramId(long programId) {
		this.programId = programId;
	}

	/**
	 * Primitive children are taken in order as free space, disc space, padding before and padding
	 * after; any beyond four are ignored. A figure absent from the response leaves -1, which
	 * overwrites the previous user or static value. As with recordings, an absent or non-numeric
	 * id or channelId makes Long.parseLong throw.
	 */
	public static Collection<? extends Scheduling> getSchedulings(
			SoapObject response) {
		long freeSpace = -1;
		long discSpace = -1;
		// These locals hide the static fields of the same name, which is why the statics are set
		// through the class name after the loop.
		long paddingBefore= -1;
		long paddingAfter = -1;
		ArrayList<Scheduling> ret = new ArrayList<Scheduling>();
		int topCount = response.getPropertyCount();
		for (int i = 0; i < topCount; i++) {
			Object property = response.getProperty(i);
			if (property instanceof SoapObject) {
				SoapObject schedulings = (SoapObject) property;
				int count = schedulings.getPropertyCount();
				for (int j = 0; j < count; j++) {
					Object value = schedulings.getProperty(j);
					if (value instanceof SoapObject) {
						SoapObject d = (SoapObject) value;
						String id= getProperty(d, "id");
						String channelId= getProperty(d, "channelId");
						String title= getProperty(d, "title");
						String description= getProperty(d, "description");
						String startDate= getProperty(d, "startDate");
						int duration= getIntProperty(d, "duration", 0);
						
						String programId= getProperty(d, "programId");
						
						Scheduling scheduling= new Scheduling(Long.parseLong(id.toString()));
						scheduling.setChannelId(Long.parseLong(channelId.toString()));
						scheduling.setTitle(title.toString());
						scheduling.setDescription(description.toString());
						scheduling.setStartDate(startDate.toString());
						scheduling.setDuration(duration);
						// programId is optional; when it is absent the field keeps its default of
						// 0.
						if(!programId.equals("")){
							scheduling.setProgramId(Long.parseLong(programId.toString()));
						}
						ret.add(scheduling);
					}
				}
			} else if (property instanceof SoapPrimitive) {
				if (freeSpace == -1) {
					freeSpace = Long.parseLong(((SoapPrimitive) property)
							.toString());
				} else if (discSpace == -1) {
					discSpace = Long.parseLong(((SoapPrimitive) property)
							.toString());
				} else if (paddingBefore == -1) {
					paddingBefore = Long.parseLong(((SoapPrimitive) property).toString());
				} else if (paddingAfter == -1) {
					paddingAfter  = Long.parseLong(((SoapPrimitive) property).toString());
				}
			}
		}
		ContentManager.INSTANCE.getCurrentUser().setStorageTotal(discSpace);
		ContentManager.INSTANCE.getCurrentUser().setStorageFree(freeSpace);
		Scheduling.paddingBefore = paddingBefore;
		Scheduling.paddingAfter = paddingAfter;
		return ret;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		Scheduling newObj = (Scheduling)super.clone();
		newObj.description = description==null?null:new String(description);
		newObj.programId =  programId;
		return newObj;
	}

}
