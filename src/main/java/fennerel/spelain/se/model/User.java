/*
 * Holds one account's credentials, storage figures and flags, and saves or loads it as a
 * serialized object through PersistentFileManager with id code 0. rememberMe writes the whole
 * object. isUserSaved first loads the stored name, password and auto-login flag into this
 * instance, then reports whether a name is present.
 */
package fennerel.spelain.se.model;

import java.io.Serializable;

import fennerel.spelain.se.soap.PersistentFileManager;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String password;
	private long storageFree;
	private long storageTotal;
	private String title;

	
	/**
	 * Package-visible but not transient, so it is serialized with the object and kept by
	 * rememberMe.
	 */
	boolean autoLogin;
	private boolean pvrBox;//Indicate if usr is with PvrBox
	
	public String toString() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getStorageTotal() {
		return storageTotal;
	}

	public void setStorageTotal(long storageTotal) {
		this.storageTotal = storageTotal;
	}

	public long getStorageFree() {
		return storageFree;
	}

	public void setStorageFree(long storageFree) {
		this.storageFree = storageFree;
	}

	public void setNeedAutoLogin(boolean autologin) {
		this.autoLogin = autologin ;
	}

	/**
	 * Has the side effect of overwriting those three fields. When nothing is stored they stay as
	 * they were, so a name set earlier still gives true.
	 */
	public boolean isUserSaved() {
		readAccoutInformation();
		return getName() != null;
	}
	public boolean isNeedAutoLogin() {
		return autoLogin;
	}
	private void readAccoutInformation() {
		PersistentFileManager storage = new PersistentFileManager();
		storage.setIdCode(0);
		User storedUser = (User) storage.getContents();
		if (storedUser != null) {
			setName(storedUser.getName());
			setPassword(storedUser.getPassword());
			this.setNeedAutoLogin(storedUser.isNeedAutoLogin());
		}
	}
	
	public void rememberMe() {
		PersistentFileManager storage = new PersistentFileManager();
		storage.setIdCode(0);
		storage.setContents(this);
		storage.commit();
	}

	public void setPvrBox(boolean pvrbox) {
		this.pvrBox = pvrbox;
	}
	public boolean isPvrBox() {
		return pvrBox;
	}

	public void setTitle(String title) {
		this.title=title;
	}
	/**
	 * Falls back to the account name when no title has been set.
	 */
	public String getTitle() {
		return (title==null?getName():title);
	}
}
