/*
 * Loads one receipt header row from bms_sa_rec_doc under a for update lock and keeps its columns
 * as strings, bound to a live Connection. setOffer either hands back this header or inserts a new
 * zero-total header copied from it. putUpRecDtl then raises that header's line count, premoney and
 * total as each reversing detail line is added. Only setTotal, setDtlLines and setPreMoney write
 * to the database at once. Every other setter changes only the Java field, which reaches the
 * database only if setOffer later copies it into a new header row.
 */
package com.callebex.npbusi.saset.bms_sa_rec_offset.entity;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.io.Serializable;
import java.sql.Connection;

//收款单总单实体
public class SaRec implements Serializable{

	private static final long serialVersionUID = 3805048568159916417L;

	//sarecid
	private String saRecID;
	//credate
	private String creDate;
	//customid
	private String customID;
	//customname
	private String customName;
	
	//dtl_lines
	private String dtlLines;
	//inputmanid
	private String inputManID;
	
	
	/**
	 * Header total as a decimal string; setTotal writes it to the row and putUpRecDtl adds each
	 * new line's total_line to it.
	 */
	private String total;
	//memo
	private String memo = "";
	//confirmdate
	private String confirmDate;
	//rectypeid
	private String recTypeID;
	//recmethod
	private String recMethod;
	//bankbillno
	private String bankBillNo;    
	private String certID;
	//usestatus
	private String useStatus;
	//premoney
	private String preMoney;
	//recexpmoney
	private String recExpMoney;
	//recexptype
	private String recExpType;
	/**
	 * initFlag, preSalerID and preSaDeptID, like recExpType, bankID, oldPreRecID and fmID, are not
	 * filled by the loading constructor, so they stay null unless a setter runs before setOffer
	 * binds them into the new row.
	 */
	private String initFlag;   
	private String preSalerID;  
	private String preSaDeptID; 
	//bankid
	private String bankID;
	private String entryID;

	private String oldPreRecID; 
	private String fmID;
	//exchange
	private String exChange;
	//draftdate
	private String draftDate;
	private String confirmManID;  
	private String printFlag;
	private String printManID;    
	private String printDate;     
	private String agentID;       
	private String finishFlag;    
	private String notesID;      
	private String recmanID;
	private String notesNo;

	/**
	 * Shared by the constructor, setOffer and the write-through setters, so all of them run inside
	 * the transaction that holds the row lock taken at load.
	 */
	private Connection con;
	private Userruninfo userInfo;
 

	public SaRec(Connection con,Userruninfo userInfo,String saRecID){
		try {
		this.con = con;
		String sql;
		this.saRecID = saRecID;
		this.userInfo = userInfo;
		 // Selects the header by ID with for update, so the row stays locked until the transaction
		 // ends; the ID enters as a literal from toSqlLiteral, and entryid is listed twice.
		 sql = " select t.sarecid,t.credate,t.customid,t.customname,t.total," + 
			          "t.inputmanid,t.dtl_lines, t.memo,t.rectypeid," + 
			          "t.recmethod,t.bankbillno,t.certid," + 
			          "t.usestatus,t.premoney,t.recexpmoney, " + 
			          "t.recexptype,t.initflag,t.presalerid," + 
			          "t.presadeptid,t.bankid,t.entryid,t.oldprerecid," + 
			          "t.fmid, t.exchange,t.draftdate,t.confirmdate," + 
			          "t.confirmmanid,t.printflag,t.printmanid," + 
			          "t.printdate, t.agentid,t.finishflag," + 
			          "t.notesid,t.recmanid,t.notesno,t.entryid "
			          + "from bms_sa_rec_doc t " +
					"where t.sarecid = "+toSqlLiteral(saRecID)+" for update";
		SelectHelper sh = new SelectHelper(sql);
		
		DBTableModel dt = sh.executeSelect(con,0,1);
		// A null result or no row, as for an unknown or null ID, ends construction with an
		// exception, so an object from this constructor always holds a loaded row.
		if(dt == null || dt.getRowCount() == 0){
			throw new Exception("生成销售收款单总单出错");
		}
		creDate=dt.getItemValue(0,"credate");
		customID=dt.getItemValue(0,"customid");
		customName=dt.getItemValue(0,"customname");
		this.total =dt.getItemValue(0,"total");
		inputManID=dt.getItemValue(0,"inputmanid");
		dtlLines=dt.getItemValue(0,"dtl_lines");
		memo=dt.getItemValue(0,"memo");
		recTypeID=dt.getItemValue(0,"rectypeid");
		recMethod=dt.getItemValue(0,"recmethod");
		bankBillNo=dt.getItemValue(0,"bankbillno");
		certID=dt.getItemValue(0,"certid");
		useStatus=dt.getItemValue(0,"usestatus");
		preMoney=dt.getItemValue(0,"premoney");
		recExpMoney=dt.getItemValue(0,"recexpmoney");
		exChange=dt.getItemValue(0,"exchange");
		draftDate=dt.getItemValue(0,"draftdate");
		confirmDate=dt.getItemValue(0,"confirmdate");
		confirmManID=dt.getItemValue(0,"confirmmanid");
		printFlag=dt.getItemValue(0,"printflag");
		printManID=dt.getItemValue(0,"printmanid");
		printDate=dt.getItemValue(0,"printdate");
		agentID=dt.getItemValue(0,"agentid");
		finishFlag=dt.getItemValue(0,"finishflag");     
		notesID=dt.getItemValue(0,"notesid");
		recmanID=dt.getItemValue(0,"recmanid"); 
		notesNo=dt.getItemValue(0,"notesno");
		entryID = dt.getItemValue(0, "entryid");
		} catch (Throwable e) {
			// Any failure, checked or not, leaves through rethrow unwrapped, so callers see the
			// original exception type.
			throw rethrow(e);
		}
	} 
	
