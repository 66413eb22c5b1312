/*
 * Top-level window for sales agreements: getMdeModel sets the user's default entry info before
 * building the saagreement_mde model, and main opens the window on its own.
 */
package com.callebex.npbusi.sacon.saagreement;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

/**
 * 销售协议管理入口窗口。
 */
public class saagreement_frame extends MdeFrame
{
    public saagreement_frame()
    {
        super("销售协议管理");
    }
    protected CMdeModel getMdeModel()
    {
        Entrychose.setDefaultUserEntryInfo();
        return new saagreement_mde(this,"销售协议管理");
    }
	static public void main(String[] args)
	{
		saagreement_frame f = new saagreement_frame();
		f.pack();
		f.setVisible(true);
	}
}
