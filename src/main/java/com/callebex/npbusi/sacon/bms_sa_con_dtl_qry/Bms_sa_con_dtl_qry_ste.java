/*
 * Query grid over bms_sa_con_dtlqry_v, limited to the user's current entry. It copies the entry id
 * and name from the logged-in user at construction, and again after the switch button on its
 * second toolbar succeeds. The main filter and the agent and salesman lookup filters all read that
 * stored id.
 */
package com.callebex.npbusi.sacon.bms_sa_con_dtl_qry;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * 销售订单明细查询
 */

public class Bms_sa_con_dtl_qry_ste extends CSteModelAp{
	//独立单元
	private String entryid="";
	private String entryname="";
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
	public Bms_sa_con_dtl_qry_ste(CFrame frame) {
		super(frame, "销售订单总单");
		//独立单元
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}
	public String getTablename() {
		return "bms_sa_con_dtlqry_v";
	}

	public String getSaveCommandString() {
		return "Bms_sa_con_dtl_qry_ste.销售订单明细查询";
	}
	
	/**
	 * Editing, whether started by the modify action or by a double click, puts focus on the conno
	 * column first.
	 */
	protected int on_beforemodify(int ii) {
		this.setFocus("conno");
		return super.on_beforemodify(ii);
	}

	public void on_doubleclick(int row, int col) {
		this.setFocus("conno");
		super.on_doubleclick(row, col);
	}
	/**
	 * Returns null after a warning when no entry is set. Otherwise it returns entryid equal to the
	 * stored id, followed by the parent's filter.
	 */
	protected String getOtherWheres() {
		String entryid = getEntryid();
		if(entryid == null || entryid.length() == 0){
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
		String result = "entryid = "+entryid;
		result += super.getOtherWheres();
		return result;
	}
	protected JPanel createSecondtoolbar() {
		CToolbar toolbar=new CToolbar();
		JPanel panel=new JPanel();
		panel.setLayout(new BorderLayout());
		JButton button;
		//独立单元
		button = new JButton("切换独立单元");
		button.setToolTipText("切换独立单元");
		button.setActionCommand("切换独立单元");
		button.addActionListener(this);
		button.setFocusable(false);
		toolbar.add(button);	
		
		panel.add(toolbar);
		return panel;
	}
	
	/**
	 * A successful choice refreshes the stored entry and empties the grid with the never-true 1=2
	 * filter, while a cancelled choice leaves both unchanged.
	 */
	protected int on_actionPerformed(String actionCmd) {
		if(actionCmd.equals("切换独立单元")){
			if(Entrychose.setUserEntryInfo(frame)) {
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());	
				doRetrieve("1=2");
			}	
			return 0;
		}else {
			return super.on_actionPerformed(actionCmd);	
		}
	}	

	public String getHovOtherWheres(int rownumber, String colname) {
    	String entryId=getEntryid();
    	// An empty id becomes the text null. Because entryid=null matches no row in SQL, the agent
    	// lookup then lists only agents without an entry and the salesman lookup lists none.
    	if (entryId == null || entryId.length() == 0) entryId = "null";
    
    	if (colname.equals("agentid")) { // 经手人 只显示自己当前独立单元的经手人和独立单元为空的经手人
    		return "type=2 and (entryid is null or entryid="+entryId+")";
    	}
    	if (colname.equals("salerid")) {// 业务员 独立单元是当前独立单元
    		return "entryid="+entryId;
    	}	
    	return super.getHovOtherWheres(rownumber,colname);
    }

}
