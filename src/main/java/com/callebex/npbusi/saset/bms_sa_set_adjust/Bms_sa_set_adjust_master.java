/*
 * Backs the master (header) grid of a sales settlement editor over the view bms_sa_settle_doc_v,
 * through CMasterModel callbacks. The entry unit comes from the owning Bms_sa_set_adjust_mde, and
 * when it is missing both creating rows and building the query filter stop with a prompt. New rows
 * get defaults that match the query filter (initflag 0, settype 2). The settlement type follows
 * the chosen customer, and the agent lookup is narrowed to that customer and entry. sqlLiteral
 * quotes customer ids before they go into SQL text.
 */
package com.callebex.npbusi.saset.bms_sa_set_adjust;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DBHelper;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

//销售结算单
public class Bms_sa_set_adjust_master extends CMasterModel {
	
	public Bms_sa_set_adjust_master(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售结算单", mdemodel);
	}

    public String getTablename() {
        return "bms_sa_settle_doc_v";
    }

    public String getSaveCommandString() {
        return null;
    }
    
    // 当没有指定独立单元的时候，不能操作，给出提示
	protected int on_beforeNew(){
		// The entry id is held on the mde model, so this cast needs the owning model to be a
		// Bms_sa_set_adjust_mde; returning -1 below stops the new row from being created.
		String entryid = ((Bms_sa_set_adjust_mde)mdemodel).getEntryid();
		if(entryid == null || entryid.equals(""))
		{	
			infoMessage("提示","您当前登录的角色没有指定独立单元，不能操作！");
			return -1;
		}
		
		return super.on_beforeNew();
	}
	
