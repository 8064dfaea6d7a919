/*
 * Wraps a list of User objects so the whole list can be serialized through PersistentFileManager
 * with id code 1, separate from the single account kept under id code 0.
 */
package fennerel.spelain.se.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.soap.PersistentFileManager;

public class Users implements Serializable{

	private static final long serialVersionUID = -4247339152245620532L;
	
	ArrayList<User> users= new ArrayList<User>();

	public ArrayList<User> getUsers() {
		return users;
	}

	/**
	 * Returns null, not an empty list, when nothing has been stored.
	 */
	public static ArrayList<User> readAccoutsInformation() {
		PersistentFileManager storage = new PersistentFileManager();
		storage.setIdCode(1);
		Users users = (Users) storage.getContents();		
		return users!=null?users.getUsers():null;
	}
	public static void saveAccoutsInformation(List<User> usersList) {
		PersistentFileManager storage = new PersistentFileManager();
		storage.setIdCode(1);
		Users users= new Users();
		// The given users are copied into a fresh wrapper, and that wrapper is the object handed
		// to storage.
		users.getUsers().addAll(usersList);
		storage.setContents(users);
		storage.commit();
	}
	
}
