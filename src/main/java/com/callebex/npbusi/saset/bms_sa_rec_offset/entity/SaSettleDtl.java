/*
 * Holds one sales settlement detail row and writes every change straight to bms_sa_settle_dtl over
 * the stored connection. The loading constructor selects the row with FOR UPDATE, caches its four
 * values and keeps the connection and ID that later updates bind. The total setters add to the
 * cached total, and setRecFinFlag derives its flag from total_line and the received money those
 * setters keep current.
 */
package com.callebex.npbusi.saset.bms_sa_rec_offset.entity;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import lombok.SneakyThrows;

import java.io.Serializable;
import java.sql.Connection;

public class SaSettleDtl implements Serializable {

	private static final long serialVersionUID = -7422694001394960902L;
	private Connection con;
	private Userruninfo userinfo;
	private String sasettledtlid;
	private String totalrecqty;
	private String totalrecmoney;
	private String total_line;	
	private String recfinflag;
	
	public Userruninfo getUserInfo() {
		return userinfo;
	}
	
	public void setUserInfo(Userruninfo userinfo) {
		this.userinfo = userinfo;
	}

	public String getTotalRecQty() {
		return totalrecqty;
	}

	/**
	 * Adds value to the cached quantity at 6 places, e.g. 10 plus 2.5 gives 12.5, writes the sum,
	 * then updates the cache; a null cached total (no-argument constructor) writes nothing.
	 */
	public void setTotalRecQty(String value) {
		if(totalrecqty==null) 
			return;
		value = DecimalHelper.add(totalrecqty, value, 6);
		UpdateHelper uh = null;
		uh = new UpdateHelper("update bms_sa_settle_dtl set totalRecQty = ? where saSettleDtlID = ?");
		uh.bindParam(value);
		uh.bindParam(sasettledtlid);
		uh.executeUpdate(con);
		totalrecqty = value;
	}

	public String getTotalRecMoney() {
		return totalrecmoney;
	}

	/**
	 * Same accumulation at 2 places; the result is what setRecFinFlag compares against total_line.
	 */
	public void setTotalRecMoney(String value) {
		if(totalrecmoney==null) 
			return;
		value = DecimalHelper.add(totalrecmoney, value, 2);
		UpdateHelper uh = null;
		uh = new UpdateHelper("update bms_sa_settle_dtl set totalRecMoney = ? where saSettleDtlID = ?");
		uh.bindParam(value);
		uh.bindParam(sasettledtlid);
		uh.executeUpdate(con);
		totalrecmoney = value;
	}

	
	public String getTotalLine() {
		return total_line;
	}

	public void setTotalLine(String value) {
		this.total_line = value;
	}

	public String getRecFinFlag() {
		return recfinflag;
	}

	@SneakyThrows
	public void setRecFinFlag(String value) {
		//异常
		if(total_line==null) 
			return;
		// Flag 2 is final for this method: such rows are never changed here.
		if(recfinflag.equals("2")) 
			return;
		
		// The argument is always overwritten. The strings read from the database are compared, not
		// their numeric values; a match marks the row 1, otherwise 0 and the ID is queued in
		// bms_sa_settle_dtl_tmp.
		if(total_line.equals(totalrecmoney)){
			value = "1";
		}
		else{
			value = "0";
			SelectHelper sh = null;
			sh = new SelectHelper("select * from bms_sa_settle_dtl_tmp where sasettledtlid = ? for update");
			sh.bindParam(sasettledtlid);
			DBTableModel dbm = sh.executeSelect(con, 0, 1);
			// Inserts the queue entry only when the locked select finds none for this ID.
			if(dbm!=null&&dbm.getRowCount()==0){
				UpdateHelper uh = null;
				uh = new UpdateHelper("insert into bms_sa_settle_dtl_tmp values(?)");
				uh.bindParam(sasettledtlid);
				uh.executeUpdate(con);
			}
		}
		UpdateHelper uh = null;
		uh = new UpdateHelper("update bms_sa_settle_dtl set recFinFlag = ? where saSettleDtlID = ?");
		uh.bindParam(value);
		uh.bindParam(sasettledtlid);
		uh.executeUpdate(con);
		recfinflag = value;
	}

	public Connection getCon() {
		return con;
	}

	public void setCon(Connection con) {
		this.con = con;
	}

	public String getSaSettleDtlID() {
		return sasettledtlid;
	}

	public void setSaSettleDtlID(String value) {
		this.sasettledtlid = value;
	}

	@SneakyThrows
	public SaSettleDtl(Connection con,Userruninfo userinfo,String value) {
		this.con = con;
		this.userinfo = userinfo;
		sasettledtlid = value;
		String sql="select totalRecQty,totalRecMoney,total_line,recfinflag "+
        " from bms_sa_settle_dtl  where sasettledtlid = ? for update";
		
		SelectHelper sh = null;
		sh = new SelectHelper(sql);
		sh.bindParam(value);
		DBTableModel dbm = sh.executeSelect(con, 0, 1);
		if(dbm==null||dbm.getRowCount()==0){
			throw new Exception("生成销售结算单细单对象错误");
		}else{
			totalrecqty = dbm.getItemValue(0, "totalrecqty");
			totalrecmoney = dbm.getItemValue(0, "totalRecMoney"); 
			total_line = dbm.getItemValue(0, "total_line");
			recfinflag = dbm.getItemValue(0, "recfinflag");
		}
	}
	public SaSettleDtl() {
		super();
	}

}
