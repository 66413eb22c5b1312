/*
 * Opens the goods code-matching window: the frame sets its title and builds an Inf_goods_ste model
 * for its grid, and main shows it standalone.
 */
package com.callebex.npbusi.inf.goods;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Inf_goods_frame extends Steframe {
	public Inf_goods_frame() {
		super("货品对码管理");
	}
	protected CSteModel getStemodel() {
		return new Inf_goods_ste(this);
	}
	
	//测试代码
	public static void main(String[] args) {
		Inf_goods_frame mf = new Inf_goods_frame();
		mf.pack();
		mf.setVisible(true);
	}
}
