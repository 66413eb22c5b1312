/*
 * Master grid of sales quota definitions on bms_sa_allotqty_def_doc_v. It fills input man and
 * temporary status on new rows, blocks deleting confirmed rows and limits editing to temporary
 * rows. Before saving, it rejects rows whose start is after their end or whose range overlaps
 * another non-terminated definition of the same goods, queried through RemotesqlHelper.
 */
package com.callebex.npbusi.allotqtydef;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

public class Allotqty_def_master extends CMasterModel {

	public Allotqty_def_master(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售配额定义总单", mdemodel);
	}

	@Override
	public String getTablename() {
		return "bms_sa_allotqty_def_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}
	//新增行事件
	protected int on_new(int masterrow) {
		// New rows are stamped with the current user as input man and start temporary.
		Userruninfo ui=ClientUserManager.getCurrentUser();
		this.setItemValue(masterrow,"inputman",ui.getUsername());
		this.setItemValue(masterrow,"inputmanid",ui.getUserid());
		this.setItemValue(masterrow,"usestatus","0");
		return super.on_new(masterrow);
	}
	//删除前事件
	protected int on_beforedel(int row) {
		String status=this.getItemValue(row,"usestatus"); //0-临时,1-确定,2-中止
		// Only confirmed rows are protected; temporary and terminated rows may still be deleted.
		if("1".equals(status))
			return -1;		
		return super.on_beforedel(row);
	}
	 protected String getEditablecolumns(int masterrow){
		 String usestatus=this.mdemodel.getMasterModel().getItemValue(masterrow, "usestatus");
		 // Only temporary rows let opcode and dates change; any other status returns nothing.
		 if("0".equals(usestatus))
			 return "opcode,startdate,enddate";
		 return "nothing";
	 }
	 //保存前事件
	 public int on_beforesave() {
		 DBTableModel master=this.getModifiedDbmodel();
		 String startdate="";
		 String enddate="";
		 String startdate1="";
		 String enddate1="";
		 String Definitionid="";
		 String goodsid="";
		 
		RemotesqlHelper jt=new RemotesqlHelper();
		 for(int i=0;i<master.getRowCount();i++){
			 // Rows with db status 3 are skipped; every other modified row is checked.
			 if(master.getdbStatus(i)!=3){
				 
				 startdate=master.getItemValue(i,"startdate");
				 enddate=master.getItemValue(i,"enddate"); 
				 // Dates compare as strings, so the check is lexicographic on the stored text.
				 if(startdate.compareTo(enddate)>0){
					 this.infoMessage("提示", "\"开始生效时间\"不得比\"失效时间\"晚！");
					 return -1;
				 }
				 Definitionid = master.getItemValue(i, "defdocid");
				 goodsid = master.getItemValue(i, "goodsid");
				 // Terminated definitions (usestatus 2) are ignored, and a row that has a defdocid
				 // excludes itself so it does not clash with its own stored range.
				 String sql="select startdate,enddate from bms_sa_allotqty_def_doc where usestatus<>2 and goodsid="+toSqlLiteral(goodsid);
				 if(Definitionid!=null&&Definitionid.length()>0)
					 sql+=" and defdocid<>"+toSqlLiteral(Definitionid);
				 try {
					 DBTableModel dbstartdate=jt.doSelect(sql,0,99999);
					      for(int j=0;j<dbstartdate.getRowCount();j++){
					    	   startdate1=dbstartdate.getItemValue(j, "startdate");
					    	   enddate1=dbstartdate.getItemValue(j, "enddate");
					    	   // The range overlaps when its start lies inside an existing range,
					    	   // or when it starts earlier and ends on or after that range's
					    	   // start; e.g. existing 10..20 with new 5..12 hits the second test.
					    	   if((startdate.compareTo(startdate1)>=0&&startdate.compareTo(enddate1)<=0)
					    			   ||(startdate.compareTo(startdate1)<=0&&enddate.compareTo(startdate1)>=0)){
					    		   this.infoMessage("提示", "同一货品的配额定义出现时间段跨越！");
					    		   return -1;
					    	   }
					      }
				} catch (Exception e) {
					// Query errors are printed and the save is stopped, since the overlap
					// check could not be made.
					e.printStackTrace();
					this.infoMessage("提示", e.getMessage());
					return -1;
				}
				
			 }
		 }
		return super.on_beforesave();
	 }

	/**
	 * Doubles single quotes and wraps the value in quotes; null yields the bare word null.
	 */
	private static String toSqlLiteral(String value) {
		if (value == null)
			return "null";
		return "'" + value.replace("'", "''") + "'";
	}
	

}
