/*
 * Header grid of direct-transfer sales invoices, bound to bms_direct_sa_doc_v. New rows take the
 * current user's entry and identity, the system date in each date field, and usestatus 2. Queries
 * are limited to the user's entry, and editing is refused for usestatus 1. Lookups for
 * salesperson, storage account and position get filters built from the row's customer, entry and
 * storage account.
 */
package com.callebex.npbusi.sales.bms_direct_sa;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

public class Bms_direct_sa_master extends CMasterModel {
	
	public Bms_direct_sa_master(CFrame frame,CMdeModel mdemodel) {
		super(frame,"存厂直拨开票总单",mdemodel);
	}
	
	public String getTablename() {
		return "bms_direct_sa_doc_v";
	}
	
	public String getSaveCommandString() {
		return null;
	}
	
	protected int on_new(int newrow) {
		Userruninfo userruninfo = ClientUserManager.getCurrentUser();
		setItemValue(newrow,"entryid",userruninfo.getEntryid());
		setItemValue(newrow,"entryname",userruninfo.getEntryname());
		setItemValue(newrow,"inputmanid",userruninfo.getUserid());
		setItemValue(newrow,"inputmanname",userruninfo.getUsername());
		setItemValue(newrow, "inputdate",NpbusiDBHelper.getSysdate());
		setItemValue(newrow, "sucondate",NpbusiDBHelper.getSysdate());
		setItemValue(newrow, "sudate",NpbusiDBHelper.getSysdate());
		setItemValue(newrow, "keepindate",NpbusiDBHelper.getSysdate());
		setItemValue(newrow, "sadate",NpbusiDBHelper.getSysdate());
		setItemValue(newrow, "keepoutdate",NpbusiDBHelper.getSysdate());
		setItemValue(newrow, "usestatus", "2");
		return super.on_new(newrow);
	}

	protected JPanel createSecondtoolbar() {
		JPanel panel = new JPanel();
		CToolbar toolBar = new CToolbar();
		panel.setLayout(new BorderLayout());
		panel.add(toolBar);

		// createTButton returns the panel that is used from here on, carrying the button that
		// switches the entry unit, bound to key A.
		panel = NpbusiDBHelper.createTButton(panel, "切换独立单元(A)",
				"切换独立单元", "切换独立单元", KeyEvent.VK_A, mdemodel);

		return panel;
	}

	protected String getOtherWheres() {
		Userruninfo userruninfo = ClientUserManager.getCurrentUser();
		String entryid = userruninfo.getEntryid();

		// A user without an entry id gets a warning and a null filter. Otherwise the id is
		// appended unquoted, e.g. "entryid = 12", followed by the base filter.
		if (entryid == null || entryid.length() == 0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		} else {
			return "entryid = " + entryid + super.getOtherWheres();
		}
	}

	/**
	 * Status "1" returns -1 before the base hook runs. If the detail grid has any rows, the method
	 * returns 0 and the base hook is also skipped.
	 */
	protected int on_beforemodify(int row) {
		String usestatus = this.getItemValue(row, "usestatus");
		if(usestatus.equals("1"))
			return -1; 
		if (mdemodel.getDetailModel().getRowCount()>0)
            return 0;
        return super.on_beforemodify(row);
	}

	protected void on_itemvaluechange(int row, String itemName,
			String oldvalue) {
		super.on_itemvaluechange(row, itemName, oldvalue);
	}
	
	/**
	 * "1=2" is always false, so the lookup lists nothing while the message asks for the missing
	 * field. The storage lookup uses the MDE model's entry id unquoted. The position lookup is
	 * limited to the physical store of the chosen storage account through a subquery.
	 */
	public String getHovOtherWheres(int row, String itemName) {
		if (itemName.equals("saleropcode")) {
			String customerid = getItemValue(row, "customid");
			if (customerid == null || customerid.equals("")) {
				infoMessage("提示", "请先选择客户，再选择业务员！");
				return "1=2";
			}
			String entryid = getItemValue(row, "entryid");
			if (entryid == null || entryid.equals("")) {
				infoMessage("提示", "请先选择核算单元，再选择业务员！");
				return "1=2";
			}
			return " customid=" + sqlLiteral(customerid) + " and entryid=" + sqlLiteral(entryid);
		}else if(itemName.equals("storageopcode"))
			return "entryid="+((Bms_direct_sa_mde)mdemodel).getEntryid();
		else if(itemName.equals("posno"))
		{
			String storageid = getItemValue(row, "storageid");
			if(storageid == null || storageid.trim().length() ==0 )
			{
				infoMessage("提示", "请先选择保管帐!");
				return "1=2";		
			}
			else
				return "storerid=(select phystoreid from bms_st_def where storageid="+sqlLiteral(storageid)+")"; 
		}
		return super.getHovOtherWheres(row, itemName);
	}

	/**
	 * Wraps the value in single quotes and doubles any quote inside; null becomes the bare keyword
	 * null.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}
}
