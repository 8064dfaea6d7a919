package com.pelrero.channeliconprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Element;

import fennerel.spelain.se.db.DatabaseHelper;

/**
 * Implementation of channel icon service handling 
 * channel icon updates
 *
 */
public class ChannelIconService {
	/**
	 * Readers call isUpdated and getIconResource without locking, so they check for Initialized
	 * before touching updatedChannelIcons, which stays null until init has finished.
	 */
	private enum State {
		None, 
		Initializing, 
		Initialized};
		
	private static final String CHANNEL_ICON_SERVER_URL = "http://channel-icons.example/app/index.xml";
	private static final int LOCAL_CHANNEL_ICONS_METADATA = R.raw.channel_icon_metadata;
	private static final String ID = "id";
	private static final String DATA = "data";
	private static final String DATE_UPDATED = "dateUpdated";
	private Resources resources;
	private UpdateTrigger updateTrigger; 	
	private HashMap<Long, Integer> resourceIndex = null;
	private HashMap<Long, IconMetadata> updatedChannelIcons = null;
	private HashMap<Long, Long> sameAs = null;
	
	private String TAG = "com.pelrero.channeliconprovider";
	/**
	 * This is volatile so the unsynchronized readers see the value written by the init thread. Set
	 * it last in init, after updatedChannelIcons is filled.
	 */
	private volatile State state = State.None;
	DatabaseHelper databaseHelper;
	
	/**
	 * Constructor
	 * @param context used for resources
	 */
	public ChannelIconService(Context context) {
		sameAs = new HashMap<Long, Long>();
		resourceIndex = new HashMap<Long, Integer>();
		resources = context.getResources();
		updateTrigger = new UpdateTrigger(context);
		databaseHelper = DatabaseHelper.getInstance();
		
		// Populate sameAs hash table for same lookups
		Element root = MetadataConverter.getIconsMetadataRootElement(getLocalResource(LOCAL_CHANNEL_ICONS_METADATA));
		// sameAs maps a channel id to the channel id whose icon it shares. init replaces this
		// bundled table with the server's table when a remote update runs.
		sameAs = MetadataConverter.parseSameAsXML(root);
	}
	
	/**
	 * Ask if wanted channel has updated icon
	 * @param wantedChannelId to ask for
	 * @return true if value exists, else false 
	 */
	public boolean isUpdated(long wantedChannelId) {
		boolean result = false;
		if (state == State.Initialized) {
			long channelId = sameAs.containsKey(wantedChannelId)?sameAs.get(wantedChannelId):wantedChannelId;
			result = updatedChannelIcons.containsKey(channelId);
		}			
		return result;		
	}

	/**
	 * Get icon resource id.
	 * If unavailable the default icon id is returned.
	 * @param wantedChannelId channel id (service_id)
	 * @return resource id
	 */
	public long getResourceId(long wantedChannelId) {
		int resourceId = R.drawable.empty;		
        // This does not check state and never looks at downloaded icons. It only picks a bundled
        // drawable, after resolving any alias.
        if (sameAs.containsKey(wantedChannelId)) {
        	wantedChannelId = sameAs.get(wantedChannelId);	
        }
        
		// A negative id, including an alias that resolves to one, gets the empty drawable without
		// a reflection lookup.
		if (wantedChannelId > -1) {
			resourceId = getChannelIconResourceId(wantedChannelId);
		}

		return resourceId;
	}
	
