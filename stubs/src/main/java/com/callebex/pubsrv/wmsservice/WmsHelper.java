package com.callebex.pubsrv.wmsservice;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Stand-in for the warehouse management system (WMS) interface, a server that is not rebuilt: a
 * document sent to it is kept in its inbox (wms_inbox), as the WMS would take it.
 */
public class WmsHelper {
	public static void send(Connection conn, String sourcetable, String sourceid, String xml) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
				"insert into wms_inbox(msgid, sourcetable, sourceid, xml, credate) values(wms_inbox_seq.nextval, ?, ?, ?, sysdate)")) {
			ps.setString(1, sourcetable);
			ps.setString(2, sourceid);
			ps.setString(3, xml);
			ps.executeUpdate();
		}
	}
}
