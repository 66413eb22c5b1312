/*
 * Query model for the credit-days window, reading the bms_creditdays_union_qry_v view.
 * getParamapinfos declares three user parameters whose values getApvalue reads later.
 * getOtherWheres and getHovOtherWheres turn the same two entry-unit parameters into SQL filters,
 * and the specified-unit list wins over the own-unit flag. The recalculation action asks twice for
 * confirmation, sends the request on a RequestThread while a progress dialog shows, and requeries
 * after a +OK reply.
 */
package com.callebex.npbusi.creditDays_qry;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.entryChoose.CSteModelAp_EntryChoose;

import java.util.Vector;

import javax.swing.JOptionPane;

public class CreditDaysQuery_ste extends CSteModelAp_EntryChoose{
	public CreditDaysQuery_ste(CFrame frame) {
		super(frame, "当前信誉天数");
	}

	public String getTablename() {
		return "bms_creditdays_union_qry_v"; 			
	}

	public String getSaveCommandString() {
		return "";
	}

	//提供用户选择参数
	public Vector<Apinfo> getParamapinfos(){
		Vector<Apinfo> result=new Vector<Apinfo>();
		result.add(new Apinfo("只查询本独立单元",""));
		result.add(new Apinfo("只查询指定独立单元",""));
		result.add(new Apinfo("允许进行欠款重算",""));
		return result;
	}
	
	
	 protected String getOtherWheres() {
		//按指定独立单元或本独立单元限定查询范围
		 String entrys=getApvalue("只查询指定独立单元");
		 String where_inputman="";
		 // A non-empty list is spliced into IN clauses, e.g. entrys "3,5" gives entryid in(3,5). A
		 // row then matches by its own unit, by its seller department's unit, or by a
		 // customer-to-seller link in that unit. An empty result adds no filter.
		 if (entrys.length()>0) 
			 where_inputman="(entryid in("+entrys+") or get_entryid_by_deptid(salerdeptid) in("+entrys+
		 				") or exists (select 1 from pub_custom_to_saler a,pub_employee b where a.salerid=b.employeeid and a.customid=bms_creditdays_union_qry_v.customid "+
		 				"and a.entryid in("+entrys+")))";
		 else if (this.getApvalue("只查询本独立单元").equals("1")){
			 String entryid=this.getEntry().getEntryid();
			 where_inputman="(entryid ="+entryid+" or get_entryid_by_deptid(salerdeptid) ="+entryid+
		 				" or exists (select 1 from pub_custom_to_saler a,pub_employee b where a.salerid=b.employeeid and a.customid=bms_creditdays_union_qry_v.customid "+
		 				"and a.entryid ="+entryid+"))";
		 }
		 return where_inputman;
	}
	 
	 	public String getHovOtherWheres(int tableindex,String column){
			String where="";
			// Only the salerid lookup is narrowed, with the same precedence as getOtherWheres;
			// other columns get an empty filter.
			if(column.equals("salerid")){
				String entrys=getApvalue("只查询指定独立单元");
				 if (entrys.length()>0) 
					 where="entryid in("+entrys+")";
				 else if (this.getApvalue("只查询本独立单元").equals("1")){
					 String entryid=this.getEntry().getEntryid();
					 where="entryid ="+entryid;
				 }
				
			}
			return where;
		}
	

	
	protected int on_actionPerformed(String actionwindowtitle){
		if ( actionwindowtitle.equals("重算欠款天数")){
			// Comparing from the "1" side means a null parameter value is refused rather than
			// throwing.
			if (!"1".equals(getApvalue("允许进行欠款重算")))
				this.infoMessage("提示", "您没有执行此操作的权限！");
			else{
				int nResult = JOptionPane.showConfirmDialog(this.frame, 
						                                    "确定要重算欠款天数？");
				if (nResult==JOptionPane.YES_OPTION ){
				 nResult = JOptionPane.showConfirmDialog(this.frame, 
		                "欠款重算需要消耗较多资源，需在合理的时间段执行\n确定进行？");
					if (nResult==JOptionPane.YES_OPTION ){
						ClientRequest myrequest=new ClientRequest("creditQuery.欠款重算");
						CDefaultProgress progress = new CDefaultProgress(this.getParentFrame()); 
						RequestThread t = new RequestThread(progress,myrequest); 
					    // The thread is started first so the request runs while the progress
					    // dialog is displayed.
					    t.start(); progress.show(); 
					}
				}
			}
			
		} 
		// Every action title, including the recalculation one, still falls through to the parent
		// handler.
		return super.on_actionPerformed(actionwindowtitle);
	}
	
	final class RequestThread extends Thread {	
		private CDefaultProgress progress = null; 
		private ClientRequest request = null;		
		public RequestThread (CDefaultProgress p,ClientRequest r) {	
			 progress = p;request = r;
		} 
		public final void run () {	
			ServerResponse response =null;
			try {
				progress.appendMessage("向服务器发送请求，请稍候...");
				response = SendHelper.sendRequest(request);	
				progress.appendMessage("收到服务器相应，正在解析...");
				StringCommand cmdres=(StringCommand)response.commandAt(0);	
				// A reply that does not start with +OK is thrown, so its text reaches the same
				// message box as transport errors.
				if (!cmdres.getString().startsWith("+OK")) throw new Exception(cmdres.getString());
				progress.messageBox(title, "重算成功!");
				// On success the list is queried again so the recalculated days appear.
				doRequery();
			} catch (Exception ex){
				progress.messageBox(title,ex.getMessage());
				}
		}
	}

		 
}
