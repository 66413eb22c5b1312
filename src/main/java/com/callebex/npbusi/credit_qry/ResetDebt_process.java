/*
 * Recomputes all customer credit debt from source documents on the server. It checks the request
 * command, locks and empties bms_credit_bill_tmp, zeroes owemoney in six credit level tables and
 * clears owedate in six creditdays tables, then runs five rebuild passes. Each pass turns a
 * query's rows into calls to CreditBillTmp_dbprocess.genCreditBillTmp on the one shared
 * connection. The single commit at the end and the rollback on failure act on that connection. The
 * reply is "+OK" or the error text, and handling then passes to the base processor.
 */
package com.callebex.npbusi.credit_qry;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ResetDebt_process extends RequestProcessorAdapter
{
	/**
	 * The command check sits outside the inner try. A wrong command, or a first command that is
	 * not a StringCommand, reaches the outer catch and is rethrown to the caller with no reply
	 * command added.
	 */
	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) 
	{
		try{		
			StringCommand command = (StringCommand) request.commandAt(0);
			String class_method = command.getString();
			if (!class_method.equals("creditQuery.欠款重算"))
				throw new Exception("服务器命令错误");
			Connection conn = null;
			try
			{
				conn = getConnection();
				PreparedStatement preState = null;
				ResultSet rst = null;
				// Taking an exclusive lock before the delete stops other sessions from writing the
				// temp table mid-rebuild. An Oracle table lock is held until the commit or
				// rollback below.
				String sql = "lock table "+"bms_credit_bill_tmp"+" in exclusive mode";
				preState = conn.prepareStatement(sql);
				preState.execute();
				preState.close();	
				
				// The temp table and the level tables are cleared before any pass runs, so every
				// debt entry and date afterwards comes only from the five rebuild passes.
				sql = "delete from bms_credit_bill_tmp";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();	
				
				sql = "update bms_credit_level_1 a set a.owemoney = 0";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();	
				
				sql = "update bms_credit_level_2 a set a.owemoney = 0";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_credit_level_3 a set a.owemoney = 0";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_credit_level_4 a set a.owemoney = 0";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_credit_level_5 a set a.owemoney = 0";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_credit_level_6 a set a.owemoney = 0";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				// The day-based tables are reset by nulling owedate, not by zeroing an amount.
				sql = "update bms_creditdays_level_1 a set a.owedate = null";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_creditdays_level_2 a set a.owedate = null";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_creditdays_level_3 a set a.owedate = null";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_creditdays_level_4 a set a.owedate = null";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_creditdays_level_5 a set a.owedate = null";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				sql = "update bms_creditdays_level_6 a set a.owedate = null";
				preState = conn.prepareStatement(sql);
				preState.executeUpdate();
				preState.close();
				
				// The passes run in this order: sales documents, sales documents through
				// settlements, initial settlement lines, type 2 settlement lines, then receipts.
				// All of them write through conn, so a failure in any of them rolls back every
				// earlier step.
				rebuildSaDocDebt(conn);
				
				rebuildSaDocDebtFromSettle(conn);
				
				rebuildInitSettleDtlDebt(conn);
				
				rebuildSettleDtlDebtType2(conn);
				
				rebuildRecDocDebt(conn);
				
				// "+OK" is added only after the commit succeeds.
				conn.commit();
				response.addCommand(new StringCommand("+OK"));
			}catch(Exception e){
				// Any failure rolls back the deletes and resets too. The exception is
				// printed and its text is returned instead of "+OK"; the call still
				// continues to super.process.
				if (conn!=null) conn.rollback();
				e.printStackTrace();
				// If the exception has no message, its toString() is sent so the client never gets
				// a null string.
				response.addCommand(new StringCommand(e.getMessage() != null ? e.getMessage() : e.toString()));
			}finally{
				// An exception from rollback or close goes to the outer catch and is rethrown.
				if (conn!=null) conn.close();
			}
			return super.process(ui,request,response);
		}catch(Exception e){
			// Declaring sneakyThrow's result as a thrown RuntimeException lets this line compile
			// as a throw. The caught exception reaches the caller unwrapped even when it is
			// checked.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Builds negative debt for open receipts with recmethod 1, no oldprerecid, usestatus 1 and
	 * finishflag 0 or null. For total 500 and premoney 200, debt is -(500-200) = "-300", keyed by
	 * sarecid under BMS_SA_REC_DOC.
	 */
	private static void rebuildRecDocDebt(Connection conn) throws Exception{
		String sql = "select a.sarecid,-(a.total - nvl(a.premoney,0)) debt,a.confirmdate from bms_sa_rec_doc a where a.recmethod = 1 and a.oldprerecid is null and a.usestatus = 1 and nvl(a.finishflag, 0) = 0";
		PreparedStatement preState = conn.prepareStatement(sql);	
		ResultSet rst = preState.executeQuery();
		while (rst.next()){
			String docId = rst.getString(1);
			// Debt is read as a string and passed to genCreditBillTmp in the database's text form.
			String debt = rst.getString(2);
			Timestamp confirmdate = rst.getTimestamp(3);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A null confirmdate makes format throw, which aborts the whole run and rolls it back.
			String strConfirmdate = df.format(confirmdate);
			CreditBillTmp_dbprocess creditBillTmp_dbprocess = new CreditBillTmp_dbprocess("BMS_SA_REC_DOC",docId);
			creditBillTmp_dbprocess.genCreditBillTmp(conn, debt, strConfirmdate);			
		}
		rst.close();
		preState.close();			
	}
	
	/**
	 * Sums unreceived money per line of active type 2 settlements whose recfinflag is not 1. Lines
	 * of 1000 with 400 received give "600", keyed by sasettledtlid and dated by the document's
	 * confirmdate.
	 */
	private static void rebuildSettleDtlDebtType2(Connection conn) throws Exception{
		String sql = "select b.sasettledtlid,sum(b.total_line - nvl(b.totalrecmoney, 0)) debt,a.confirmdate from bms_sa_settle_doc a, bms_sa_settle_dtl b where a.usestatus = 1 and a.settype = 2 and a.sasettleid = b.sasettleid and nvl(b.recfinflag,0) <> 1 group by b.sasettledtlid,a.confirmdate";
		PreparedStatement preState = conn.prepareStatement(sql);	
		ResultSet rst = preState.executeQuery();
		while (rst.next()){
			String docId = rst.getString(1);
			String debt = rst.getString(2);
			Timestamp confirmdate = rst.getTimestamp(3);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strConfirmdate = df.format(confirmdate);
			CreditBillTmp_dbprocess creditBillTmp_dbprocess = new CreditBillTmp_dbprocess("BMS_SA_SETTLE_DTL",docId);
			creditBillTmp_dbprocess.genCreditBillTmp(conn, debt, strConfirmdate);			
		}
		rst.close();
		preState.close();			
	}
	
	/**
	 * Same as the type 2 pass, but only for initial (initflag 1) type 1 settlements. These are
	 * dated by credate rather than confirmdate.
	 */
	private static void rebuildInitSettleDtlDebt(Connection conn) throws Exception{
		String sql = "select b.sasettledtlid, sum(b.total_line - nvl(b.totalrecmoney, 0)) debt,a.credate from bms_sa_settle_doc a, bms_sa_settle_dtl b where a.usestatus = 1 and a.initflag = 1 and a.settype = 1 and a.sasettleid = b.sasettleid and nvl(b.recfinflag,0) <> 1 group by b.sasettledtlid,a.credate";
		PreparedStatement preState = conn.prepareStatement(sql);	
		ResultSet rst = preState.executeQuery();
		while (rst.next()){
			String docId = rst.getString(1);
			String debt = rst.getString(2);
			// Despite its name, this holds the settlement's credate.
			Timestamp confirmdate = rst.getTimestamp(3);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strConfirmdate = df.format(confirmdate);
			CreditBillTmp_dbprocess creditBillTmp_dbprocess = new CreditBillTmp_dbprocess("BMS_SA_SETTLE_DTL",docId);
			creditBillTmp_dbprocess.genCreditBillTmp(conn, debt, strConfirmdate);			
		}
		rst.close();
		preState.close();			
	}

	/**
	 * Sums unreceived settlement-line money for each active sales document, reached through
	 * bms_sa_doctoset with outer joins. Rows with no matching settlement line pass the recfinflag
	 * filter because nvl turns the null flag into 0. Each row is keyed under BMS_SA_DOC, so a
	 * document can get an entry here as well as one from rebuildSaDocDebt.
	 */
	private static void rebuildSaDocDebtFromSettle(Connection conn) throws Exception{
		String sql = "select a.salesid, sum(d.total_line - nvl(d.totalrecmoney, 0)) debt, a.confirmdate from bms_sa_doc a, bms_sa_dtl b, bms_sa_doctoset c, bms_sa_settle_dtl d where a.salesid = b.salesid and a.usestatus = 1 and c.salesdtlid = b.salesdtlid(+) and c.sasettledtlid = d.sasettledtlid(+) and nvl(d.recfinflag,0) <> 1 group by a.salesid,a.confirmdate" ;
		PreparedStatement preState = conn.prepareStatement(sql);	
		ResultSet rst = preState.executeQuery();
		while (rst.next()){
			String docId = rst.getString(1);
			String debt = rst.getString(2);
			Timestamp confirmdate = rst.getTimestamp(3);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strConfirmdate = df.format(confirmdate);
			CreditBillTmp_dbprocess creditBillTmp_dbprocess = new CreditBillTmp_dbprocess("BMS_SA_DOC",docId);
			creditBillTmp_dbprocess.genCreditBillTmp(conn, debt, strConfirmdate);			
		}
		rst.close();
		preState.close();	
	}
	
	/**
	 * Debt is line totals minus settled money per active sales document. For lines of 300 and 200
	 * with 100 settled, the debt is "400".
	 */
	private static void rebuildSaDocDebt(Connection conn) throws Exception{
		String sql = "select a.salesid, (sum(b.total_line) - sum(nvl(b.settlemoney, 0))) debt,a.confirmdate from bms_sa_doc a, bms_sa_dtl b where a.salesid = b.salesid and a.usestatus = 1  group by a.salesid,a.confirmdate";
		PreparedStatement preState = conn.prepareStatement(sql);	
		ResultSet rst = preState.executeQuery();
		while (rst.next()){
			String docId = rst.getString(1);
			String debt = rst.getString(2);
			Timestamp confirmdate = rst.getTimestamp(3);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strConfirmdate = df.format(confirmdate);
			CreditBillTmp_dbprocess creditBillTmp_dbprocess = new CreditBillTmp_dbprocess("BMS_SA_DOC",docId);
			creditBillTmp_dbprocess.genCreditBillTmp(conn, debt, strConfirmdate);			
		}
		rst.close();
		preState.close();		
	}
	
	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so no cast check happens at run time.
		throw (T) thrown;
	}
	
}
