/*
 * Model for the online order approval records screen: it names the WEB_SA_CON_APP_v view as its
 * table and returns the class name plus that title as its save command.
 */
package com.callebex.npbusi.zx.approvewebsacon;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

public class WebSAConApp_ste extends CSteModelAp {
	
	public WebSAConApp_ste(CFrame frame) {
		super(frame, "网上订单审批记录");
	}
	
	public String getTablename() {
        return "WEB_SA_CON_APP_v";
    }
	
	public String getSaveCommandString() {
		return "WebSAConApp_ste.网上订单审批记录";
	}

}//end class
