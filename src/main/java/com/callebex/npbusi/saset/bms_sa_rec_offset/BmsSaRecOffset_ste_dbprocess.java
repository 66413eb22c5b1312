package com.callebex.npbusi.saset.bms_sa_rec_offset;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npbusi.saset.bms_sa_rec_offset.entity.SaRec;
import com.callebex.npbusi.saset.bms_sa_rec_offset.entity.SaRecDtl;
import com.callebex.npbusi.saset.bms_sa_rec_offset.entity.SaSettleDtl;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * 销售收款冲调管理.销售收款红冲: each line sent (saRecID, saRecDtlID, saSettleDtlID, the amount) gets its
 * reversing line (冲单) of that amount and becomes the original (correctflag 1). The reversing lines of
 * one receipt go into one header: the receipt itself for a prepayment, else one copy of it.
 */
public class BmsSaRecOffset_ste_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		Connection conn = getConnection();
		DBTableModel lines = ((DataCommand) request.commandAt(1)).getDbmodel();
		Map<String, SaRec> headers = new HashMap<String, SaRec>();
		for (int i = 0; i < lines.getRowCount(); i++) {
			String sarecid = lines.getItemValue(i, "saRecID");
			if (!headers.containsKey(sarecid)) {
				headers.put(sarecid, new SaRec(conn, ui, sarecid).setOffer());
			}
			SaRecDtl line = new SaRecDtl(conn, ui, lines.getItemValue(i, "saRecDtlID"));
			line.setOffer(headers.get(sarecid).getSaRecID(), new SaSettleDtl(conn, ui, lines.getItemValue(i, "saSettleDtlID")),
					lines.getItemValue(i, "total_line"), headers.get(sarecid));
			line.setCorrectflag("1");
		}
		response.addCommand(new StringCommand("+OK"));
		return 0;
	}
}