	public SaRec setOffer(){
		
		// recMethod "1" reuses this header for the reversing lines; any other value, null
		// included, creates a new header.
		if("1".equals(this.recMethod)){
			return this;
		}
		else{
			SaRec newSaRec=null;
			// The copy resets total, dtl_lines and premoney to "0" so putUpRecDtl can build them
			// up from the reversing lines; credate is sysdate, and inputmanid and confirmmanid are
			// the current user.
			String sql="insert into bms_sa_rec_doc("
				       +"sarecid,credate,customid,customname," 
				       +"total,inputmanid,dtl_lines," 
				       +"memo,rectypeid,recmethod," 
				       +"bankbillno,usestatus,premoney,recexpmoney," 
				       +"recexptype,initflag,presalerid," 
				       +"presadeptid,bankid,entryid,oldprerecid," 
				       +"fmid,exchange,draftdate," 
				       +"confirmdate,confirmmanid,agentid," 
				       +"finishflag,notesid,recmanid,notesno" 
				       +") "
				       +"values(?,sysdate,?,?," 
				       +"?,?,?," 
				       +"?,?,?," 
				       +"?,?,?,?," 
				       +"?,?,?," 
				       +"?,?,?,?," 
				       +"?,?,to_date(?,'yyyy-mm-dd hh24:mi:ss'),to_date(?,'yyyy-mm-dd hh24:mi:ss')," 
				       +"?,?,?," 
				       +"?,?,?) ";
			
			// The ID is drawn from bms_sa_rec_doc_seq before the insert because it is needed both
			// as the key and to reload the row.
			String id=NpbusiDBHelper.getSeqValue(con,"bms_sa_rec_doc_seq");
			UpdateHelper  sh=new UpdateHelper(sql);
			
			// Binds follow the 30 placeholders column by column, since credate uses sysdate and
			// takes none; draftDate and confirmDate must parse as yyyy-mm-dd hh24:mi:ss.
			sh.bindParam(id);
			sh.bindParam(customID);
			sh.bindParam(customName);
			sh.bindParam("0");
			sh.bindParam(userInfo.getUserid());
			sh.bindParam("0");
			sh.bindParam(memo);
			sh.bindParam(recTypeID);
			sh.bindParam(recMethod);
			sh.bindParam(bankBillNo);
			sh.bindParam(useStatus);
			sh.bindParam("0");
			sh.bindParam(recExpMoney);
			sh.bindParam(recExpType);
			sh.bindParam(initFlag);
			sh.bindParam(preSalerID);
			sh.bindParam(preSaDeptID);
			sh.bindParam(bankID);
			sh.bindParam(entryID);
			sh.bindParam(oldPreRecID);
			sh.bindParam(fmID);
			sh.bindParam(exChange);
			sh.bindParam(draftDate);
			sh.bindParam(confirmDate);
			sh.bindParam(userInfo.getUserid());
			sh.bindParam(agentID);
			sh.bindParam(finishFlag);
			sh.bindParam(notesID);
			sh.bindParam(recmanID);
			sh.bindParam(notesNo);
			
			sh.executeUpdate(con);
			// Reloading through the constructor returns a fully read header and locks the new row
			// as well.
			newSaRec=new SaRec(con,userInfo,id);
			 //更新凭证状态
		       NpbusiDBHelper.gencerttmp(con, newSaRec.getSaRecID(), "BMS_SA_REC_DOC", "3", "3",
		       	NpbusiDBHelper.getSeqValue(con, "bms_cert_dtl_tmp_trans_seq"));
			return newSaRec;	
				
		}
	}

	 

