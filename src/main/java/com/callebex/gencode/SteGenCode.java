/*
 * Constructs a StartNpbusi and discards it, then packs and shows a new SteGeneralTool window.
 */
package com.callebex.gencode;

import com.callebex.np.util.SteGeneralTool;
import com.callebex.npbusi.StartNpbusi;

public class SteGenCode {

	public static void main(String[] args) {
		new StartNpbusi();
		SteGeneralTool mdeGeneralTool = new SteGeneralTool();

		mdeGeneralTool.pack();
		mdeGeneralTool.setVisible(true);
	}

}
