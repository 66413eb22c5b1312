package com.callebex.pubsrv.entryChoose;

/**
 * Stand-in for the maker's shared services (pubsrv): a model that works in a chosen entry.
 */
public interface EntryChoosable {
	Entry getEntry();
}
