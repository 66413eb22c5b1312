/*
 * Master grid of sales documents read from bms_sa_doc_v and limited to the entry id held by the
 * owning Bms_sales_receive_mde. It adds a second toolbar whose buttons send their action commands
 * to that model's on_actionPerformed. Lookup queries for agentid and salerid are narrowed by the
 * same entry id.
 */
package com.callebex.npbusi.sales.bms_sa_receive;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Bms_sales_receive_master extends CMasterModel {

	public Bms_sales_receive_master(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售总单", mdemodel);
	}

	@Override
	public String getTablename() {
		return "bms_sa_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}
	/**
	 * Each button's label is also its action command, and on_actionPerformed in the mde model
	 * matches it by exact string. A label changed here without the matching comparison there falls
	 * through to the base handler.
	 */
	protected JPanel createSecondtoolbar() {
		CToolbar toolBar = new CToolbar();
		JPanel pt = new JPanel();
		pt.setLayout(new BorderLayout());
		JButton btn = null;
		btn = new JButton("回执确认");
		btn.setToolTipText("回执确认");
		btn.setActionCommand("回执确认");
		btn.addActionListener(mdemodel);
		btn.setFocusable(false);
		toolBar.add(btn);
		toolBar.addSeparator(new Dimension(50, 0));
		btn = new JButton("取消回执");
		btn.setToolTipText("取消回执");
		btn.setActionCommand("取消回执");
		btn.addActionListener(mdemodel);
		btn.setFocusable(false);
		toolBar.add(btn);
		btn = new JButton("切换独立单元");
		btn.setToolTipText("切换独立单元");
		btn.setActionCommand("切换独立单元");
		btn.addActionListener(mdemodel);
		btn.setFocusable(false);
		toolBar.add(btn);
		pt.add(toolBar);
		
		return pt;
	}
	@Override
	protected String getOtherWheres() {
		Bms_sales_receive_mde pmde = (Bms_sales_receive_mde) mdemodel;
		String entryid = pmde.getEntryid();
		
		// With no entry id, the user is told and null is returned instead of a filter. The entry
		// id is joined into the SQL text as a bare literal, without quotes.
		if(entryid == null || entryid.length()==0){
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}else{
			// Keeps documents with usestatus 1, initflag null or 0 (through nvl), satypeid 1, at
			// least one detail row in bms_sa_dtl_v, and the current entry id.
			return " usestatus = 1  and nvl(initflag,0) = 0 and satypeid = 1 and salesid in  (select salesid from bms_sa_dtl_v where  salesid = bms_sa_doc_v.salesid) and entryid = "+entryid+" ";
		}
		

	}
	
	@Override
	protected int on_beforemodify(int row) {
		setFocus("salesid");
		return super.on_beforemodify(row);
	}
	@Override
	public void on_doubleclick(int row, int col) {
		setFocus("salesid");
		super.on_doubleclick(row, col);
	}
	
	@Override
	public String getHovOtherWheres(int row,String colname) {
		Bms_sales_receive_mde pmde = (Bms_sales_receive_mde) mdemodel;
		String entryid = pmde.getEntryid();
		// agentid lookups always allow type 2 rows with no entry; for entryid "5" the filter is "
		// type=2 and (entryid is null or entryid=5)". salerid lookups without an entry get " 1=2",
		// which matches no row.
		boolean noentry = entryid == null || entryid.length() == 0;
		if(colname.equals("agentid")) {
			return noentry ? " type=2 and entryid is null" : " type=2 and (entryid is null or entryid="+entryid+")";
		}
		else if(colname.equals("salerid")) {
			return noentry ? " 1=2" : " entryid="+entryid;
		}
		
		return super.getHovOtherWheres(row, colname);
	}
}
