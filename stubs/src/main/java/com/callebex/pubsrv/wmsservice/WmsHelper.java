package com.callebex.pubsrv.wmsservice;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

/**
 * Stand-in for the warehouse management system (WMS) interface, a server that is not rebuilt: a
 * document sent to it is kept in its inbox (wms_inbox), as the WMS would take it.
 */
public class WmsHelper {
	/** Whether the entry works with the WMS: it has a storage the WMS keeps (wmsflag 1). */
	public static boolean checkConfig(String entryid) {
		try {
			return new RemotesqlHelper().doSelect("select 1 from bms_st_def where entryid = ? and wmsflag = 1", Arrays.asList(entryid), 0, 1)
					.getRowCount() > 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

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
