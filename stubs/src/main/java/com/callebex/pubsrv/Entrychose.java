package com.callebex.pubsrv;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;

/**
 * Stand-in for the maker's shared services (pubsrv): the choice of the independent unit (entry)
 * the current user works in. The default is the entry chosen at login.
 */
public class Entrychose {
	private static Userruninfo loginuser;
	private static String entryid;
	private static String entryname;

	/** Sets the current user's entry back to the one chosen at login. */
	public static void setDefaultUserEntryInfo() {
		Userruninfo user = ClientUserManager.getCurrentUser();
		if (user != loginuser) {
			loginuser = user;
			entryid = user.getEntryid();
			entryname = user.getEntryname();
		}
		user.setEntryid(entryid);
		user.setEntryname(entryname);
	}
}
