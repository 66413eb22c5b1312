/*
 * Top-level window for direct-transfer invoicing: getMdeModel sets the user's default entry info
 * before building the Bms_direct_sa_mde model, and main opens the window on its own.
 */
package com.callebex.npbusi.sales.bms_direct_sa;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

/**
 * 入口窗口。
 */
public class Bms_direct_sa_frame extends MdeFrame
{
    public Bms_direct_sa_frame()
    {
        super("存厂直拨开票");
        
    }
    protected CMdeModel getMdeModel()
    {
        Entrychose.setDefaultUserEntryInfo();
        return new Bms_direct_sa_mde(this,"存厂直拨开票");
    }
    static public void main(String[] args)
    {
    	Bms_direct_sa_frame f = new Bms_direct_sa_frame();
        f.pack();
        f.setVisible(true);
    }
    
}
