/*
 * Opens the sales settlement daily report window, whose grid, toolbar and query all come from the
 * Sa_settle_ste model that getStemodel returns.
 */
package com.callebex.npbusi.query.sa_settle;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

/*
 统计销售日报
 */
public class Sa_settle_frame extends Steframe{

	public Sa_settle_frame() {
		super("销售结算日报");
	}
    
    protected CSteModel getStemodel() {
        return new Sa_settle_ste(this);
    }
    
	public static void main(String[] args) {
		Sa_settle_frame frame = new Sa_settle_frame();
        // Sizes the frame to its preferred size before it is shown.
        frame.pack() ;   
        frame.setVisible(true);
	}
}
