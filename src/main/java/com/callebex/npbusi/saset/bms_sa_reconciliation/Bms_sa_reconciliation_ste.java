/*
 * Drives a list screen of reconciliation records (对账领用单) read from the view
 * BMS_SA_RECONCILIATION_V and limited to the user's cached entry id. Buttons open related screens
 * for the selected record, and an Excel download writes the import template. The "确定" command
 * counts rows of HUSEMV_ORDER_DTL_V by match status and amount agreement, asks the user where they
 * differ, then sends a confirm request. The import command reads an .xls file on a worker thread
 * and sends the rows to the server in batches. The server returns a failure count for each batch.
 * The import code shares one errorflag field between readXls and the thread.
 */
package com.callebex.npbusi.saset.bms_sa_reconciliation;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.dataimport.ImpHelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.poi.hssf.usermodel.HSSFCell;

public class Bms_sa_reconciliation_ste extends CSteModelAp {
	
	/**
	 * Holds the entry id copied from the current user; on_new writes it into new rows and
	 * getOtherWheres filters retrieves by it, and only the constructor and the "切换独立单元" command
	 * change it.
	 */
	String entryid="";
	String entryname="";
	public String getEntryid() {
		return entryid;
	}
	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}

	public String getEntryname() {
		return entryname;		
	}
	public void setEntryname(String entryname) {
		this.entryname = entryname;
	}

	/**
	 * Entry id and name are cached once here, so later changes to the user's entry only reach this
	 * screen through the "切换独立单元" branch.
	 */
	public Bms_sa_reconciliation_ste(CFrame frame) throws HeadlessException
	{
		super(frame, "对账领用单");
		setEntryid(com.callebex.np.auth.ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(com.callebex.np.auth.ClientUserManager.getCurrentUser().getEntryname());
	}	
	
	/**
	* 获取主表表名
	*/	
	@Override
	public java.util.Vector<com.callebex.npx.ste.Apinfo> getParamapinfos() {
		// Declares the single permission key "确定"; on_actionPerformed proceeds with confirmation
		// only when getApvalue("确定") returns exactly "1".
		java.util.Vector<com.callebex.npx.ste.Apinfo> v = new java.util.Vector<com.callebex.npx.ste.Apinfo>();
		v.add(new com.callebex.npx.ste.Apinfo("确定", ""));
		return v;
	}

	public String getTablename()
	{
		return "BMS_SA_RECONCILIATION_V";
	}
	public String getSaveCommandString() {
		// Command name used for saving, formed from this class's qualified name followed by an
		// action label.
		return "com.callebex.npbusi.saset.bms_sa_reconciliation.Bms_sa_reconciliation_ste.保存对账领用单";
	}	
	
	/**
	 * Seeds each new row with the cached entry id, the current user's id as userid, the server
	 * date and zero totals before the parent's own new-row handling runs.
	 */
	protected int on_new(int row)
	{
		String entryid = getEntryid();
		String receivemanid = com.callebex.np.auth.ClientUserManager.getCurrentUser().getUserid();
				
		setItemValue(row,"entryid",entryid);
		setItemValue(row,"userid",receivemanid);
		setItemValue(row,"rdate",NpbusiDBHelper.getSysdate());		
		setItemValue(row,"HTOTAL","0");		
		setItemValue(row,"RTOTAL","0");		
		
		return super.on_new(row);
	}
	
	protected JPanel createSecondtoolbar()
	{
		// The toolbar must be the panel's first child, because createPanel fetches it with
		// getComponent(0) and casts it.
		JPanel jp = new JPanel(new BorderLayout());
		CToolbar c = new CToolbar();
		c.setLayout(new BorderLayout());
		jp.add(c);

		createPanel(jp, BorderLayout.SOUTH);

		return jp;
	}
	
	private void createPanel(JPanel jp,String postion)
	{
		CToolbar c = (CToolbar)jp.getComponent(0);
		JPanel tmp = new JPanel(new FlowLayout(FlowLayout.LEFT));


		// Both buttons go into the same left-aligned panel; adding that panel a second time keeps
		// it as one child of the toolbar, so the two buttons appear side by side in one row.
		createTButton(tmp,"快速查询医院使用单","快速查询医院使用单","快速查询医院使用单",79,this);
		c.add(tmp,BorderLayout.SOUTH);
		createTButton(tmp,"快速查询销售单","快速查询销售单","快速查询销售单",80,this);
		c.add(tmp,BorderLayout.SOUTH);
	}

	private void createTButton(javax.swing.JPanel jpanel,String title,String tips,String command,int keychar,
		java.awt.event.ActionListener listener)
	{
		TButton item=null;
		// The title is padded with a space on each side; the action command is what
		// on_actionPerformed compares against, so the command argument must match a branch there
		// exactly.
		item = new TButton(" " + title + " ");
		item.setToolTipText(tips);
		item.setActionCommand(command);
		item.addActionListener(listener);
		item.setMnemonic(keychar);
		item.setFocusable(false);
		item.setForeground(Color.blue);
		item.setFont(new Font("宋体",Font.PLAIN,17));//按钮字体
		jpanel.add(item);
		// Copies the first button's background onto the panel so the strip matches its buttons.
		jpanel.setBackground(jpanel.getComponent(0).getBackground());
	}
	
    /**
     * 列表上的按钮事件处理，本类未处理的命令交给父类处理。
     */
	@Override
	protected int on_actionPerformed(String command)
	{
		// Branches match the command string exactly; the two quick-query branches and "模版下载" do
		// not return, so control continues to the later checks and finally reaches the parent
		// handler with the same command.
		if(command.equals("快速查询医院使用单"))
		{	
			// RID from the selected row is inserted into the where clause as written, so the other
			// screen retrieves only the records with that id.
			String rid = getItemValue(getRow(), "RID");				
			
			Clientframe kcd = com.callebex.npclient.system.Clientframe.getClientframe();
			Steframe steframe = (Steframe) kcd.runOp("3021",false);
			
			String newwhere = "1=1 AND RID =" + rid + " ";
			steframe.getCreatedStemodel().doRetrieve(newwhere);
		}		
		if(command.equals("快速查询销售单"))
		{
			// SALESID is placed inside an IN list, so a comma-separated value selects every listed
			// sale.
			String salesid = getItemValue(getRow(), "SALESID");
			
			Clientframe kcd = com.callebex.npclient.system.Clientframe.getClientframe();
			MdeFrame frm = (MdeFrame) kcd.runOp("1070",false);
			CMdeModelAp mde = (CMdeModelAp) frm.getCreatedMdemodel();
			mde.setUsequerythread(false);
			mde.getMasterModel().doRetrieve("SALESID in (" + salesid + ")");
		}			
		if(command.equals("切换独立单元"))
		{
			// Switching is refused while edited rows are unsaved, because the retrieve below would
			// replace the grid's contents.
			if(getModifiedDbmodel().getRowCount() > 0) {
				infoMessage("提示", "有尚未保存的数据，请先作保存！");
				return -1;
			}
			// The cached id and name are refreshed only when the chooser returns true; the grid is
			// cleared either way, and later retrieves use the cached id through getOtherWheres.
			if(Entrychose.setUserEntryInfo(frame)) {
				//复位当前用户核算单元
				setEntryid(com.callebex.np.auth.ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(com.callebex.np.auth.ClientUserManager.getCurrentUser().getEntryname());
			}

			//清空数据窗体内容
			doRetrieve("entryid = -1");
			
			return 0;
		}
		
		//医院使用单导入
		if(command.equals("医院使用单导入")){
					
										
					// Checks run in this order: an already confirmed record is refused, then a
					// missing selection, then a blank rid; only after all three pass is the file
					// dialog shown.
					String approvetime = getItemValue(getRow(), "APPROVETIME");					
					if(approvetime!=null && !"".equals(approvetime)){
						infoMessage("提示","对账领用单已确定！");
						return -1;
					}
										
					int row = getRow();
					
					if(row == -1){
						infoMessage("提示","请选择对账单进行导入！");
						return -1;
					}
					
					String rid = getItemValue(getRow(), "rid");					
					
					if(rid == null || "".equals(rid)){
						infoMessage("提示","请选择对账单进行导入！");
						return -1;
					}
								
					doImpAction();		
					
					//重新查询对账单
					doRequery();
										
								
					return 0;
				}
		
		//excel模板下载
		if(command.equals("模版下载")){
			excelDownload();
		}
		
		//确定
		if (command.equals("确定")) {						
			
			 // Permission comes from the "确定" key declared in getParamapinfos; any value other
			 // than "1" stops here.
			 if(!"1".equals( getApvalue("确定"))){ 
				 infoMessage("提示","没有权限");
			      return -1;	
			 }
			
			String approvetime = getItemValue(getRow(), "APPROVETIME");					
			if(approvetime!=null && !"".equals(approvetime)){
				infoMessage("提示","对账领用单已确定！");
				return -1;
			}
			
			int val = 0;
			
			String rid = getItemValue(getRow(), "RID");
			
			String sql="select * from HUSEMV_ORDER_DTL_V where rid =" + rid + " ";					
			RemotesqlHelper rh = new RemotesqlHelper();		
			DBTableModel model = null;
			//判断医院使用单数据状态,是否全部完成
			
			try {
				 
				 // Fetches every detail row for this rid (range 0 to Integer.MAX_VALUE - 1); an
				 // empty result means there is nothing to confirm.
				 model = rh.doSelect(sql,0, Integer.MAX_VALUE - 1);
				 if(model == null || model.getRowCount() <=0)
				 {
					 infoMessage("提示","医院使用单对码单没有数据，无需确定！");
					 return -1;
				 }
				 
				 Integer allcount = model.getRowCount();
				 String ppSql="select * from HUSEMV_ORDER_DTL_V where rid =" + rid + "  and USESTATUS = 2 ";
				 model = rh.doSelect(ppSql, 0, Integer.MAX_VALUE - 1);				 
				 Integer auditCount = model.getRowCount();	
				 
				 // USESTATUS = 2 marks matched rows. Example: 10 rows with 0 matched gives
				 // wppCount 10, equal to the total, so confirmation is refused; 10 rows with 7
				 // matched gives wppCount 3 and a yes/no prompt that mentions 3 unmatched rows.
				 if(allcount.intValue() != auditCount.intValue())
				 {
					 int wppCount = allcount - auditCount;
					 
					 //如果全部未匹配
					 if(allcount == wppCount)
					 {
						 infoMessage("提示", "医院使用单未对码，不能确定！");
						 return -1;
					 }
					 else
					 {
						 if(JOptionPane.showConfirmDialog(null, "医院使用单有"+wppCount+"条数据未匹配，是否确定通过?", "确定", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
								return -1;
						}						 
					 }
				 }	
				 
				 //需要进行金额比对				 
				 String shSql="select * from HUSEMV_ORDER_DTL_V where rid =" + rid + "  and USESTATUS = 2  ";				 
				 model = rh.doSelect(shSql, 0, Integer.MAX_VALUE - 1);				 
				 Integer shallcount = model.getRowCount();
				 
				 //金额对比不一致
				 String jeSql="select * from HUSEMV_ORDER_DTL_V where rid =" + rid + "  and USESTATUS = 2  and HTOTAL <> ETOTAL " ;				 
				 model = rh.doSelect(jeSql, 0, Integer.MAX_VALUE - 1);				 
				 Integer jecount = model.getRowCount();	
				 
				 //0：金额全部一致；1：已匹配的全部不一致；2：部分不一致
				 if(jecount <= 0)
				 {
					 val = 0;
				 }
				 else if(shallcount.intValue() == jecount.intValue())
				 {
					 val = 1;
				 }
				 else
				 {
					 val = 2;
				 }		
				
			}
			catch(Exception e)
			{
				// Any failure in the counting queries stops confirmation before a request is sent.
				e.printStackTrace();
				errorMessage("错误", "确定检查失败：" + e.getMessage());
				return -1;
				
			}						
			
			// val 1 and val 2 each require a yes answer; declining returns -1 and nothing is sent.
			// With val 0 the request goes out without a prompt.
			String isDzd = "N";
			if(val > 0)  
			{
				if(val == 1)
				{					 
					if(JOptionPane.showConfirmDialog(null, "金额不符，是否直接生成订单?", "确定", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
						return -1;
					}
				}	
				
				if(val == 2)
				{
					if(JOptionPane.showConfirmDialog(null, "金额不符，是否直接生成订单? ", "确定", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
						return -1;
					}
				}				 
			}			
			
			auditBmsSaReconciliation(rid,isDzd);			
			return 0;
		}		
	
		
		return super.on_actionPerformed(command);
	}
		
	private void excelDownload(){
		
		// These 14 headers are in the same order as columns 0 to 13 that readXls maps into the
		// import model, so reordering one side breaks the import.
		String[] array = {"备货备注（移库单号）","产品编码","通用名","规格","单位","数量","单价","金额","批号","生产日期","有效期","使用日期","生产企业名称","注册证号"};
		
		//模板文件名称
		String sheetName = "医院使用单导入模版";
		
		try{
			
			ImpHelper.createExcel(array, sheetName);
			infoMessage("提示","EXCEL模板生成完成，存放路径：C:/DatabaseExcel/");
			
		}  catch (Exception e) {
			e.printStackTrace();
			errorMessage("错误","生成EXCEL模板失败："+e.getMessage());
		}
		
	}
	
	
	
	//对账确定
	private void auditBmsSaReconciliation(String rid,String isDzd)
	{
		// Takes HID, storageid and customname from the selected row and sends them after the
		// command name and rid, in the fixed order the request expects. A reply whose first
		// command starts with "+OK" counts as success and triggers a requery. Any other reply text
		// is shown as the failure reason.
		String hid = getItemValue(getRow(),"HID");
		String storageid = getItemValue(getRow(),"storageid");
		String customname = getItemValue(getRow(),"customname");
		
		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand("husemv_order_dtl.确定"));		
		req.addCommand(new StringCommand(rid));
		req.addCommand(new StringCommand(hid));
		req.addCommand(new StringCommand(storageid));
		req.addCommand(new StringCommand(customname));
		req.addCommand(new StringCommand(isDzd));
						
		ServerResponse resp = null;
		try
		{
			resp = SendHelper.sendRequest(req);
			String sercmd = ((StringCommand)resp.commandAt(0)).getString();
			if(sercmd.startsWith("+OK"))
			{
				infoMessage("提示", "确定成功!");
				doRequery();
			}
			else
			{
				infoMessage("提示", "确定失败，原因:" + sercmd);					
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errorMessage("错误", "确定失败：" + e.getMessage());
		}			
	}
	
	/**
	 * Builds an empty table model with twelve typed columns (number, varchar or date) and no rows.
	 */
	static DBTableModel createConfirmParamdbmodel()
	{
		java.util.Vector<DBColumnDisplayInfo> cols = new java.util.Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("message", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("autofix", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("autokeep", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("usestatus", "number");
		cols.add(col);		
		col = new DBColumnDisplayInfo("confirmaname", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("confirmdate", "date");
		cols.add(col);
		col = new DBColumnDisplayInfo("confirmanid", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("approveflag", "number");
		cols.add(col);		
		col = new DBColumnDisplayInfo("allowfix", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("autofixraise", "number");
		cols.add(col);		
		col = new DBColumnDisplayInfo("storageid", "number");
		cols.add(col);	
		return new DBTableModel(cols);
	}
	
	/**
	 * 执行清单导入操作方法
	 */
	private void doImpAction() {

		javax.swing.JFileChooser fDialog = new javax.swing.JFileChooser();
		int result = fDialog.showOpenDialog(frame);
		// Cancelling the dialog returns without importing; the caller still requeries afterwards.
		if(result != javax.swing.JFileChooser.APPROVE_OPTION)
			return;

		String filePath = fDialog.getSelectedFile().getPath();
		// The extension is the text after the last dot and is compared case-sensitively, so
		// "list.xls" is accepted and "list.XLS" is refused.
		int dotIndex = filePath.lastIndexOf(".");
		String fileExt = filePath.substring(dotIndex + 1);
				
		if(!"xls".equals(fileExt)){
			infoMessage("提示", "选中的文件不是.xls类型，不能导入！");
			return;
		}
		
		String name = fDialog.getSelectedFile().getName();
			
		//进程导入
		try
		{
			CDefaultProgress progress = new CDefaultProgress(frame);
			
			// The thread is started before the progress window is shown; the thread writes its
			// messages into that window and closes it at the end.
			ServerThread thread = new ServerThread(progress, filePath, name);
			
			thread.start();					
			progress.show();
						
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Import status shared by readXls and ServerThread: 0 means no error, 2 is set by readXls
	 * before it throws, 9 is set by the thread when any exception reaches it, and 1 selects the
	 * row-limit messages.
	 */
	private int errorflag = 0;
	/**
	 * Inner class, so it can call readXls, insertModel and the message methods of the enclosing
	 * screen; count, succnum and failnum hold the totals used in the final report.
	 */
	class ServerThread extends Thread {
		CDefaultProgress progress = null;
		String xlsname = null;
		String xlspath = null;
		int count=0;
		int succnum =0;
		int failnum=0;
		String errmess=null;
		/**
		 * The second argument is stored in xlspath and the third in xlsname; doImpAction passes
		 * the full path second, so readXls opens the full path.
		 */
		public ServerThread(CDefaultProgress progress, String xlsname,String path) {
			this.progress = progress;
			this.xlsname = path;
			this.xlspath = xlsname;
		}

		public void run() {
			

			progress.appendMessage("开始读入EXCEL数据，请耐心等待......");
				
			try {
		
				DBTableModel dbmodel = 	readXls(xlspath);	

				
				if(dbmodel == null){
					progress.appendMessage("EXCEL数据读入失败，请检查EXCEL格式是否符合规范。");
					if(errorflag ==1)
						progress.appendMessage("EXCEL导入数据不能多于3000行，请分批导入");
				}
				else if (errorflag == 0){
					progress.appendMessage("读入已完成。");
					progress.appendMessage("开始导入数据，请耐心等待......");
					// On the success path the thread sleeps here, twice after the batches and once
					// more in finally, at least 12 seconds of pauses in total.
					sleep(3000);
					
					
					int checkRowCount = 0;
					//根据当前表格建立该数据模版格式	
					
					java.util.Vector<DBColumnDisplayInfo> tmpinfos = createTmpDBModel();
					DBTableModel tmpdbmodel = new DBTableModel(tmpinfos);

					
					// checkRowCount is the index inside the current batch. Example: 25,000 rows
					// are sent as 10,000, then 10,000, then the remaining 5,000 after the loop.
					// The index is reset to 0 before each full batch is sent, and clearAll empties
					// the batch afterwards.
					for(int k = 0 ; k < dbmodel.getRowCount() ; k ++){
						tmpdbmodel.appendRow();
						tmpdbmodel.setItemValue(checkRowCount, "HMOVEID", dbmodel.getItemValue(k,"HMOVEID"));
						tmpdbmodel.setItemValue(checkRowCount, "HGOODSCODE", dbmodel.getItemValue(k,"HGOODSCODE"));
						tmpdbmodel.setItemValue(checkRowCount, "HGOODSNAME", dbmodel.getItemValue(k,"HGOODSNAME"));
						tmpdbmodel.setItemValue(checkRowCount, "HGOODSTYPE", dbmodel.getItemValue(k,"HGOODSTYPE"));
						tmpdbmodel.setItemValue(checkRowCount, "HGOODSUSEUNIT", dbmodel.getItemValue(k,"HGOODSUSEUNIT"));
						tmpdbmodel.setItemValue(checkRowCount, "HGOODSQTY", dbmodel.getItemValue(k,"HGOODSQTY"));
						tmpdbmodel.setItemValue(checkRowCount, "HUNITPRICE", dbmodel.getItemValue(k,"HUNITPRICE"));
						tmpdbmodel.setItemValue(checkRowCount, "HAMOUNT", dbmodel.getItemValue(k,"HAMOUNT"));
						tmpdbmodel.setItemValue(checkRowCount, "HLOTNO", dbmodel.getItemValue(k,"HLOTNO"));
						tmpdbmodel.setItemValue(checkRowCount, "HPRODDATE", dbmodel.getItemValue(k,"HPRODDATE"));
						tmpdbmodel.setItemValue(checkRowCount, "HINVALIDDATE", dbmodel.getItemValue(k,"HINVALIDDATE"));
						tmpdbmodel.setItemValue(checkRowCount, "USEDATE", dbmodel.getItemValue(k,"USEDATE"));
						tmpdbmodel.setItemValue(checkRowCount, "HFACTORYNAME", dbmodel.getItemValue(k,"HFACTORYNAME"));
						tmpdbmodel.setItemValue(checkRowCount, "HREGISTDOCNO", dbmodel.getItemValue(k,"HREGISTDOCNO"));
						// The "rows" column carries the sheet's row count that readXls stored for
						// each row, not a cell value.
						tmpdbmodel.setItemValue(checkRowCount, "rows", dbmodel.getItemValue(k,"rows"));
						
							
						checkRowCount++;
						if ( checkRowCount % 10000 == 0 ){
							tmpdbmodel.fireTableDataChanged();
							progress.appendMessage("开始处理一批数据......请稍后......");				
							
							checkRowCount = 0;
												
							failnum=failnum+ insertModel(tmpdbmodel);
							
							progress.appendMessage("已经处理： "+ (k+1)  +"条数据......");																
							
							tmpdbmodel.clearAll();
							
						}
						
					}
					//处理最后一批数据
					if(tmpdbmodel.getRowCount() > 0 )
					{
						failnum+=insertModel(tmpdbmodel);										
						tmpdbmodel.clearAll();
					}
					
					sleep(3000);
					// Success is derived from the server's failure counts. Example: 120 rows with
					// 5 failed gives succnum 115 and a rate of about 95.83%.
					count=dbmodel.getRowCount();						
					succnum =count- failnum;	
					 
					sleep(3000);					
				}

					dbmodel.clearAll();
				}
				
			catch(Exception ex) {
				
				// Exceptions rethrown by readXls also land here, so the 2 it set is replaced by 9
				// and the final report shows the exception text.
				ex.printStackTrace();
				progress.appendMessage("导入过程出现异常:"+ex.getMessage());
				errorflag = 9;
				errmess=ex.getMessage();
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			finally {
							
				// The outcome is reported twice, first in the progress window and then, after the
				// window closes, in a message box; if count is 0 with no error, the float division
				// prints NaN instead of throwing.
				if(errorflag == 0)
					progress.appendMessage("导入成功！共导入 "+ count + " 条数据，成功 " +succnum+" 条，失败 " + failnum+" 条。成功率："+((float)succnum/(float)count*100)+"%");
				else if(errorflag == 1)
					progress.appendMessage("-ERROR:一次最多导入3000行，请分批导入！");
				else if(errorflag == 2)
					progress.appendMessage("-ERROR:EXCEL格式不符合规范！");
				else if(errorflag==9)
					progress.appendMessage("-ERROR:导入过程出现异常:"+errmess);
												
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					
				progress.close();					
				
				if(errorflag == 0)
					infoMessage("提示","导入成功！共导入 "+ count + " 条数据，成功 " +succnum+" 条，失败 " + failnum+" 条。成功率："+((float)succnum/(float)count*100)+"%");
				else if(errorflag == 1)
					infoMessage("警告","一次最多导入3000行，请分批导入！");						
				else if(errorflag == 2)
					infoMessage("警告","EXCEL格式不符合规范！");						
				else if(errorflag==9)
					infoMessage("错误","导入过程出现异常:"+errmess);
				
			}
			}
			
		}			

	//提交服务器导入，返回服务器回传的失败笔数，出错时抛出异常
	private int insertModel(DBTableModel xlsModel) throws Exception
	{
		// Called on the worker thread for each batch. rid, hid and storageid are read from the row
		// selected when the batch is sent, and they follow the command name and the data in a
		// fixed order.
		ClientRequest req = new ClientRequest();
		DataCommand cmd = new DataCommand();
		cmd.setDbmodel(xlsModel);
		
		String rid = getItemValue(getRow(), "rid");
		String hid = getItemValue(getRow(), "hid");
		String storageid = getItemValue(getRow(), "storageid");
		
		req.addCommand(new StringCommand("husemv_order_dtl.使用单导入"));
		req.addCommand(cmd);
		req.addCommand(new StringCommand(rid));
		req.addCommand(new StringCommand(hid));
		req.addCommand(new StringCommand(storageid));
		
		ServerResponse resp = null;
		
		resp = SendHelper.sendRequest(req);
		String sercmd = ((StringCommand) resp.commandAt(0)).getString();
		
		// A reply not starting with "+OK" becomes an exception carrying the server text; otherwise
		// the second reply command is parsed as the failure count, and parseInt throws if it is
		// not an integer.
		if (!sercmd.startsWith("+OK")) {
			// 有错，抛出异常
			throw new Exception((sercmd));
		}
		else{
			return Integer.parseInt(((StringCommand) resp.commandAt(1)).getString());
		}
	}
	
	//临时表，用于存储正确的数据
		static java.util.Vector<DBColumnDisplayInfo> createTmpDBModel()
		{			
			
			// Same fifteen varchar columns as createDBModel, with each column's label equal to its
			// name, so values can be copied by column name.
			java.util.Vector<DBColumnDisplayInfo> infos = new java.util.Vector<DBColumnDisplayInfo>();	
			
			DBColumnDisplayInfo info=null;
				
			
			info = new DBColumnDisplayInfo("HMOVEID", "varchar", "HMOVEID");
			infos.add(info);
			info = new DBColumnDisplayInfo("HGOODSCODE", "varchar", "HGOODSCODE");
			infos.add(info);
			info = new DBColumnDisplayInfo("HGOODSNAME", "varchar", "HGOODSNAME");
			infos.add(info);
			info = new DBColumnDisplayInfo("HGOODSTYPE", "varchar", "HGOODSTYPE");
			infos.add(info);
			info = new DBColumnDisplayInfo("HGOODSUSEUNIT", "varchar", "HGOODSUSEUNIT");
			infos.add(info);
			info = new DBColumnDisplayInfo("HGOODSQTY", "varchar", "HGOODSQTY");
			infos.add(info);
			info = new DBColumnDisplayInfo("HUNITPRICE", "varchar", "HUNITPRICE");
			infos.add(info);
			info = new DBColumnDisplayInfo("HAMOUNT", "varchar", "HAMOUNT");
			infos.add(info);
			info = new DBColumnDisplayInfo("HLOTNO", "varchar", "HLOTNO");
			infos.add(info);
			info = new DBColumnDisplayInfo("HPRODDATE", "varchar", "HPRODDATE");
			infos.add(info);
			info = new DBColumnDisplayInfo("HINVALIDDATE", "varchar", "HINVALIDDATE");
			infos.add(info);
			info = new DBColumnDisplayInfo("USEDATE", "varchar", "USEDATE");
			infos.add(info);
			info = new DBColumnDisplayInfo("HFACTORYNAME", "varchar", "HFACTORYNAME");
			infos.add(info);
			info = new DBColumnDisplayInfo("HREGISTDOCNO", "varchar", "HREGISTDOCNO");
			infos.add(info);
			info = new DBColumnDisplayInfo("rows", "varchar", "rows");
			infos.add(info);					
			
			
			return infos;
		}
		
private DBTableModel readXls(String path) throws Exception{
		
		
		// Resets the shared flag at the start of each read so an earlier import's error does not
		// carry over.
		errorflag = 0;
		DBTableModel xlsModel=null;
		try {
			
			java.io.FileInputStream fis = new java.io.FileInputStream(path);
			org.apache.poi.hssf.usermodel.HSSFWorkbook workbook;
			try {
				workbook = new org.apache.poi.hssf.usermodel.HSSFWorkbook(fis);
			} finally {
				// The stream is closed in finally once the workbook is parsed, so the file is
				// released even if parsing fails.
				fis.close();
			}

			org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook.getSheetAt(0);

			int rows = sheet.getPhysicalNumberOfRows();
			
			java.util.Vector<DBColumnDisplayInfo> infos = createDBModel();
			xlsModel = new DBTableModel(infos);
			
			// Only the first sheet is read; sheet row r goes to model row r - 1, so the first data
			// row lands at index 0.
			for (int r = 1; r < rows; r++) {                              // 第1行为列头，从第2行开始读入
			
			String value = "";
			
			org.apache.poi.hssf.usermodel.HSSFRow row = sheet.getRow(r);
			if (row != null) {
				// Reads 42 cells per row, but only cells 0 to 14 are stored, and cell 14 stores
				// the sheet's row count instead of its own value.
				for (short c = 0; c < 42; c++) {                           //每行读取42列
					value = "";
					HSSFCell cell = row.getCell(c);
					if (cell != null) {
						switch (cell.getCellType()) {
							// A formula cell leaves value empty, so its result is not imported.
							case HSSFCell.CELL_TYPE_FORMULA:
								System.out.println("CELL_TYPE_FORMULA");
								break;
							case HSSFCell.CELL_TYPE_NUMERIC:
							
								value= ("");
								// Price and amount keep fractions (12.5 stays 12.5); every other
								// numeric cell is cut to a long, so 12.5 in the quantity column
								// becomes 12, and a date stored as a number becomes a whole day
								// count.
								if(c==6 || c==7){   //单价、金额列为float型
									value = value + (float) cell.getNumericCellValue();
								}
								else
									value = value + (long) cell.getNumericCellValue();

								break;
							case HSSFCell.CELL_TYPE_STRING:		
								value = cell.getStringCellValue();								
								break;
							default:
								value = ("");
								System.out.println("default");
								break;
						}
					}
				
				
				// Appends rows until the model has r rows, so a missing sheet row still leaves an
				// empty model row in its place and later rows stay aligned.
				while (xlsModel.getRowCount() < r)
					xlsModel.appendRow();
					
				if(c==0)
					xlsModel.setItemValue(r - 1, "HMOVEID", value);	
				if(c==1)
					xlsModel.setItemValue(r - 1, "HGOODSCODE", value);
				if(c==2)
					xlsModel.setItemValue(r - 1, "HGOODSNAME", value);
				if(c==3)
					xlsModel.setItemValue(r - 1, "HGOODSTYPE", value);
				if(c==4)
					xlsModel.setItemValue(r - 1, "HGOODSUSEUNIT", value);
				if(c==5)
					xlsModel.setItemValue(r - 1, "HGOODSQTY", value);
				if(c==6)
					xlsModel.setItemValue(r - 1, "HUNITPRICE", value);
				if(c==7)
					xlsModel.setItemValue(r - 1, "HAMOUNT", value);
				if(c==8)
					xlsModel.setItemValue(r - 1, "HLOTNO", value);	
				if(c==9)
					xlsModel.setItemValue(r - 1, "HPRODDATE", value);
				if(c==10)
					xlsModel.setItemValue(r - 1, "HINVALIDDATE", value);
				if(c==11)
					xlsModel.setItemValue(r - 1, "USEDATE", value);
				if(c==12)
					xlsModel.setItemValue(r - 1, "HFACTORYNAME", value);
				if(c==13)
					xlsModel.setItemValue(r - 1, "HREGISTDOCNO", value);
				if(c==14)
					xlsModel.setItemValue(r - 1, "rows", rows+"");
					
				}
			}
		}										
			
			xlsModel.fireTableDataChanged();

			return xlsModel;
		}
		catch (java.lang.ArrayIndexOutOfBoundsException e) {

			errorflag = 2;//EXCEL不符合规范
			e.printStackTrace();
			throw new Exception("-Error  导入文件不符合格式规范，导致导入错误！");
								
		} 
		catch (Exception e1) {
			errorflag = 2;//EXCEL不符合规范
			
			e1.printStackTrace();	
			throw  e1;//抛到上一层
			
		}

	}
	
	static java.util.Vector<DBColumnDisplayInfo> createDBModel()
	{			
		
		java.util.Vector<DBColumnDisplayInfo> infos = new java.util.Vector<DBColumnDisplayInfo>();	
		
		DBColumnDisplayInfo info=null;
			
		
		info = new DBColumnDisplayInfo("HMOVEID", "varchar", "HMOVEID");
		infos.add(info);
		info = new DBColumnDisplayInfo("HGOODSCODE", "varchar", "HGOODSCODE");
		infos.add(info);
		info = new DBColumnDisplayInfo("HGOODSNAME", "varchar", "HGOODSNAME");
		infos.add(info);
		info = new DBColumnDisplayInfo("HGOODSTYPE", "varchar", "HGOODSTYPE");
		infos.add(info);
		info = new DBColumnDisplayInfo("HGOODSUSEUNIT", "varchar", "HGOODSUSEUNIT");
		infos.add(info);
		info = new DBColumnDisplayInfo("HGOODSQTY", "varchar", "HGOODSQTY");
		infos.add(info);
		info = new DBColumnDisplayInfo("HUNITPRICE", "varchar", "HUNITPRICE");
		infos.add(info);
		info = new DBColumnDisplayInfo("HAMOUNT", "varchar", "HAMOUNT");
		infos.add(info);
		info = new DBColumnDisplayInfo("HLOTNO", "varchar", "HLOTNO");
		infos.add(info);
		info = new DBColumnDisplayInfo("HPRODDATE", "varchar", "HPRODDATE");
		infos.add(info);
		info = new DBColumnDisplayInfo("HINVALIDDATE", "varchar", "HINVALIDDATE");
		infos.add(info);
		info = new DBColumnDisplayInfo("USEDATE", "varchar", "USEDATE");
		infos.add(info);
		info = new DBColumnDisplayInfo("HFACTORYNAME", "varchar", "HFACTORYNAME");
		infos.add(info);
		info = new DBColumnDisplayInfo("HREGISTDOCNO", "varchar", "HREGISTDOCNO");
		infos.add(info);
		info = new DBColumnDisplayInfo("rows", "varchar", "rows");
		infos.add(info);					
		
		
		return infos;
	}
	
	/**
	 * A confirmed record, or one whose qtytotal is above zero, may only have remark edited;
	 * otherwise the parent decides. Integer.valueOf throws on text such as "1.5".
	 */
	protected String getEditablecolumns(int row) {		
							
		String approvetime = getItemValue(row, "APPROVETIME");					
		if(approvetime!=null && !"".equals(approvetime)){
			return "remark";
		}
	  
		String qtytotal = getItemValue(row, "qtytotal");
		
		if(qtytotal != null && !"".equals(qtytotal))
		{
			Integer total = Integer.valueOf(qtytotal);
			
			if(total > 0)
			{
				return "remark";
			}			
		}
				
		return super.getEditablecolumns(row);
	}
	
	/**
	 * Deleting a confirmed record is refused before the parent's own checks run.
	 */
	protected int on_beforedel(int row)
	{
		String approvetime = getItemValue(getRow(), "APPROVETIME");
		
		getItemValue(getRow(), "rid");
		
		if(approvetime!=null && !"".equals(approvetime))
		{
			infoMessage("提示","对账领用单已确定！");
			return -1;
		}	
		
		int on_beforedel = super.on_beforedel(row);
		return on_beforedel;
		
	}
	
	public String getHovOtherWheres(int row, String colname) {

		return super.getHovOtherWheres(row, colname);
	}
	
	/**
	 * Each retrieve is limited to the cached entry id, so after "切换独立单元" refreshes it, later
	 * queries return the new entry's records.
	 */
	protected String getOtherWheres() {
		String entryid = getEntryid();
		
		return " entryid = " + entryid;

    }

	public int on_beforesave() {
		return super.on_beforesave();
	}

	protected int on_checkrow(int row, DBTableModel model) {
		return super.on_checkrow(row, model);
	}

	
}
