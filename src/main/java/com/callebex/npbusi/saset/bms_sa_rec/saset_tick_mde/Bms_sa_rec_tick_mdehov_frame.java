/*
 * Main window for the pending settlement lists; getMdeModel gives it a new master-detail model
 * bound to this frame.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick_mde;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

/**
 * 待勾兑销售结算单
 * Bms_sa_rec_tick_mdehov
 */

public class Bms_sa_rec_tick_mdehov_frame extends MdeFrame {
	
    private static final long serialVersionUID = -3684519751849940504L;

    public Bms_sa_rec_tick_mdehov_frame()
    {
        super("待勾兑销售结算单");
    }    
    
    protected CMdeModel getMdeModel()
	{
		return new Bms_sa_rec_tick_mdehov_mde(this,"待勾兑销售结算单");
	}

}
