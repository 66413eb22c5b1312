package com.callebex.npbusi.sales.bms_sales_back;

import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde_dbprocess;
import com.callebex.npserver.Npserver;

import java.sql.Connection;

/**
 * Sales returns (bms_sa_doc rows of satypeid 2 whose lines carry negative quantities) go the way of
 * deliveries:
 * <ul>
 * <li>销售退货单管理 saves the rows, each line keeping the sold line it was taken from (sadtlid1), whose
 * returnable quantity (bms_fetch_tick_v) it lessens.</li>
 * <li>销售退货单确定, 回退确定 (not of returns made from a goods receipt) and 作废 run the delivery's
 * confirm, roll-back and void, so the settlement, stock and debt go negative; each row answers its
 * message and the return's confirm columns.</li>
 * <li>销售退货单管理.查询原销售单赠品信息: the gift lines (price 0) of a delivery, one a line.</li>
 * </ul>
 */
public class Bms_sales_back_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			if (command.equals("Bms_sales_back_mde.销售退货单管理")) {
				Npserver.save(conn, request, response);
				DBTableModel lines = request.getCommandCount() > 2 ? ((DataCommand) request.commandAt(2)).getDbmodel() : new DBTableModel();
				for (int i = 0; i < lines.getRowCount(); i++) {
					String sold = lines.getItemValue(i, "sadtlid1");
					if (sold.length() == 0 || lines.getdbStatus(i) == 3) {
						continue;
					}
					update(conn, "update bms_sa_dtl set sadtlidmodel = ? where salesdtlid = ?", sold, lines.getItemValue(i, "salesdtlid"));
				}
				return 0;
			}
			if (command.equals("销售退货单管理.查询原销售单赠品信息")) {
				DBTableModel gifts = select(conn, "select goodsname, goodsqty, goodsunit from bms_sa_dtl_v where salesid = ? and unitprice = 0"
						+ " and nvl(correctflag, 0) = 0 order by salesdtlid", ((StringCommand) request.commandAt(1)).getString());
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < gifts.getRowCount(); i++) {
					text.append(gifts.getItemValue(i, "goodsname")).append(" ").append(DecimalHelper.trimZero(gifts.getItemValue(i, "goodsqty")))
							.append(gifts.getItemValue(i, "goodsunit")).append("\n");
				}
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(new StringCommand(text.toString()));
				return 0;
			}
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			for (int i = 0; i < rows.getRowCount(); i++) {
				String salesid = rows.getItemValue(i, "salesid");
				String message;
				if (command.endsWith("销售退货单作废")) {
					message = Bms_sales_mde_dbprocess.invalid(conn, rows.getItemValue(i, "salesdtlid"));
				} else if (select(conn, "select 1 from bms_sa_doc where salesid = ? and satypeid = 2", salesid).getRowCount() == 0) {
					message = "-ERROR不是销售退货单";
				} else if (command.endsWith("销售退货单确定")) {
					message = Bms_sales_confirm_dbprocess.confirm(conn, ui, salesid, rows.getItemValue(i, "autokeep"));
				} else if (select(conn, "select 1 from bms_sa_doc where salesid = ? and rgid is not null", salesid).getRowCount() > 0) {
					message = "-ERROR由收货生成的退货单不能回退确定";
				} else {
					message = Bms_sales_mde_dbprocess.unconfirm(conn, salesid);
				}
				rows.setItemValue(i, "message", message);
				if (!command.endsWith("销售退货单作废")) {
					DBTableModel doc = select(conn, "select usestatus, confirmaname, confirmdate, confirmanid from bms_sabk_doc_v where salesid = ?", salesid);
					for (int c = 0; c < doc.getRowCount(); c++) {
						for (String col : new String[] { "usestatus", "confirmaname", "confirmdate", "confirmanid" }) {
							rows.setItemValue(i, col, doc.getItemValue(c, col));
						}
					}
				}
			}
			response.addCommand(new StringCommand("+OK"));
			DataCommand dc = new DataCommand();
			dc.setDbmodel(rows);
			response.addCommand(dc);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
