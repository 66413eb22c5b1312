package com.callebex.pubsrv.entryChoose;

/**
 * Stand-in for the maker's shared services (pubsrv): the independent unit (entry) a model works
 * in.
 */
public class Entry {
	private final String entryid;
	private final String entryname;

	public Entry(String entryid, String entryname) {
		this.entryid = entryid == null ? "" : entryid;
		this.entryname = entryname == null ? "" : entryname;
	}

	public String getEntryid() {
		return entryid;
	}

	public String getEntryname() {
		return entryname;
	}

	/** True when the session has no entry. */
	public boolean isNull() {
		return entryid.length() == 0;
	}
}
