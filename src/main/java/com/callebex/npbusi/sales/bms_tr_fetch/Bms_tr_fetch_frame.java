/*
 * Opens the sales-return request screen: passes its title to MdeFrame, supplies a Bms_tr_fetch_mde
 * as the screen's model, and main shows it as a standalone window.
 */
package com.callebex.npbusi.sales.bms_tr_fetch;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

// Referenced classes of package com.callebex.npbusi.sales.bms_tr_fetch:
//            Bms_tr_fetch_mde

public class Bms_tr_fetch_frame extends MdeFrame{
    public Bms_tr_fetch_frame(){
	super("销退申请单管理");
    }

    protected CMdeModel getMdeModel(){
        // Default user entry info is set before the model is built, so the new model can use it.
        Entrychose.setDefaultUserEntryInfo();
        return new Bms_tr_fetch_mde(this,"销退申请单管理");
    }

    public static void main(String args[]){
        Bms_tr_fetch_frame frame = new Bms_tr_fetch_frame();
        frame.pack();
        frame.setVisible(true);
    }
	protected int getDividerLocation(){
		return 370;
	}
}
