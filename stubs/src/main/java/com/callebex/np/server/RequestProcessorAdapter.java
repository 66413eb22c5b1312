package com.callebex.np.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;

import java.sql.Connection;

/**
 * Stand-in for the NP framework's server command handler. The host gives it the request's
 * connection; the host commits after process unless the processor closed it, and rolls back on an
 * exception.
 */
public class RequestProcessorAdapter {
	private Connection connection;

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Adds nothing; the host answers an error text for a request left without a reply. */
	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		return 0;
	}
}