    protected int on_new(int rownum) {
    	setItemValue(rownum,"sa_mode","1");

        // 取 settleflag = 2 的结算方式作为默认值
     	String strSql = "select settletypeid from pub_settletype_ddl where settleflag = 2 and rownum = 1";
     	RemotesqlHelper rsh = new RemotesqlHelper();
     	DBTableModel iDB = null;
     	// A failed query is only printed, so iDB stays null and settletypeid is left unset, the
     	// same as when no type has settleflag 2.
     	try {
			iDB = rsh.doSelect(strSql,0,1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (iDB != null && iDB.getRowCount() > 0){
			setItemValue(rownum, "settletypeid", iDB.getItemValue(0, "settletypeid"));
		}
		
    	setItemValue(rownum,"usestatus","2");  //草稿
    	setItemValue(rownum,"credate",DBHelper.getDatetime());  //创建日期
    	setItemValue(rownum,"assessdate",DBHelper.getDatetime()); //核算日期
    	setItemValue(rownum,"inputmanid",ClientUserManager.getCurrentUser().getUserid());
        setItemValue(rownum,"inputmanname",ClientUserManager.getCurrentUser().getUsername());
        setItemValue(rownum,"entryid",((Bms_sa_set_adjust_mde)mdemodel).getEntryid());
        setItemValue(rownum,"entryname",((Bms_sa_set_adjust_mde)mdemodel).getEntryname());
        // initflag 0 and settype 2 are the same values getOtherWheres filters on, so a saved new
        // row stays inside this grid's query.
        setItemValue(rownum,"initflag","0");  // 初始化标识 0-非初始化
        setItemValue(rownum,"settype","2");   //按单结算  1-按日结算，2-按单结算
        setItemValue(rownum,"printflag","0");
        // credate and assessdate were already filled above from DBHelper.getDatetime; these later
        // calls overwrite them with NpbusiDBHelper.getSysdate, and those are the values the row
        // keeps.
        setItemValue(rownum,"credate",NpbusiDBHelper.getSysdate());  //创建日期
        setItemValue(rownum,"assessdate",NpbusiDBHelper.getSysdate()); //核算日期
    	return super.on_new(rownum);
    	
	}

    protected int on_checkrow(int rownum, DBTableModel mdtable) {
    	String credate = getItemValue(rownum, "credate");
    	// Rejects a missing date and one whose first ten characters are the zero date 0000-00-00;
    	// returning -1 fails the row check before the base check runs.
    	if(credate == null || credate.equals("") || credate.substring(0, 10).equals("0000-00-00"))	{
    		infoMessage("提示", "建立日期不能为空!");
    		return -1;
    	}
    	
    	// 设置默认值
    	String fmid = getItemValue(rownum, "fmid");
    	// With no currency chosen, the row defaults to fmid 0, code RMB (人民币), at exchange rate 1.
    	if(fmid == null || fmid.equals("")) {
    		setItemValue(rownum, "fmid", "0");
    		setItemValue(rownum, "fmopcode", "RMB");
			setItemValue(rownum, "fmname", "人民币");
			setItemValue(rownum, "exchange", "1");
    	}
    	
    	return super.on_checkrow(rownum, mdtable);
    }

    protected String getOtherWheres() {
		String entryid = ((Bms_sa_set_adjust_mde)mdemodel).getEntryid();
		if(entryid == null || entryid.length() == 0) {
			infoMessage("提示","您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}else{
			// entryid is appended as it stands, e.g. entryid 12 gives nvl(initflag,0) = 0 and
			// settype = 2 and entryid = 12; when no entry is set, the base class gets null after
			// the prompt.
			String other = "nvl(initflag,0) = 0 and settype = 2 and entryid = "+entryid;
			return other;
		}
	}

    protected JPanel createSecondtoolbar() {
		JPanel panel = new JPanel();
		CToolbar toolbar = new CToolbar();
		panel.setLayout(new BorderLayout());
        panel.add(toolbar);

        // createTButton returns the panel to keep building on, so each result is assigned back;
        // each button gets its label, its key mnemonic and mdemodel.
        panel = NpbusiDBHelper.createTButton(panel, "勾兑结算细单(T)","勾兑结算细单" ,"勾兑结算细单", KeyEvent.VK_T, mdemodel);
        panel = NpbusiDBHelper.createTButton(panel, "确定(C)","确定" ,"确定", KeyEvent.VK_C, mdemodel);
        panel = NpbusiDBHelper.createTButton(panel, "回退确定(B)","回退确定" ,"回退确定", KeyEvent.VK_B, mdemodel);
        panel = NpbusiDBHelper.createTButton(panel, "作废(I)","作废" ,"作废", KeyEvent.VK_I, mdemodel);
        panel = NpbusiDBHelper.createTButton(panel, "生成发票(G)","生成发票" ,"生成发票", KeyEvent.VK_G, mdemodel);
        panel = NpbusiDBHelper.createTButton(panel, "导出金穗(O)","导出金穗" ,"导出金税", KeyEvent.VK_O, mdemodel);
        panel = NpbusiDBHelper.createTButton(panel, "清除导出标志(R)","清除导出标志" ,"清除导出标志", KeyEvent.VK_R, mdemodel);
        panel = NpbusiDBHelper.createTButton(panel, "切换独立单元(A)","切换独立单元" ,"切换独立单元", KeyEvent.VK_A, mdemodel);
		return panel;
	}
    
    //焦点定位到建立日期
	protected int on_beforemodify(int row){
		this.setFocus("credate");
		return super.on_beforemodify(row);
	}
	public void on_doubleclick(int row, int col){
		this.setFocus("credate");
		super.on_doubleclick(row, col);
	}

	//取弹出框的条件
	public String getHovOtherWheres(int row,String columnname){
		String entryid = ((Bms_sa_set_adjust_mde)mdemodel).getEntryid();
		//业务员（分销商只能是本地区的业务员）
		if(columnname.equals("agentopcode")){
			String customid = this.getItemValue(row, "customid");
			if(customid==null || customid.equals("")){
				this.infoMessage("提示！","请选择客户！");
				// With no customer chosen, the lookup gets a condition that is always false, so
				// the agent list comes back empty.
				return " 1>2";
			}	
			// Example: customid C01 and entryid 5 give type=2 and companyid='C01' and (entryid is
			// null or entryid=5), i.e. that customer's agents that are shared or belong to this
			// entry.
			return " type=2 and companyid="+sqlLiteral(customid)+" and (entryid is null or entryid="+entryid+")";
		}else if(columnname.equals("agentid"))
			return " type=2 and (entryid is null or entryid="+entryid+")";
		else
			return super.getHovOtherWheres(row, columnname);
	}
	//结算方式的值根据客户的值来优先取。
	protected void on_itemvaluechange(int row, String columnname,
			String newvalue) {
		if(columnname.equals("customid")){
			String entryid = ((Bms_sa_set_adjust_mde)mdemodel).getEntryid();
			// Ordering by nvl(entryid,-1) desc puts an entry-specific row ahead of a shared one
			// (null entry), and only row 0 is read, so the customer's setting for this entry wins;
			// if there is no row, settletypeid keeps its value.
			String sql = "select settletypeid from pub_company_to_definfo where companyid="+sqlLiteral(newvalue)+" and (entryid is null or entryid="+entryid+") order by nvl(entryid,-1) desc";
			RemotesqlHelper rhelper = new RemotesqlHelper();
			DBTableModel ddl=null;
			try {
				ddl = rhelper.doSelect(sql, 0, 1);
				if(ddl!=null&&ddl.getRowCount()>0)
					setItemValue(row, "settletypeid", ddl.getItemValue(0, "settletypeid"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The agent lookup depends on the customer, so a previously chosen agent's id, code
			// and name are cleared when the customer changes.
			String agentid = this.getItemValue(row,"agentid");
			if(agentid!=null&&!agentid.equals("")){
				setItemValue(row,"agentid","");//原来的业务员
				setItemValue(row,"agentopcode","");//原来的业务员
				setItemValue(row,"agentname","");//原来的业务员
			}
		}
		super.on_itemvaluechange(row, columnname, newvalue);
	}

	/**
	 * Turns a value into a SQL string literal by doubling embedded quotes, e.g. O'Neil becomes
	 * 'O''Neil'; null becomes the bare keyword null.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
	}
    
}
