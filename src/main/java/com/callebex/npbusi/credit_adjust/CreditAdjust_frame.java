/*
 * Opens the credit-limit adjustment master-detail window, setting the default user entry-unit
 * information before the CreditAdjust_mde model is built.
 */
package com.callebex.npbusi.credit_adjust;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

/**
 * 信誉额度调整----框架
 */
public class CreditAdjust_frame extends MdeFrame{

	private static final long serialVersionUID = -8452335134780138845L;

	public CreditAdjust_frame() {
		super("信誉额度调整");
	}

	protected CMdeModel getMdeModel() {
		Entrychose.setDefaultUserEntryInfo();	//设置默认用户所属独立单元信息
		return new CreditAdjust_mde(this, "信誉额度调整");
	}

}
