package com.callebex.npbusi.sales.bms_tr_fetch.tickhov;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

public class Bms_sadtl_detail_ste extends CSteModelAp{
	Bms_fetch_dtl_tick_hov tickHov;
	public Bms_sadtl_detail_ste(CFrame frame) {
		super(frame, "销售明细");
	}

	@Override
	public String getTablename() {
		return "bms_fetch_tick_v";
	}
	
	@Override
	public String getSaveCommandString(){
		return "com.callebex.test.Bms_sadtl_detail_ste.销售明细";
	}
	
	/**
	 * Uses tickHov's wheres when set; when the model is built by Bms_sadtl_detail_frame, tickHov is null
	 * and the default wheres are used.
	 */
	@Override
	protected String getOtherWheres(){
		if (tickHov == null) {
			return super.getOtherWheres();
		}
		return tickHov.getOtherwheres();
	}
	
}
