package com.callebex.npbusi.sales.bms_group_sa_doc;

import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Cross-entry deliveries (跨独立单元开票.*) are deliveries of their own entry: each command does what
 * the delivery screen's does, answered with +OK before the rows. 生成发票信息 writes an invoice's
 * fields (invno, invcode, invdate…, those the table has) to the rows of the named table (a
 * view: its base table) that meet each ID_ condition (a column of the table = a value; = null, as
 * the totals row sends, or another condition, such as 1=2, meets no row); an invoice number taken
 * from a setting (setid_) moves the setting on to the next number.
 */
public class Bms_sales_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			String command = ((StringCommand) request.commandAt(0)).getString();
			if (command.equals("生成发票信息")) {
				invoice(getConnection(), request);
				response.addCommand(new StringCommand("+OK"));
				return 0;
			}
			String action = command.substring(command.indexOf('.') + 1);
			ClientRequest delivery = new ClientRequest((action.startsWith("doBackSubmit") ? "Bms_sales_mde.销售发货单管理." : "Bms_sales_mde.") + action);
			for (int i = 1; i < request.getCommandCount(); i++) {
				delivery.addCommand(request.commandAt(i));
			}
			RequestProcessorAdapter handler = action.equals("销售发货单确定") ? new Bms_sales_confirm_dbprocess()
					: new com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde_dbprocess();
			handler.setConnection(getConnection());
			ServerResponse reply = new ServerResponse();
			handler.process(ui, delivery, reply);
			if (!(reply.commandAt(0) instanceof StringCommand)) {
				response.addCommand(new StringCommand("+OK"));
			}
			for (int i = 0; i < reply.getCommandCount(); i++) {
				response.addCommand(reply.commandAt(i));
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void invoice(Connection conn, ClientRequest request) throws Exception {
		String table = ((StringCommand) request.commandAt(1)).getString();
		try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
			if (!rs.next() || !table.toUpperCase().equals(rs.getString("TABLE_NAME"))) {
				throw new Exception(table + "不存在");
			}
			if (rs.getString("REMARKS") != null && rs.getString("REMARKS").length() > 0) {
				table = rs.getString("REMARKS");
			}
		}
		DBTableModel columns = select(conn, "select * from " + table + " where 1=2");
		List<String> sets = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (NVPair p : ((ParamCommand) request.commandAt(3)).getNvpairs()) {
			if (columns.getColumnindex(p.getName()) >= 0) {
				sets.add(p.getName() + " = ?");
				values.add(p.getValue());
			}
		}
		if (sets.isEmpty()) {
			throw new Exception(table + "没有发票字段");
		}
		for (NVPair p : ((ParamCommand) request.commandAt(2)).getNvpairs()) {
			String[] condition = p.getValue().split("=", 2);
			if (condition.length == 2 && columns.getColumnindex(condition[0].trim()) >= 0) {
				List<String> args = new ArrayList<String>(values);
				args.add("null".equalsIgnoreCase(condition[1].trim()) ? null : condition[1].trim());
				update(conn, "update " + table + " set " + String.join(", ", sets) + " where " + condition[0].trim() + " = ?", args.toArray(new String[0]));
			}
		}
		Set<String> setids = new LinkedHashSet<String>();
		for (NVPair p : request.getCommandCount() > 4 ? ((ParamCommand) request.commandAt(4)).getNvpairs() : new ArrayList<NVPair>()) {
			if (p.getName().startsWith("setid_")) {
				setids.add(p.getValue());
			}
		}
		for (String setid : setids) {
			update(conn, "update bms_invoice_no_set set curinvoiceno = lpad(to_char(cast(curinvoiceno as number(20)) + 1), greatest(nvl(invoicelen, 0),"
					+ " length(to_char(cast(curinvoiceno as number(20)) + 1))), '0') where setid = ?", setid);
		}
	}
}
