/*
 * Window titled "当前信誉额度" whose content is the CreditQuery_ste model returned by getStemodel.
 */
package com.callebex.npbusi.credit_qry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

/**
 * 当前信誉额度查询
 */
public class CreditQuery_frame extends Steframe {

	private static final long serialVersionUID = 6683855336948722049L;
	public CreditQuery_frame() {
		super("当前信誉额度");
	}
	protected CSteModel getStemodel() {
		return new CreditQuery_ste(this);
	}
	
}