	public String getCreDate() {
		return creDate;
	}

	public void setCreDate(String creDate) {
		this.creDate = creDate;
	}

	public String getCustomID() {
		return customID;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getTotal() {
		return total;
	}

	/**
	 * Write-through: the update on this.saRecID runs before the field changes; setDtlLines and
	 * setPreMoney follow the same pattern.
	 */
	public void setTotal(String total) {
		UpdateHelper uh = new UpdateHelper("update bms_sa_rec_doc set total = ? where sarecid = ?");
    	uh.bindParam(total);
    	uh.bindParam(this.saRecID);
    	uh.executeUpdate(con);
		this.total = total;
	}

	public String getInputManID() {
		return inputManID;
	}

	public void setInputManID(String inputManID) {
		this.inputManID = inputManID;
	}

	public String getDtlLines() {
		return dtlLines;
		
	} 
	public void setDtlLines(String dtlLines) { 
		UpdateHelper uh = new UpdateHelper("update bms_sa_rec_doc set dtl_lines = ? where saRecID = ?");
    	uh.bindParam(dtlLines); 
    	uh.bindParam(this.saRecID);
    	uh.executeUpdate(con);
		this.dtlLines = dtlLines;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	 

	public String getRecTypeID() {
		return recTypeID;
	}

	public void setRecTypeID(String recTypeID) {
		this.recTypeID = recTypeID;
	}

	 

	public String getBankBillNo() {
		return bankBillNo;
	}

	public void setBankBillNo(String bankBillNo) {
		this.bankBillNo = bankBillNo;
	}

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
		 
	}

	public String getUseStatus() {
		return useStatus;
	}

	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}

	public String getPreMoney() {		
		return preMoney;
	}

	public void setPreMoney(String preMoney) {
		UpdateHelper uh = new UpdateHelper("update bms_sa_rec_doc set premoney = ? where sarecid = ?");
    	uh.bindParam(preMoney); 
    	uh.bindParam(this.saRecID);
    	uh.executeUpdate(con);
		this.preMoney = preMoney;
	}

	public String getRecExpMoney() {
		return recExpMoney;
		 
	}

	public void setRecExpMoney(String recExpMoney) {
		this.recExpMoney = recExpMoney;
	}

	public String getRecExpType() {
		return recExpType;
	}

	public void setRecExpType(String recExpType) {
		this.recExpType = recExpType;
	}

	public String getInitFlag() {
		return initFlag;
	}

	public void setInitFlag(String initFlag) {
		this.initFlag = initFlag;
	}

	public String getPreSalerID() {
		return preSalerID;
	}

	public void setPreSalerID(String preSalerID) {
		this.preSalerID = preSalerID;
	}

	public String getPreSaDeptID() {
		return preSaDeptID;
	}

	public void setPreSaDeptID(String preSaDeptID) {
		this.preSaDeptID = preSaDeptID;
	}

	public String getBankID() {
		return bankID;
	}

	public void setBankID(String bankID) {
		this.bankID = bankID;
	}

	public String getEntryID() {
		return entryID;
	}

	public void setEntryID(String entryID) {
		this.entryID = entryID;
	}

	public String getOldPreRecID() {
		return oldPreRecID;
	}

