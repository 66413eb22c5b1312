/*
 * Static JDBC helpers for bms_tr_fetch_dtl_st, which links a sales-return detail line to a
 * storage. One helper inserts such a row and resolves its physical store through bms_st_def; the
 * other deletes every row of a detail. Both work on the Connection passed in.
 */
package com.callebex.npbusi.sales.bms_tr_fetch;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;
import java.sql.SQLException;

public class GenToWmsStorageHelper {

	/**
	 * 为销退申请明细生成库种记录
	 * @param conn
	 * @param curUser
	 * @param fetchdtlid
	 * @param storageid
	 */
	public static void genStorageRecord(Connection conn, Userruninfo curUser,
			String fetchdtlid, String storageid) throws SQLException {
		// Binds the detail id, storage id, current user and server sysdate first; storerid is
		// bound last, after its lookup.
		InsertHelper insertHelper = new InsertHelper("bms_tr_fetch_dtl_st");
		insertHelper.bindParam("fetchdtlid", fetchdtlid);
		insertHelper.bindParam("storageid", storageid);
		insertHelper.bindParam("inputmanid", curUser.getUserid());
		insertHelper.bindSysdate("credate");
		//根据库种ID查询库点ID
		String sql="select a.phystoreid from bms_st_def a where a.storageid=?";
		SelectHelper selectHelper = new SelectHelper(sql);
		selectHelper.bindParam(storageid);
		// Looks up at most one phystoreid for the storage. If none is found, storerid is bound as
		// null and the insert still runs; SQL errors propagate as SQLException.
		DBTableModel defmodel = selectHelper.executeSelect(conn,0,1);
		String storerid = null;
		if(defmodel!=null&&defmodel.getRowCount()>0){
			storerid = defmodel.getItemValue(0,"phystoreid");
		}
		insertHelper.bindParam("storerid", storerid);
		insertHelper.executeInsert(conn);
	}
	/**
	 * 明细删除
	 * @param conn
	 * @param fetchdtlid
	 */
	public static void delStorageRecord(Connection conn, String fetchdtlid) {
		// Removes all storage rows of the given detail line.
		String sql = "delete from bms_tr_fetch_dtl_st where fetchdtlid = ?";
		UpdateHelper updateHelper = new UpdateHelper(sql);
		updateHelper.bindParam(fetchdtlid);
		updateHelper.executeUpdate(conn);
	}

}
