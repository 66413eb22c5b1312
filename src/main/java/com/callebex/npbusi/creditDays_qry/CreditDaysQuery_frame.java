/*
 * Opens the current credit-days query window, titled 当前信誉天数, and backs it with a
 * CreditDaysQuery_ste model.
 */
package com.callebex.npbusi.creditDays_qry;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class CreditDaysQuery_frame extends Steframe {

	public CreditDaysQuery_frame() {
		super("当前信誉天数");
	}

	protected CSteModel getStemodel() {
		return new CreditDaysQuery_ste(this);
	}

}