	/**
	 * Icon resource
	 * @param wantedChannelId to ask for
	 * @return bitmap
	 */
	public Bitmap getIconResource(long wantedChannelId) {
        Bitmap result = null;
        if (state == State.Initialized) { 
	        long channelId = wantedChannelId;
			if (sameAs.containsKey(wantedChannelId)) {
				channelId = sameAs.get(wantedChannelId);
			}
			
			// Lookup order is downloaded bytes first, then a cached drawable id, then a reflection
			// lookup that is cached for next time.
			if (updatedChannelIcons.containsKey(channelId)) {
				IconMetadata iconMetadata = updatedChannelIcons.get(channelId);
				byte[] bitmapBytes = iconMetadata.getData();
				if (bitmapBytes != null) {
					// decodeByteArray returns null for bytes it cannot decode, and the
					// empty-drawable fallback below then applies.
					result = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
				}
			} else if (resourceIndex.containsKey(channelId)){
				result = BitmapFactory.decodeResource(resources, resourceIndex.get(channelId));
			} else {
		        int resourceId = R.drawable.empty;
				if (channelId > -1) {
					resourceId = getChannelIconResourceId(channelId);
					resourceIndex.put(channelId, resourceId);
				} else {
	        		Log.d(TAG, "getIconResource missing " + wantedChannelId);
				}	
		        result = BitmapFactory.decodeResource(resources, resourceId);
			}
        } else {
    			// Before init completes there is no alias resolution and no downloaded data, only
    			// bundled drawables.
    			int resourceId = getChannelIconResourceId(wantedChannelId);
    			result = BitmapFactory.decodeResource(resources, resourceId);
        }

		if (result == null) { // In case the channel icon is missing
    		result = BitmapFactory.decodeResource(resources, R.drawable.empty);
 		}

		return result;
	}
	
	private int getChannelIconResourceId(long channelId) {
		int resourceId;
		Class res = R.drawable.class;
		try {
			// Channel 42 resolves to the field channelicon_42 of R.drawable. A missing field
			// throws, and the default icon is used instead.
			Field channelIcon = res.getField("channelicon_" + channelId);
			resourceId = channelIcon.getInt(null);
		} catch (Exception e) {
			Log.d(TAG, "channel id: " + channelId + " is missing");
			resourceId = R.drawable.channelicon_default;
		}
		
		return resourceId;
	}
	
