/*
 * Loads one receipt detail row from bms_sa_rec_dtl under a for update lock and, through setOffer,
 * books a reversing line against it. setOffer inserts the negated line and reloads it, then passes
 * it to the header's putUpRecDtl and marks it. It then links the new line to the original and to a
 * settlement detail, pushes the negated amounts onto that settlement detail, and raises
 * certificate and credit-bill records. All steps share one Connection and run in that order, so
 * the later ones read values that the earlier inserts stored.
 */
package com.callebex.npbusi.saset.bms_sa_rec_offset.entity;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Vector;

public class SaRecDtl implements Serializable {
	private static final long serialVersionUID = 1L;
	//主单ID
	private String saRecID;
	/**
	 * Key of the loaded row; setCorrectflag updates by it and setOffer records it as the original
	 * line in bms_rec_relation.
	 */
	private String saRecDtlID;
	/**
	 * Used by the constructor, setCorrectflag and setOffer, so every step runs in the transaction
	 * holding the row lock.
	 */
	private Connection con;
	private Userruninfo userInfo;
	
	
		private String recSalerID;
		private String recsalesDeptID;
	
	public String getCorrectflag() {
		return correctFlag;
	}

	/**
	 * Writes correctflag to the row first, then the field; setOffer sets "2" on each reversing
	 * line it creates.
	 */
	public void setCorrectflag(String correctFlag) {
		UpdateHelper uh = new UpdateHelper("update bms_sa_rec_dtl set correctflag = ? where saRecDtlID = ?");
    	uh.bindParam(correctFlag);
    	uh.bindParam(this.saRecDtlID);
    	uh.executeUpdate(con);
		this.correctFlag = correctFlag;
	}
	//产品ID
	private String goodsID;
	//数量
	private String goodsQTY;
	//单价
	private String unitPrice;
	//总计
	private String totalLine;
	//业务员
	private String salerID;
	//业务部门
	private String salesDeptID;
	//备注
	private String dtlMemo;
	//凭证号
	private String certID;
	//收款时间/冲单时间
	private String cDate;
	private String exChange;
	private String invalidFlag;
	private String invalidManID;
	private String invalidTime;
	private String printNo;
	private String printLine;
	private String correctFlag;
	public Userruninfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Userruninfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getSaRecID() {
		return saRecID;
	}

	public void setSaRecID(String saRecID) {
		this.saRecID = saRecID;
	}

	public String getGoodsID() {
		return goodsID;
	}

	public void setGoodsID(String goodsID) {
		this.goodsID = goodsID;
	}

	public String getGoodsQTY() {
		return goodsQTY;
	}

