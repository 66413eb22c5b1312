/*
 * Standalone window for the order line and goods-detail editor. It sets the default user entry
 * info, then creates a Sa_con_dtl_mde; Bms_sa_con_frame also creates this frame hidden, just to
 * reuse its model.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

	public class Sa_con_dtl_frame extends MdeFrame {
		private static final long serialVersionUID = -3949001999524218637L;
		
		public Sa_con_dtl_frame(){
			super("订单细单及货品明细");
		}
	
		protected CMdeModel getMdeModel() {
			Entrychose.setDefaultUserEntryInfo();
			return new Sa_con_dtl_mde(this,"订单细单及货品明细");
		}
	
		/**
		 * Packing is what builds the model, so pack comes before setVisible.
		 */
		public static void main(String[] args) {
			Sa_con_dtl_frame pur_con_dtl_frame = new Sa_con_dtl_frame();
			pur_con_dtl_frame.pack();
			pur_con_dtl_frame.setVisible(true);
		}
	}
