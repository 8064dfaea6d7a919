package com.pelrero.channeliconprovider;

/**
 * Channel Icon service Channel
 *
 */
public interface IChannel 
{
	/**
	 * Get Id
	 * @return channel id
	 */
	public long getId(); 

	/**
	 * Set Id
	 * @param id channel id 
	 */
	public void setId(long id);

	/**
	 * Get sort order
	 * @return sort order
	 */
	public int getSortOrder();

	/**
	 * Set sort order
	 * @param sortOrder sort order
	 */
	public void setSortOrder(int sortOrder);

}