	public void setOldPreRecID(String oldPreRecID) {
		this.oldPreRecID = oldPreRecID;
	}

	public String getFmID() {
		return fmID;
	}

	public void setFmID(String fmID) {
		this.fmID = fmID;
	}

	public String getExChange() {
		return exChange;
	}

	public void setExChange(String exChange) {
		this.exChange = exChange;
	}

	public String getDraftDate() {
		return draftDate;
	}

	public void setDraftDate(String draftDate) {
		this.draftDate = draftDate;
	}

	public String getConfirmDate() {
		return confirmDate;
	}

	public void setConfirmDate(String confirmDate) {
		this.confirmDate = confirmDate;
	}

	public String getConfirmManID() {
		return confirmManID;
	}

	public void setConfirmManID(String confirmManID) {
		this.confirmManID = confirmManID;
	}

	public String getPrintFlag() {
		return printFlag;
	}

	public void setPrintFlag(String printFlag) {
		this.printFlag = printFlag;
	}

	public String getPrintManID() {
		return printManID;
	}

	public void setPrintManID(String printManID) {
		this.printManID = printManID;
	}

	public String getPrintDate() {
		return printDate;
	}

	public void setPrintDate(String printDate) {
		this.printDate = printDate;
	}

	public String getAgentID() {
		return agentID;
	}

	public void setAgentID(String agentID) {
		this.agentID = agentID;
	}

	public String getFinishFlag() {
		return finishFlag;
	}

	public void setFinishFlag(String finishFlag) {
		this.finishFlag = finishFlag;
	}

	public String getNotesID() {
		return notesID;
	}

	public void setNotesID(String notesID) {
		this.notesID = notesID;
	}

	public String getRecmanID() {
		return recmanID;
	}

	public void setRecmanID(String recmanID) {
		this.recmanID = recmanID;
	}

	public String getNotesNo() {
		return notesNo;
	}

	public void setNotesNo(String notesNo) {
		this.notesNo = notesNo;
	}

	

	public String getRecMethod() {
		return recMethod;
	}

	public void setRecMethod(String recMethod) {
		this.recMethod = recMethod;
	}

	/**
	 * Leaves con, userInfo and every column null, so setCon and setUserInfo are needed before
	 * setOffer or any write-through setter.
	 */
	public SaRec() {
		super();
	}

	public String getSaRecID() {		
		return saRecID;
	}

	public void setSaRecID(String saRecID) {
		this.saRecID = saRecID;
	}

	public Connection getCon() {
		return con;
	}

	public void setCon(Connection con) {
		this.con = con;
	}

	public Userruninfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Userruninfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Folds one new detail line into the header in up to three write-through steps: dtl_lines plus
	 * one at scale 0, then premoney plus the line's total_line at scale 2, then total plus the
	 * same amount. Example: dtlLines "2", preMoney "0.00", total "0.00" and a line of "-100.00"
	 * give "3", "-100.00" and "-100.00".
	 */
	public void putUpRecDtl(SaRecDtl recDtl){   
	  
		 if(this.dtlLines == null || "".equals("0")) return;
		 this.setDtlLines(DecimalHelper.add(this.dtlLines, "1",0)); 

		 // A null or empty preMoney stops here after dtl_lines has already been written, so total
		 // is left as it was.
		 if(this.preMoney == null || "".equals(this.preMoney)) return;
 
		 this.setPreMoney(
					DecimalHelper.add(preMoney, recDtl.getTotalLine(), 2)
					);

		 // For recMethod "1" the line adds to premoney only.
		 if("1".equals(this.recMethod)) return;

		 if(this.total == null) return;

		 this.setTotal(
				 DecimalHelper.add(this.total, recDtl.getTotalLine(), 2)
				 );
		  
	 }

	// rethrows any exception unchecked, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original Throwable is thrown as is; the
		// declared return type lets callers write throw rethrow(e) so the compiler sees the path
		// end.
		throw (T) thrown;
	}

	// renders a value as a quoted SQL string literal
	private static String toSqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		// Doubling each single quote keeps the value one literal, so a'b becomes 'a''b'; null
		// gives the bare keyword, which matches no row in an equality test.
		return "'" + value.replace("'", "''") + "'";
	}

}
