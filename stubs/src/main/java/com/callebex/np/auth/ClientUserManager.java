package com.callebex.np.auth;

/**
 * Stand-in for the NP framework's holder of the logged-in user on the client; never null.
 */
public class ClientUserManager {
	private static Userruninfo currentUser = new Userruninfo();

	public static Userruninfo getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(Userruninfo user) {
		currentUser = user;
	}
}
