package com.callebex.npbusi.sacon.bms_sa_con_backexec;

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
import com.callebex.npbusi.sales.bms_sa_con.Sa_con_dtl_mde_dbprocess;

import java.sql.Connection;

/**
 * 销售订单回退执行.回退: undoes deliveries made of sales orders (parameters salesid0.. =
 * "salesid,type"). A delivery typed in by hand, or with a line already booked out of stock or
 * with a formal move, is refused. Otherwise its temporary stock-outs and moves go (for a confirmed one
 * also its temporary settlement and its debt), its lines'
 * quantities go back to their order lines (accstqty; a line no longer done), the goods lines that
 * 订单执行 executed are unexecuted with their stock reserved again, an executed order becomes formal
 * again, and the delivery is deleted, so that the order can be executed anew.
 */
public class Bms_sales_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			for (NVPair p : ((ParamCommand) request.commandAt(1)).getNvpairs()) {
				String salesid = p.getValue().split(",")[0];
				DBTableModel doc = select(conn, "select comefrom, usestatus from bms_sa_doc where salesid = ?", salesid);
				if (doc.getRowCount() == 0 || "1".equals(doc.getItemValue(0, "comefrom"))) {
					throw new Exception("发货单" + salesid + "不是由订单生成的");
				}
				DBTableModel lines = select(conn, "select salesdtlid, sadtlidmodel, goodsqty from bms_sa_dtl where salesid = ?", salesid);
				for (int i = 0; i < lines.getRowCount(); i++) {
					String dtlid = lines.getItemValue(i, "salesdtlid");
					String model = lines.getItemValue(i, "sadtlidmodel");
					if (select(conn, "select 1 from bms_st_io_doc where sourcetable = 2 and comefrom = 3 and sourceid = ?", dtlid).getRowCount() > 0) {
						throw new Exception("发货单" + salesid + "的细单" + dtlid + "已经出库记账，不允许回退");
					}
					if (select(conn, "select 1 from bms_mv_dtl a join bms_mv_doc b on a.moveid = b.moveid where a.websourceid = ? and nvl(b.usestatus, 0) <> 0",
							model).getRowCount() > 0) {
						throw new Exception("发货单" + salesid + "的细单" + dtlid + "的移库单不是临时状态，不允许回退");
					}
					if ("1".equals(doc.getItemValue(0, "usestatus"))) {
						com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde_dbprocess.dropLine(conn, dtlid);
					} else {
						update(conn, "delete from bms_st_io_doc_tmp where sourcetable = 2 and comefrom = 3 and sourceid = ?", dtlid);
					}
					update(conn, "delete from bms_mv_dtl where websourceid = ?", model);
					Sa_con_dtl_mde_dbprocess.unexecute(conn, dtlid);
					update(conn, "update bms_sa_con_dtl set accstqty = nvl(accstqty, 0) - ? where condtlid = ?", lines.getItemValue(i, "goodsqty"), model);
					update(conn, "update bms_sa_con_dtl set usestatus = 0 where condtlid = ? and usestatus = 1 and nvl(accstqty, 0) < goodsqty", model);
					update(conn, "update bms_sa_con_doc set usestatus = 2 where usestatus = 3 and conid = (select conid from bms_sa_con_dtl where condtlid = ?)",
							model);
				}
				update(conn, "delete from bms_mv_doc d where not exists(select 1 from bms_mv_dtl a where a.moveid = d.moveid)");
				update(conn, "delete from bms_sa_dtl where salesid = ?", salesid);
				update(conn, "delete from bms_sa_doc where salesid = ?", salesid);
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
