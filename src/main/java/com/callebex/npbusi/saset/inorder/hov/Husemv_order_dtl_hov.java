/*
 * Provides a selection dialog that does not auto-return. Its table and model come from a
 * Husemv_orderdtl_detail_ste that it creates and links back to itself, so that model takes its row
 * filter from getOtherwheres here.
 */
package com.callebex.npbusi.saset.inorder.hov;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;

public class Husemv_order_dtl_hov extends CStehovEx {

    Husemv_orderdtl_detail_ste model;


	protected CSteModel createStemodel() {
		model= new Husemv_orderdtl_detail_ste(null);
		model.hov=this;
		return model;
	}

	public CTable getTable() {
		return model.getTable();
	}

	// 定义过滤条件
	public Querycond getQuerycond() {
		Querycond querycond = new Querycond();
		return querycond;
	}

	// 返回帮助对话框中的列默认显示的列名称
	public String[] getColumns() {
		String[] columns = { "" };
		return columns;
	}


	// 如果帮助有多个，则需要设置对话框的标题名
	public String getDesc() {
		return "选择库存";
	}

		@Override
		protected String getOtherwheres() {
			String wheres=super.getOtherwheres();
			// Example: an inherited filter x=1 becomes "x=1 and 1=1  and  entryid=" followed by
			// the current user's entryid.
			if(wheres.length()>0)
				wheres+=" and";
			wheres+=" 1=1 ";
			String entryid=ClientUserManager.getCurrentUser().getEntryid();
			wheres+=" and  entryid="+ entryid;
			return wheres;
		}

		protected boolean autoReturn() {
			return false;
		}

}
