package com.pelrero.channeliconprovider;

/**
 * The IconMetadata class is a POJO class providing handling of Channel icon 
 * update information.
 * 
 * Each entry in the update information list contains the following areas:
 *  	String file 		= name of the channel icon file (with extension)
 *  	String id 			= service id of the channel that will be associated with this icon 
 *  	String dateUpdated 	= last time the information on this entry was updated
 *  	String path			= base path of the channel icon file
 *  
 *
 */
public class IconMetadata {
	/**
	 * Equality and hash use the id only. The service relies on this in indexOf, contains and
	 * remove to match rows for the same channel.
	 */
	String file;
	String id;
	String dateUpdated;
	String path;
	byte[] data;

	
	/**
	 * Constructor
	 * @param id
	 */
	public IconMetadata(long id) {
		setId(String.valueOf(id));
	}
	
	/**
	 * Constructor
	 * @param path
	 */
	public IconMetadata(String path) {
		this.path = path;
	}
	
	/**
	 * Constructor
	 */
	public IconMetadata() {
		
	}

	/**
	 * Get id
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set id
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Get image URL
	 * @return image URL
	 */
	public String getImgURL() {
		// For path "icons" and file "1.png" this gives "icons/1.png". An empty path gives
		// "/1.png", which the service resolves against the server URL.
		return (path + "/" + file);
	}

	/**
	 * Set image file name
	 * @param file
	 */
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Get date updated
	 * @return date updated
	 */
	public String getDateUpdated() {
		return dateUpdated;
	}

	/**
	 * Set date updated
	 * @param dateUpdated date updated
	 */
	public void setDateUpdated(String dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	/**
	 * Is IconMetadata valid? 
	 * @return valid
	 */
	public boolean isValid() {
		return (path != null) && (id != null) && (file != null) && (dateUpdated != null);
	}

	/**
	 * Set channel icon binary data 
	 * @param data bytes
	 */
	public void setData(byte[] data) {
		this.data = data;		
	}


	/**
	 * Get binary channel icon data 
	 */
	public byte[] getData() {
		return data;		
	}
	
    /**
     * Compare equality on id 
     */
	@Override
	public boolean equals(Object o) {
		if (o instanceof IconMetadata) {
			IconMetadata other = (IconMetadata)o;
			// Both ids must be non-null, otherwise this throws.
			return other.id.equals(id);
		}
		return false;
	}

	/**
	 * Return hashCode
	 */
	@Override 
	public int hashCode() {
		// The id must be numeric, otherwise new Long throws NumberFormatException. The ids "7" and
		// "007" hash alike but are not equal.
		return new Long(id).hashCode();
	}	
}
