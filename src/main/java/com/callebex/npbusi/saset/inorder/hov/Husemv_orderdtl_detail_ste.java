/*
 * Table model over BMS_MV_CHOOSE_ORDER_V whose extra where-clause comes from the linked hov, which
 * must be assigned after construction and before getOtherWheres runs.
 */
package com.callebex.npbusi.saset.inorder.hov;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Husemv_orderdtl_detail_ste extends CSteModelAp{

	Husemv_order_dtl_hov hov;
	public Husemv_orderdtl_detail_ste( CFrame frame) throws HeadlessException {
		super( frame,"选择库存");
	}


	public String getTablename(){
		return "BMS_MV_CHOOSE_ORDER_V";
	}

	public String getSaveCommandString(){
		return "com.callebex.test.Bms_sadtl_detail_ste.销售明细";
	}

	protected String getOtherWheres(){
		return hov.getOtherwheres();
	}
}
