/*
 * Opens the sales-return document window. The frame builds a Bms_sales_back_mde as its model and
 * resets the default user entry info through Entrychose before building that model, before packing
 * and before disposal.
 */
package com.callebex.npbusi.sales.bms_sales_back;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_sales_back_frame extends MdeFrame {
	private static final long serialVersionUID = -6801680009511239860L;

	public Bms_sales_back_frame() {
		super("销售退货单管理");
	}
     
	protected CMdeModel getMdeModel() {
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_sales_back_mde(this,"销售退货单管理");
	}

	/**
	 * 测试主函数
	 */
	public static void main(String[] args) {
        // Standalone launch for testing outside the surrounding application.
        Bms_sales_back_frame f = new Bms_sales_back_frame();
        f.pack();
        f.setVisible(true);
    }
	
	@Override
	public void pack() {
		Entrychose.setDefaultUserEntryInfo();
		super.pack();
	}
	
	@Override
	public void dispose() {
		Entrychose.setDefaultUserEntryInfo();
		super.dispose();
	}
}
