/*
 * Constructs a StartNpbusi and discards it, then packs and shows a new MdeGeneralTool window.
 */
package com.callebex.gencode;

import com.callebex.np.util.MdeGeneralTool;
import com.callebex.npbusi.StartNpbusi;

public class MdeGenCode {

	public static void main(String[] args) {
		new StartNpbusi();
		MdeGeneralTool mdeGeneralTool = new MdeGeneralTool();

		mdeGeneralTool.pack();
		mdeGeneralTool.setVisible(true);
	}

}
