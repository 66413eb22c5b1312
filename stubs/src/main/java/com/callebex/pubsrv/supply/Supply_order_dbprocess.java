package com.callebex.pubsrv.supply;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Stand-in for the purchasing module of the partner units: 生成德康采购订单 and 生成德康京润采购订单
 * make, of a formal delivery, the partner unit's purchase order (bms_su_con_doc/dtl) of its lines.
 */
public class Supply_order_dbprocess extends RequestProcessorAdapter {
	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			String salesid = ((StringCommand) request.commandAt(1)).getString();
			try (PreparedStatement ps = conn.prepareStatement("select 1 from bms_sa_doc where salesid = ? and usestatus = 1")) {
				ps.setString(1, salesid);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new Exception("发货单不是正式状态，不能转单");
					}
				}
			}
			long suconid;
			try (PreparedStatement ps = conn.prepareStatement("select bms_su_con_doc_seq.nextval from dual"); ResultSet rs = ps.executeQuery()) {
				rs.next();
				suconid = rs.getLong(1);
			}
			try (PreparedStatement ps = conn.prepareStatement("insert into bms_su_con_doc(suconid, sourcesalesid, unitname, inputmanid, credate)"
					+ " values(?, ?, ?, ?, sysdate)")) {
				ps.setLong(1, suconid);
				ps.setString(2, salesid);
				ps.setString(3, command.contains("京润") ? "德康京润" : "德康");
				ps.setString(4, ui.getUserid());
				ps.executeUpdate();
			}
			try (PreparedStatement ps = conn.prepareStatement("insert into bms_su_con_dtl(sucondtlid, suconid, goodsid, goodsqty, unitprice)"
					+ " select bms_su_con_dtl_seq.nextval, ?, goodsid, goodsqty, unitprice from bms_sa_dtl where salesid = ? and nvl(correctflag, 0) = 0")) {
				ps.setLong(1, suconid);
				ps.setString(2, salesid);
				ps.executeUpdate();
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
