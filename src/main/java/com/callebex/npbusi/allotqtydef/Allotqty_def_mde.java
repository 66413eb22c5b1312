/*
 * Pairs Allotqty_def_master and Allotqty_def_detail, linked on defdocid, and handles three
 * commands that change a definition's status on the server. Confirm moves selected temporary rows
 * (usestatus 0) to 1, terminate moves confirmed rows to 2, and repeat copies one non-temporary
 * definition into a new temporary master row with details returned by the server. Each builds a
 * ClientRequest holding a StringCommand then a ParamCommand, sends it with SendHelper, and treats
 * a first reply command starting with +OK as success before updating local rows. All three refuse
 * to run while the master has unsaved changes.
 */
package com.callebex.npbusi.allotqtydef;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.pubsrv.NpbusiDBHelper;

public class Allotqty_def_mde extends CMdeModelAp {

	public Allotqty_def_mde(CFrame frame, String title) {
		super(frame, title);
	}

	protected CMasterModel createMastermodel() {
		return new Allotqty_def_master(frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new Allotqty_def_detail(frame, this);
	}

	public String getMasterRelatecolname() {
		return "defdocid";
	}

	public String getDetailRelatecolname() {
		return "defdocid";
	}
	public String getSaveCommandString() {
		return "Allotqty_def_mde.保存销售配额定义";
	}
	
	//事件响应
	protected int on_actionPerformed(String cmd)
	{
		// Every branch, including early exits and the terminate and repeat calls, ends in
		// super.on_actionPerformed(cmd).
		if(cmd.equals("确定"))
		{ 
			//保存后再确定
			if(getMasterModel().getModifiedDbmodel().getRowCount()>0)
			 {
				this.infoMessage("提示", "有尚未保存的单据，请先作保存！");
				return super.on_actionPerformed(cmd);
			 }
			  // Rows come from the table selection rather than the current row, so several
			  // documents can be confirmed at once.
			  int[] rows=mastermodel.getTable().getSelectedRows();
			if(rows.length<=0) {
				this.infoMessage("提示", "请选择单据操作，可以多选！");
				return super.on_actionPerformed(cmd);
			}
			//命令发往服务器
			ClientRequest cmds = null;
			StringCommand sc=new StringCommand("配额定义:确定");  //命令#1
			ParamCommand pc=null;
			//参数传递1
			pc=new ParamCommand();   
		   // Parameters are named by position in the selection: selecting rows 2 and 5 gives
		   // defdocid0 and defdocid1. If any selected row is not temporary, a message with its
		   // 1-based row number is shown and nothing is sent.
		   for (int i = 0; i < rows.length; i++) {
			String defdocids = mastermodel.getItemValue(rows[i], "defdocid");	
			String opstatus=mastermodel.getItemValue(rows[i], "usestatus");
			if(!"0".equals(opstatus))
			{this.infoMessage("提示", "第"+(rows[i]+1)+"行单据配额定义不是临时状态，不能确定！");
			 return super.on_actionPerformed(cmd);}
				pc.addParam("defdocid"+i,defdocids);
			}
		     
		    //组织到一起
		    cmds=new ClientRequest();
			cmds.addCommand(sc);  //1
			cmds.addCommand(pc);   //参数			
			//发送到服务器端
			try {
			    // The reply's first command is cast to StringCommand; a different type would throw
			    // and land in the catch.
			    ServerResponse res=SendHelper.sendRequest(cmds);
			    //得到第一条命令
			    StringCommand rsc=(StringCommand)res.commandAt(0);
			    Userruninfo runinfo=ClientUserManager.getCurrentUser();
                //返回正常
				if (rsc.getString().startsWith("+OK"))
				{
					this.infoMessage("提示","确定操作完成!");
					//更新所选总单的状态
					for (int j = 0; j < rows.length; j++) {
						// Local rows are updated only after +OK, so a failed request leaves them
						// unchanged.
						mastermodel.setItemValue(rows[j],"usestatus","1");
						mastermodel.setItemValue(rows[j],"confirmmanid",runinfo.getUserid());
						mastermodel.setItemValue(rows[j],"confirmman",runinfo.getUsername());
						mastermodel.setItemValue(rows[j],"confirmdate",NpbusiDBHelper.getSysdate());	
	                    // db status is set to 0 after the field writes, since the server has
	                    // already stored this state.
	                    mastermodel.setdbStatus(rows[j],0);
						mastermodel.tableChanged();
					}					
				}
				else 
				{	
				 this.infoMessage("提示","确定操作失败:"+rsc.getString());		
				}
			}
			catch (Exception e) {
			  this.infoMessage("提示","确定操作出错:"+e.getMessage());		
			  e.printStackTrace();
			}
		}
		//中止操作---------------------------------------------------------------------
		else if(cmd.equals("中止"))
		{ 
			terminate();
		}
		else if(cmd.equals("重复执行"))
		{
			repeatExecute();
		}		
			return super.on_actionPerformed(cmd);
		}
	/**
	 * 重复执行:以所选总单为模板生成新的临时单据,并填入服务器返回的细单
	 */
	private void repeatExecute()
	{   
		 // Unsaved master changes stop the copy, because the new row is appended to the same
		 // model.
		 if(getMasterModel().getModifiedDbmodel().getRowCount()>0)
		 {
			this.infoMessage("提示", "有尚未保存的单据，请先作保存！");
			return;
		 }
		int[] rows=mastermodel.getTable().getSelectedRows();
		if(rows.length<=0) {
			this.infoMessage("提示", "请选择单据操作，只能选择一条总单！");
			return;
		}
		if(rows.length>1)
		{
			this.infoMessage("提示", "请选择单据操作，只能选择一条总单！");
			return;			
		}
		// The source row is taken from getRow(), the model's current row, not from the selection
		// array.
		int row=mastermodel.getRow();
		String defid=this.mastermodel.getItemValue(row, "defdocid");
		//命令发往服务器
		ClientRequest cmds = null;
		StringCommand sc=new StringCommand("配额定义:重复执行单据");  //命令#1
		ParamCommand pc=null;
		//参数传递1
		pc=new ParamCommand();   
		//参数传递2
		String usestatus=mastermodel.getItemValue(row, "usestatus");
		// Temporary definitions can be edited directly, so only confirmed or terminated ones are
		// copied.
		if("0".equals(usestatus))
		{
			this.infoMessage("提示", "所选配额定义单据为\"临时\"状态，可直接修改，不需要操作\"重复执行\"！");
			return;
		}
		pc.addParam("defdocid",defid);
		//组织到一起
		cmds=new ClientRequest();
		cmds.addCommand(sc);  //1
		cmds.addCommand(pc);   //参数			
		//发送到服务器端
		try {
		    ServerResponse res=SendHelper.sendRequest(cmds);
		    //得到第一条命令
		    DataCommand dc0;
		    StringCommand rsc=(StringCommand)res.commandAt(0);
		    //返回正常
			if (rsc.getString().startsWith("+OK"))
			{
				this.infoMessage("提示","重复执行完成！");
//				如果没错,直接刷新当前单据
				dc0=(DataCommand)res.commandAt(1);	
				DBTableModel dbm=dc0.getDbmodel();				
								
         
	//人工复制刷新
				//注意事项:刷新单据前,先复制,如果先刷新,就会出现报错.
				DBTableModel master = mastermodel.getDBtableModel();
				Userruninfo runinfo=ClientUserManager.getCurrentUser();
				// The new master row is appended at the end, so row1 is the last index, while row
				// re-reads the current row as the copy source.
				master.appendRow();
				row=mastermodel.getRow();
				int row1=mastermodel.getRowCount()-1;
				//先人工放入从原单据中复制的数据
				mastermodel.setItemValue(row1,"goodsid",mastermodel.getItemValue(row,"goodsid"));
				mastermodel.setItemValue(row1,"opcode",mastermodel.getItemValue(row,"opcode"));
				mastermodel.setItemValue(row1,"goodsname",mastermodel.getItemValue(row,"goodsname"));	
				mastermodel.setItemValue(row1,"goodstype",mastermodel.getItemValue(row,"goodstype"));				
				mastermodel.setItemValue(row1,"goodsunit",mastermodel.getItemValue(row,"goodsunit"));
				mastermodel.setItemValue(row1,"prodarea",mastermodel.getItemValue(row,"prodarea"));
				mastermodel.setItemValue(row1,"factoryname",mastermodel.getItemValue(row,"factoryname"));
				//临时状态,0-临时
				mastermodel.setItemValue(row1,"usestatus","0");
				//confirmman--confirmdate--可以确认后修改,暂时不修改.
				mastermodel.setItemValue(row1,"inputmanid",runinfo.getUserid());
				mastermodel.setItemValue(row1,"inputman",runinfo.getUsername());
				mastermodel.setItemValue(row1,"credate",NpbusiDBHelper.getSysdate());
				mastermodel.getTable().setRowSelectionInterval(row1,row1);	
				
				//删除细单界面---
				for(int j=detailmodel.getRowCount()-1;j>=0;j-- )
				//倒着来,正着来的话,快删完了又没删完.两个代码块的顺序变换也可以,或者细单那堆代码抽到总单前面.
				{
					master = detailmodel.getDBtableModel();
					master.removeRow(j);
					}
				//重新添加细单数据,dbm是新生成单据.
				for(int i=0;i<dbm.getRowCount();i++)
				{   
					 master = detailmodel.getDBtableModel();
					 master.appendRow();
					 row  = detailmodel.getRowCount()-1;
					 detailmodel.setItemValue(row, "customid", dbm.getItemValue(i, "customid"));
					 detailmodel.setItemValue(row, "customname", dbm.getItemValue(i, "customname"));
					 detailmodel.setItemValue(row, "customopcode", dbm.getItemValue(i, "customopcode"));
					 detailmodel.setItemValue(row, "allotqty", dbm.getItemValue(i, "allotqty"));
				}
				// Both grids are refreshed only after all rows are written.
				mastermodel.tableChanged();
				detailmodel.tableChanged();
			}
			else 
			{	
			  this.infoMessage("提示","重复执行单据失败:"+rsc.getString());		
			}
		}
		catch (Exception e) {
		 this.infoMessage("提示","重复执行单据出错:"+e.getMessage());	
		 e.printStackTrace();
		 }
		}
	/**
	 *中止单据的方法
	 */
	private void terminate()
	{
		 if(getMasterModel().getModifiedDbmodel().getRowCount()>0)
		 {
			this.infoMessage("提示", "有尚未保存的单据，请先作保存！");
			return;
		 }
		 int[] rows=mastermodel.getTable().getSelectedRows();
       if(rows.length<=0) {
		this.infoMessage("提示", "请选择单据操作，可以多选！");
		return;
	       }
	//命令发往服务器
	ClientRequest cmds = null;
	StringCommand sc=new StringCommand("配额定义:中止");  //命令#1
	ParamCommand pc=null;
	//参数传递1
	pc=new ParamCommand();   
   // Every selected row must be confirmed; the first that is not stops the request with its
   // 1-based row number, before anything is sent.
   for (int i = 0; i < rows.length; i++) {
	String defdocids = mastermodel.getItemValue(rows[i], "defdocid");	
	String opstatus=mastermodel.getItemValue(rows[i], "usestatus");
	if(!"1".equals(opstatus))
	{this.infoMessage("提示", "第"+(rows[i]+1)+"行单据配额定义不是确定状态，不用中止，\n临时状态的单据可以直接删除！");
	 return ;}
		// Named defdocid0, defdocid1 and so on, as in confirm.
		pc.addParam("defdocid"+i,defdocids);
	}
     
    //组织到一起
    cmds=new ClientRequest();
	cmds.addCommand(sc);  //1
	cmds.addCommand(pc);   //参数			
	//发送到服务器端
	try {
	    ServerResponse res=SendHelper.sendRequest(cmds);
	    //得到第一条命令
	    StringCommand rsc=(StringCommand)res.commandAt(0);
        //返回正常
		if (rsc.getString().startsWith("+OK"))
		{
			this.infoMessage("提示","中止操作完成!");
			//更新所选总单的状态
			for (int j = 0; j < rows.length; j++) {
				// On +OK each selected row becomes terminated (2) and its db status is reset to 0;
				// no terminator or date is recorded here.
				mastermodel.setItemValue(rows[j],"usestatus","2");
				  mastermodel.setdbStatus(rows[j],0);
				mastermodel.tableChanged();
			}					
		}
		else 
		{	
		 // A reply without +OK shows the server's text and leaves rows unchanged.
		 this.infoMessage("提示","中止操作失败:"+rsc.getString());		
		}
	}
	catch (Exception e) {
	  this.infoMessage("提示","中止操作出错:"+e.getMessage());	
	  e.printStackTrace();
	}
	}
}
