/*
 * Window titled for managing tracking sheets, backed by a bms_tracksing_ste model created with
 * this frame. main builds the frame, packs it and shows it.
 */
package com.callebex.npbusi.sales.bms_trasin;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class bms_tracksing_frame  extends Steframe	{
	public bms_tracksing_frame()
    {
        super( "植入介入跟踪单管理" );
    }

	private static final long serialVersionUID = -1151814455534686631L;

	@Override
	protected CSteModel getStemodel() {
		
		return new bms_tracksing_ste(this);
	}
	
	public static void main(String args[]){
		bms_tracksing_frame frame=new bms_tracksing_frame();
		frame.pack();
		frame.setVisible(true);
	}
	
}
