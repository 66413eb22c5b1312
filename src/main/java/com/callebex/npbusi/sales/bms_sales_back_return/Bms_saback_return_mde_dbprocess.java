package com.callebex.npbusi.sales.bms_sales_back_return;

import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde_dbprocess;

import java.sql.Connection;

/**
 * 回退销退业务: the returns made of a return goods receipt, the one given and all made of the same
 * receipt, are rolled back as deliveries are and voided (usestatus 0, lines correctflag 1, so the sold
 * lines may be returned again), and the receipt is open again (usestatus 2).
 */
public class Bms_saback_return_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String salesid = ((StringCommand) request.commandAt(1)).getString();
			DBTableModel made = select(conn, "select b.rgid, b.salesid from bms_sabk_strg_tmp a join bms_sabk_strg_tmp b on a.rgid = b.rgid where a.salesid = ?",
					salesid);
			if (made.getRowCount() == 0) {
				throw new Exception("销退单不是由销退收货生成的");
			}
			for (int i = 0; i < made.getRowCount(); i++) {
				String result = Bms_sales_mde_dbprocess.unconfirm(conn, made.getItemValue(i, "salesid"));
				if (!result.startsWith("+OK")) {
					throw new Exception("销退单" + made.getItemValue(i, "salesid") + result.replaceFirst("^-ERROR发货单", ""));
				}
				update(conn, "update bms_sa_doc set usestatus = 0 where salesid = ?", made.getItemValue(i, "salesid"));
				update(conn, "update bms_sa_dtl set correctflag = 1 where salesid = ?", made.getItemValue(i, "salesid"));
			}
			update(conn, "delete from bms_sabk_strg_tmp where rgid = ?", made.getItemValue(0, "rgid"));
			update(conn, "update bms_st_rg_doc set usestatus = 2 where rgid = ?", made.getItemValue(0, "rgid"));
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
