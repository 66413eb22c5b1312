package com.callebex.np.gui.control;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;

/**
 * Stand-in for the NP framework's second accessor of the logged-in user.
 */
public class UserManager {
	public static Userruninfo getCurrentUser() {
		return ClientUserManager.getCurrentUser();
	}
}