	public void setGoodsQTY(String goodsQTY) {
		this.goodsQTY = goodsQTY;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getTotalLine() {
		return totalLine;
	}

	public void setTotalLine(String totalLine) {
		this.totalLine = totalLine;
	}

	public String getSalerID() {
		return salerID;
	}

	public void setSalerID(String salerID) {
		this.salerID = salerID;
	}

	public String getSalesDeptID() {
		return salesDeptID;
	}

	public void setSalesDeptID(String salesDeptID) {
		this.salesDeptID = salesDeptID;
	}

	public String getDtlMemo() {
		return dtlMemo;
	}

	public void setDtlMemo(String dtlMemo) {
		this.dtlMemo = dtlMemo;
	}

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public String getcDate() {
		return cDate;
	}

	public void setcDate(String cDate) {
		this.cDate = cDate;
	}

	 

	public String getRecSalerID() {
		return recSalerID;
	}

	public void setRecSalerID(String recSalerID) {
		this.recSalerID = recSalerID;
	}

	public String getRecsalesDeptID() {
		return recsalesDeptID;
	}

	public void setRecsalesDeptID(String recsalesDeptID) {
		this.recsalesDeptID = recsalesDeptID;
	}

	public String getExChange() {
		return exChange;
	}

	public void setExChange(String exChange) {
		this.exChange = exChange;
	}

	public String getInvalidFlag() {
		return invalidFlag;
	}

	public void setInvalidFlag(String invalidFlag) {
		this.invalidFlag = invalidFlag;
	}

	public String getInvalidManID() {
		return invalidManID;
	}

	public void setInvalidManID(String invalidManID) {
		this.invalidManID = invalidManID;
	}

	public String getInvalidTime() {
		return invalidTime;
	}

	public void setInvalidTime(String invalidTime) {
		this.invalidTime = invalidTime;
	}

	public String getPrintNo() {
		return printNo;
	}

	public void setPrintNo(String printNo) {
		this.printNo = printNo;
	}

	public String getPrintLine() {
		return printLine;
	}

	public void setPrintLine(String printLine) {
		this.printLine = printLine;
	}

	public String getSaRecDtlID() {
		return saRecDtlID;
	}

	public void setSaRecDtlID(String saRecDtlID) {
		this.saRecDtlID = saRecDtlID;
	}

 

	public Connection getCon() {
		return con;
	}

	public void setCon(Connection con) {
		this.con = con;
	}

	/**
	 * Same load pattern as SaRec: select by quoted ID with for update, an exception when no row
	 * comes back, and any failure rethrown unchecked.
	 */
	public SaRecDtl(Connection con, Userruninfo userInfo, String saRecDtlID) {
		try {
		String sql;
		this.saRecDtlID = saRecDtlID;
		this.userInfo = userInfo;
		this.con = con;
		{
			sql = new StringBuilder
			("select sarecid,sarecdtlid,goodsid,goodsqty,unitprice,total_line,salerid,salesdeptid," )
			.append( " dtlmemo,certid,cdate,recsalerid,recsalesdeptid,exchange,invalidflag,invalidmanid,invalidtime," )
			.append( " printno,printline,correctflag ")
			.append( " from bms_sa_rec_dtl ")
			.append( " where sarecdtlid = ").append( toSqlLiteral(saRecDtlID))
			.append( " for update").toString();
		}
		
		SelectHelper sh = new SelectHelper(sql);
		DBTableModel dt = sh.executeSelect(con, 0, 1);
		if (dt == null || dt.getRowCount() == 0) {
			throw new Exception("生成销售收款单细单出错");
		}
		saRecID = dt.getItemValue(0, "sarecid");		
		goodsID = dt.getItemValue(0, "goodsid");
		goodsQTY = dt.getItemValue(0, "goodsqty");
		unitPrice = dt.getItemValue(0, "unitprice");
		totalLine = dt.getItemValue(0, "total_line");
		salerID = dt.getItemValue(0, "salerid");
		salesDeptID = dt.getItemValue(0, "salesdeptid");
		dtlMemo = dt.getItemValue(0, "dtlmemo");
		certID = dt.getItemValue(0, "certid");
		cDate = dt.getItemValue(0, "cdate");
		recSalerID = dt.getItemValue(0, "recsalerid");
		recsalesDeptID = dt.getItemValue(0, "recsalesdeptid");
		exChange = dt.getItemValue(0, "exchange");
		invalidFlag = dt.getItemValue(0, "invalidflag");
		invalidManID = dt.getItemValue(0, "invalidmanid");
		invalidTime = dt.getItemValue(0, "invalidtime");
		printNo = dt.getItemValue(0, "printno");
		printLine = dt.getItemValue(0, "printline");
		correctFlag = dt.getItemValue(0, "correctflag");
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Leaves con and userInfo null, so setCon and setUserInfo are needed before setOffer or
	 * setCorrectflag.
	 */
	public SaRecDtl() {
		super();
	}

	//生成冲单明细单
	public SaRecDtl setOffer(String saRecID,SaSettleDtl saDtlOffer,String recAmount,SaRec sarec) {

		// The new line copies this line's goods, price, people and print fields, but its quantity
		// and total_line are negated and cdate is sysdate. It is filed under the saRecID argument,
		// which is not checked against sarec, the header whose totals change.
		String sql = 
			"insert into bms_sa_rec_dtl("
			+ "sarecid,sarecdtlid,goodsid,goodsqty,unitprice," 
			+ "total_line,salerid,salesdeptid," 
			+ "dtlmemo,cdate,recsalerid,recsalesdeptid,exchange,"
			+ "invalidflag,invalidmanid,invalidtime,printno,printline"
			+ ") "
			+ "values(?,?,?,?,?," 
			+ "?,?,?," 
			+ "?,sysdate,?,?,?,"
			+ "?,?,?,?,?"
			+ ")";
		
		String qty = "";
		
		// A unit price equal to 0.00 gives quantity 0 and avoids dividing by zero; otherwise
		// quantity is recAmount over unitPrice at scale 6, so 100.00 at 25.00 gives 4.000000,
		// stored as -4.000000 with total_line -100.00.
		if(DecimalHelper.comparaDecimal(this.unitPrice,"0.00")==0){
			qty = "0";
		}else{
			qty = DecimalHelper.divide(recAmount, this.unitPrice, 6);
		}
		
		String id = NpbusiDBHelper.getSeqValue(
				con, "bms_sa_rec_dtl_seq");
		UpdateHelper sh = new UpdateHelper(sql);

		sh.bindParam(saRecID); // SaRecID
		sh.bindParam(id); // saRecDtlID
		sh.bindParam(this.goodsID); // goodsID
		sh.bindParam(DecimalHelper.multi("-1", qty, 6)); // goodsQTY
		sh.bindParam(this.unitPrice); // unitPrice
		sh.bindParam(DecimalHelper.multi("-1", recAmount, 2)); // totalLine
		sh.bindParam(this.salerID); // salerID
		sh.bindParam(this.salesDeptID); // salesDeptID
		sh.bindParam(this.dtlMemo); // dtlMemo
		sh.bindParam(this.recSalerID);
		sh.bindParam(this.recsalesDeptID);
		sh.bindParam(this.exChange);
		sh.bindParam(this.invalidFlag);
		sh.bindParam(this.invalidManID);
		sh.bindParam(this.invalidTime);
		sh.bindParam(this.printNo);
		sh.bindParam(this.printLine);

		sh.executeUpdate(con);
		
		// 更新总单修改
		SaRecDtl recDtl = new SaRecDtl(con, userInfo, id);
		// The row is read back first so that putUpRecDtl adds the stored, already negated
		// total_line.
		sarec.putUpRecDtl(recDtl);
		recDtl.setCorrectflag("2");
		
		
		// 插入对冲关系
		 sh = new UpdateHelper("insert into bms_rec_relation(oldRecDtlID, toRecDtlID) values(?,?)");
		// The relation runs from original to reversal: this line's ID first, the new ID second.
		sh.bindParam(this.saRecDtlID); // 对冲原单
		sh.bindParam(recDtl.getSaRecDtlID()); // 对冲单
		sh.executeUpdate(con);
		 
		System.err.println(recDtl.getSaRecDtlID());

		// The settlement link takes quantity and total as read back from the new row, so both
		// carry the negative sign.
		sh = new UpdateHelper("insert into bms_sa_settorec(sasettledtlid,sarecdtlid,goodsqty,total_line) values(?,?,?,?)");
		sh.bindParam(saDtlOffer.getSaSettleDtlID());
		sh.bindParam(id);
		sh.bindParam(recDtl.getGoodsQTY());
		sh.bindParam(recDtl.getTotalLine());
		
		sh.executeUpdate(con);
		
		//更新销售结算单相关
		saDtlOffer.setTotalRecQty(DecimalHelper.multi("-1", qty, 6));
		// The settlement detail gets the same negative quantity and amount as the new line, then
		// an empty recFinFlag.
		saDtlOffer.setTotalRecMoney(DecimalHelper.multi("-1", recAmount, 2));
		saDtlOffer.setRecFinFlag("");
		
		
		 
		//产生票据凭证更改	
		if("1".equals(sarec.getRecMethod())){
			// For recMethod "1" only, two certificate entries are raised for the new line, type
			// "4" and then "3", each with its own value from bms_cert_dtl_tmp_trans_seq.
			NpbusiDBHelper.gencerttmp(con, recDtl.getSaRecDtlID(), "BMS_SA_REC_DTL", "3", "4",
		       	NpbusiDBHelper.getSeqValue(con, "bms_cert_dtl_tmp_trans_seq"));
			NpbusiDBHelper.gencerttmp(con, recDtl.getSaRecDtlID(), "BMS_SA_REC_DTL", "3", "3",
					NpbusiDBHelper.getSeqValue(con, "bms_cert_dtl_tmp_trans_seq"));
		}
	       
	        
	    //票源生成
	    CreditBillTmp_dbprocess creditTmp = new CreditBillTmp_dbprocess("BMS_SA_REC_DOC", sarec.getSaRecID());
	       
	    // The credit-bill source is keyed on the header; recMethod "1" works from the single new
	    // line, and any other method passes a one-row table of the new line's ID and total_line to
	    // the confirm routine.
	    if("1".equals(sarec.getRecMethod())){
	    	creditTmp.genCreditBillTmp_PreRecDtl(con, recDtl.getSaRecDtlID(), sarec.getConfirmDate());
	    }else{
	    	Vector vec = new Vector();
	    	vec.add(new DBColumnDisplayInfo("sarecdtlid", "number"));
	    	vec.add(new DBColumnDisplayInfo("total_line", "number"));
	    	
	    	DBTableModel dd = new DBTableModel(vec);
	    	dd.appendRow();
	    	// The single appended row is row 0, which these two calls fill.
	    	dd.setItemValue(0, "sarecdtlid", recDtl.getSaRecDtlID());
	    	dd.setItemValue(0, "total_line", recDtl.getTotalLine());
	    	creditTmp.genCreditBillTmp_SaRecConfirm(con, dd, sarec.getConfirmDate(),true); 
	    }
	    
		// Returns the reloaded reversing line, whose row stays locked from its load.
		return recDtl;
				 

	}

	// rethrows any exception unchecked, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// As in SaRec, the erased cast throws the original Throwable unchanged, with no wrapping.
		throw (T) thrown;
	}

	// renders a value as a quoted SQL string literal
	private static String toSqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		// Quotes the ID for the select by doubling single quotes; null becomes SQL null, which
		// finds no row and so triggers the load error.
		return "'" + value.replace("'", "''") + "'";
	}

}
