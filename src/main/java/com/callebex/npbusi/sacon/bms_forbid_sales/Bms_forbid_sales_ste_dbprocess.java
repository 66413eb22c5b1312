/*
 * Dispatches on the command string of the first request command. The check branch counts matching
 * confirmed rows in two places: forbid documents with their customer and goods lists, and rules
 * with their customer and goods sets. The status branches update each row of the data command sent
 * and write the outcome back into that same model. A row that fails does not stop the others, and
 * the whole model is returned.
 */
package com.callebex.npbusi.sacon.bms_forbid_sales;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;

/**
 * Forbidden/limited sales rules (bms_forbid_sales: usestatus 2 temporary, 1 confirmed, 0 void):
 * 禁销限销确定 takes each listed rule from 2 to 1 and 禁销限销作废 from 1 to 0, answering per rule
 * its message and status; 禁销限销判断 answers "true" when the customer may buy the goods, "false"
 * when a confirmed forbid document or rule of the entry (any entry when none is given) covers both.
 */
public class Bms_forbid_sales_ste_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			if (command.equals("禁销限销判断")) {
				ParamCommand pc = (ParamCommand) request.commandAt(1);
				// A missing entryid becomes empty and then binds as null, which turns the entry
				// condition off.
				String entryid = pc.getValue("entryid") == null ? "" : pc.getValue("entryid");
				// The first two ? marks both take the entry id, so (? is null or d.entryid = ?)
				// matches every entry when the id is null.
				SelectHelper sh = new SelectHelper("select count(*) n from bms_forbid_sales_doc d where d.usestatus = 1 and (? is null or d.entryid = ?)"
						+ " and exists(select 1 from bms_forbid_sales_custom c where c.forbidid = d.forbidid and c.customid = ?)"
						+ " and exists(select 1 from bms_forbid_sales_good g where g.forbidid = d.forbidid and g.goodsid = ?)");
				String[] args = { entryid, entryid, pc.getValue("customid"), pc.getValue("goodsid") };
				for (String a : args) {
					// Empty strings bind as null. An empty customid or goodsid then compares with
					// null and matches no row.
					sh.bindParam(a.length() == 0 ? null : a);
				}
				// Any count other than "0" marks the pair as forbidden.
				boolean forbidden = !"0".equals(sh.executeSelect(conn, 0, 1).getItemValue(0, "n"));
				sh = new SelectHelper("select count(*) n from bms_forbid_sales r where r.usestatus = 1 and (? is null or r.entryid = ?)"
						+ " and exists(select 1 from pub_custom_set_dtl c where c.setid = r.customsetid and c.customid = ?)"
						+ " and exists(select 1 from pub_goods_set_dtl g where g.setid = r.goodssetid and g.goodsid = ?)");
				// The same four values are bound again in the same order, because both statements
				// lay out their marks alike.
				for (String a : args) {
					sh.bindParam(a.length() == 0 ? null : a);
				}
				// Either source alone is enough to forbid the sale.
				forbidden = forbidden || !"0".equals(sh.executeSelect(conn, 0, 1).getItemValue(0, "n"));
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(new StringCommand(forbidden ? "false" : "true"));
				return 0;
			}
			boolean confirm = command.equals("Bms_forbid_sales_ste.禁销限销确定");
			if (!confirm && !command.equals("Bms_forbid_sales_ste.禁销限销作废")) {
				throw new Exception("服务器命令错误:" + command);
			}
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			for (int i = 0; i < rows.getRowCount(); i++) {
				UpdateHelper uh = new UpdateHelper("update bms_forbid_sales set usestatus = ? where forbidid = ? and usestatus = ?");
				// Binds the new status, the rule id and the expected old status; confirm, for
				// example, binds 1, the id, then 2.
				uh.bindParam(confirm ? "1" : "0");
				uh.bindParam(rows.getItemValue(i, "forbidid"));
				uh.bindParam(confirm ? "2" : "1");
				boolean done = uh.executeUpdate(conn) > 0;
				rows.setItemValue(i, "message", done ? "+OK" : confirm ? "不是临时状态，不能确定" : "不是确定状态，不能作废");
				// usestatus is set to empty when the update matched nothing, so the client can
				// tell failed rows apart.
				rows.setItemValue(i, "usestatus", done ? (confirm ? "1" : "0") : "");
			}
			DataCommand dc = new DataCommand();
			dc.setDbmodel(rows);
			response.addCommand(new StringCommand("+OK"));
			response.addCommand(dc);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