	/** Background call to initialize channel icon service */
	public void init(List<IChannel> channelsList, boolean ownThread) {
		if (ownThread) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					init(channelsList);
				}
			});
			thread.start();
		} else {
			init(channelsList);
		}
	}
	
	/**
	 * Initialize channel icon service
	 * @param usedChannelsList a list of the channels that we want to use channel icons for
	 */
	public synchronized void init(List<IChannel> usedChannelsList) {
		if (state == State.None) {
			state = State.Initializing;

			// Remember changed channels icons so that we dont have to ask the DB for them
			List<IconMetadata > updatedIconsList = new ArrayList<IconMetadata>();
			
			// Locally kept unchanged channel icons, updated icons will be added to this list
			List<IconMetadata> channelIconsFromDatabase = new ArrayList<IconMetadata>();
			
			// List containing IconMetadata information, the returned XML from the server
			List<IconMetadata> channelIconsFromServer = null;
			
			// List containing IconMetadata information, our local XML 
			List<IconMetadata> localIconsList = null;
		
			/*
			 *  Remember metadata XML, this is served by the icons server and 
			 *  contains information about available channel icons and is used 
			 *  when fetching missing or new icon graphics.
			 */
			
			 // The path to the icon server comes from this serverXML 
			Element serverRoot;
			String baseURL;
			
			Cursor cursor = null;
			try {  
				// The server is asked only when updateTrigger says so. markUpdated runs only when
				// an icon list was parsed, so a failed fetch is asked for again next time.
				if (updateTrigger.isUpdateNeeded()) {
					// Get remote metadata 
					serverRoot = MetadataConverter.getIconsMetadataRootElement(httpGetByteArray(CHANNEL_ICON_SERVER_URL)); 			
					baseURL = MetadataConverter.getPath(serverRoot);
					
					channelIconsFromServer = MetadataConverter.parseIconsXML(serverRoot, baseURL);
					sameAs = MetadataConverter.parseSameAsXML(serverRoot);
					
					if (channelIconsFromServer != null) {
						updateTrigger.markUpdated();
					}
				} 
				
				// Get local metadata
				Element root = MetadataConverter.getIconsMetadataRootElement((getLocalResource(LOCAL_CHANNEL_ICONS_METADATA)));
				localIconsList = MetadataConverter.parseIconsXML(root, "");
				
				// Visit database and store it in a list
				String[] from = new String[] { ID , DATA, DATE_UPDATED};	
				cursor = databaseHelper.query("drawable", from, null, null, null);
			
				// Iterate through available channels and validate status
				while (cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex(ID));
					byte[] drawableByte = cursor.getBlob(cursor.getColumnIndex(DATA));
					String dateUpdated = cursor.getString(cursor.getColumnIndex(DATE_UPDATED));
					
					IconMetadata iconUpdate = new IconMetadata();
					iconUpdate.setId(id);
					iconUpdate.setData(drawableByte);
					iconUpdate.setDateUpdated(dateUpdated);
					
					channelIconsFromDatabase.add(iconUpdate);
				}
		
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch (Exception e) {
				// Any exception in this block, including a failed remote fetch, drops all database
				// rows. This run then serves only bundled icons.
				Log.e(TAG, "Failed to get locally stored icon list", e);
				channelIconsFromDatabase.clear();
			} finally {
				// The cursor was nulled after the normal close, so this only closes it on the
				// exception path.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			
			// Copy the list of subscribed channels
			Set<Long> usedChannelsIdSet = new HashSet<Long>();
			for (IChannel channel : usedChannelsList) {
				usedChannelsIdSet.add(channel.getId());
			}
	
			// Find out which icons needs update, iterate through updated channel icons
			if (channelIconsFromServer != null) {
				// Iterate through available channels
				for (IconMetadata serverChannelIcon : channelIconsFromServer) {
					Long channelId;
					try {
						channelId = Long.parseLong(serverChannelIcon.getId());
					} catch (NumberFormatException e) {
						channelId = -1L;
					}
					try {
						// Only icons for channels in usedChannelsList are fetched. Aliased
						// channels are skipped because they borrow another channel's icon.
						if ((channelId != -1) && (usedChannelsIdSet.contains(channelId))) {		
							// Is the channel icon already in the sameAs list, no need to continue
							if (!sameAs.containsKey(channelId)) {
		
								boolean doUpdate = false;
								
								// Check database 
								// Is channel icon newer
								IconMetadata localIcon = null;				
								// indexOf uses IconMetadata.equals, which compares ids only, so
								// the database row for the same channel is found whatever its
								// date.
								int databaseIndex = channelIconsFromDatabase.indexOf(serverChannelIcon);
								if (databaseIndex != -1) {
									localIcon = channelIconsFromDatabase.get(databaseIndex);
									// Any difference in the date strings triggers a download, not
									// just a newer date.
									if(!localIcon.getDateUpdated().equals(serverChannelIcon.getDateUpdated())) {					
										doUpdate = true;
									}else {
										doUpdate = false;
									}
									Log.d(TAG, "DB " + channelId + " update? " + doUpdate);
								} else if (localIconsList != null) {
									// Check local metadata resource
									int localIndex = localIconsList.indexOf(serverChannelIcon);
									if (localIndex != -1) {
										localIcon = localIconsList.get(localIndex);
										if(!localIcon.getDateUpdated().equals(serverChannelIcon.getDateUpdated())) {							
											doUpdate = true;
										}else {
											doUpdate = false;
										}
										Log.d(TAG, "Local " + channelId + " update? " + doUpdate);
									}
								}
									
								// If icon is not found create it
								if (localIcon == null) {						
									doUpdate = true;
								}
								
								// Here we know if channel icon needs update or not
								if (doUpdate) {
									// The image path is resolved against the server URL. An
									// absolute image URL replaces it entirely.
									URI uri = new URI(CHANNEL_ICON_SERVER_URL);
									uri = uri.resolve(serverChannelIcon.getImgURL());
									if (uri != null) {
										byte[] data = httpGetByteArray(uri.toString());
			
										// Null means a non-200 answer or an empty body. The old
										// database row, if any, is kept.
										if (data != null) {
											serverChannelIcon.setData(data);
											updatedIconsList.add(serverChannelIcon);
										}								
									}
								}						
							}
						}
					} catch (Exception e) {
						// This catch is per icon, so one failed download does not stop the rest.
						Log.e(TAG, "Failed to get icon, uri= " + serverChannelIcon.getImgURL(), e);
					}
				}
				
				// Update/Create new icons in local database
				// If any channel icon has been updated, everything in the database is overwritten
				// with the stored icons, the updated ones in their place
				if (!updatedIconsList.isEmpty()) {
					// Remove all values and add updated values 
					for (int i = 0; i < updatedIconsList.size(); i++) {
						IconMetadata tmp = updatedIconsList.get(i);
						if (channelIconsFromDatabase.contains(tmp)) {
							channelIconsFromDatabase.remove(tmp);
						}
						channelIconsFromDatabase.add(tmp); // Add it
					}

					// Store the merged icons in database
					storeUpdatedIconsInDb(channelIconsFromDatabase);
				}
			}
			

			// Using the HashMap here so we don't have to mess with the ArrayList functionality. 
			// Copy the contents of the ArrayList to the update HashMap.
			updatedChannelIcons = new HashMap<Long, IconMetadata>(); 
			for (int i = 0; i < channelIconsFromDatabase.size(); i++) {
				IconMetadata tmp = channelIconsFromDatabase.get(i);				
				updatedChannelIcons.put(Long.parseLong(tmp.getId()), tmp);
			}
			
			state = State.Initialized;
			
			Log.d(TAG, "Done with init");
				
		}
	}
	
	
	/**
	 * Get local resource as byte array
	 * @param id resource id
	 * @return byte array of resource
	 */
	private byte[] getLocalResource(int id) {
		InputStream is = resources.openRawResource(id);
		// The buffer is 1280 * 100 = 128,000 bytes. Its unread tail stays zero, and trim() below
		// strips those NUL characters along with whitespace.
		byte[] barray = new byte[1280 * 100];
		
		// Read localXml
		BufferedInputStream bufInputStream = null;
		try {
			bufInputStream = new BufferedInputStream(is);
			bufInputStream.read(barray);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufInputStream != null) {
				try {
					bufInputStream.close();
				} catch (Exception e) {
				}
			}
		}
	
		String xmlString = new String(barray).trim();
		// Carriage returns and line feeds are removed, so the parser receives the XML as a single
		// line.
		xmlString = xmlString.replaceAll("\\r|\\n", "");
		barray = xmlString.getBytes();
				
		return barray;
	}
	

	/** 
	 * Replace the stored icons in the database with the given ones
	 * @param list of changed icons 
	 */
	private void storeUpdatedIconsInDb(List<IconMetadata> list) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db != null) {
			try {
				db.beginTransaction();
					// The delete and the inserts share one transaction. If any insert throws, the
					// transaction is not marked successful and the old rows survive. Entries
					// without data are not written back.
					db.delete("drawable", null, null);
				for (IconMetadata iconUpdate : list) {	
					if (iconUpdate.getData() != null) {
						ContentValues values = new ContentValues();
						values.put(ID, iconUpdate.getId());
						values.put(DATA, iconUpdate.getData());
						values.put(DATE_UPDATED, iconUpdate.getDateUpdated());
						databaseHelper.insert(db, "drawable", values);
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, "Failed to store icons", e);
			} finally {
				if (db != null) {
				    db.endTransaction();
				}
			}
		} 			
	}	
	
	/**
	 * Convert inputstream to byte array 
	 * @param is inputstream
	 * @return byte array
	 */
	public byte[] inputStreamToBytes(InputStream is) {
		byte[] array = null;
		try {
			// available() only sizes the read chunk, capped at 1024. For example, 300 gives a
			// 300-byte chunk, and 0 or less gives 1024. The loop still reads to end of stream.
			int available = is.available();
			if (available <= 0) {
				available = 1024;
			}
			int datasize = Math.min(1024, available);
			byte[] data = new byte[datasize];
			int nbytes = is.read(data);

			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			while (nbytes > 0) {
				baf.append(data, 0, nbytes);
				nbytes = is.read(data);
			}
			// An empty stream returns null, not an empty array.
			if (baf.length() > 0) array = baf.toByteArray();
			
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}

		return array;
	}		

	
	
	/**
	 * Get data using HTTP
	 * @param request containing URL
	 * @return response from server
	 */
	public byte[] httpGetByteArray(String request) {
		byte[] data = null;
		InputStream is = null;

		Log.d(TAG, "request" + "="+request);
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(request);
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			byte[] byteArray = inputStreamToBytes(is);
						
			// Only a 200 answer is data; an error page is neither metadata nor an icon
			if (byteArray != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				data = byteArray;
			}
		} catch(Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {	}
			}
		}
		
		return data;
	}
}
