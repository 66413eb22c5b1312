/*
 * Sets qualityprintflag on each delivery line sent in the second command and answers +OK.
 */
package com.callebex.npbusi.sales.quchkprint;

import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;

/**
 * 打印质检单.updateflag: the delivery lines whose quality sheets were printed are marked so
 * (qualityprintflag 1).
 */
public class Print_quality_ste_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		DBTableModel lines = ((DataCommand) request.commandAt(1)).getDbmodel();
		for (int i = 0; i < lines.getRowCount(); i++) {
			// One update per line, keyed by salesdtlid; an id that matches no line changes nothing
			// and is not reported.
			update(getConnection(), "update bms_sa_dtl set qualityprintflag = 1 where salesdtlid = ?", lines.getItemValue(i, "salesdtlid"));
		}
		// The reply is +OK however many lines were updated.
		response.addCommand(new StringCommand("+OK"));
		return 0;
	}
}
