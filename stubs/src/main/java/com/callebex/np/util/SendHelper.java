package com.callebex.np.util;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.npserver.Npserver;

/**
 * Stand-in for the NP framework's client transport: hands the request to the in-process server
 * host (DefaultNPParam.debug=1) as the current user.
 */
public class SendHelper {
	public static ServerResponse sendRequest(ClientRequest request) {
		return Npserver.process(ClientUserManager.getCurrentUser(), request);
	}
}
