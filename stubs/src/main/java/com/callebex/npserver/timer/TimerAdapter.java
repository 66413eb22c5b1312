package com.callebex.npserver.timer;

import com.callebex.npserver.Npserver;

import java.sql.Connection;

/**
 * Stand-in for the NP server's timer base: the host runs onTimer each day at getSecond() seconds
 * after midnight for a timer of type 每天执行一次, else every getSecond() seconds; the timer commits
 * or rolls back and closes the connections it takes.
 */
public abstract class TimerAdapter {
	public abstract String getName();

	public abstract String getType();

	public abstract long getSecond();

	public abstract void onTimer();

	public Connection getConnection() throws Exception {
		return Npserver.getConnection();
	}
}
