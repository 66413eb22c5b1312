/*
 * Defines the window for managing sales delivery documents, built on the shared master-detail
 * frame with a Bms_sales_mde model. Before the model is created, before packing and before
 * disposing, it calls Entrychose.setDefaultUserEntryInfo, so each of those steps runs with the
 * default user entry info in place.
 */
package com.callebex.npbusi.sales.bms_group_sa_doc;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

	public class Bms_sales_frame  extends MdeFrame{
		private static final long serialVersionUID = 650481018410310297L;
		public Bms_sales_frame() {
			super("销售发货单管理");
		}

		protected CMdeModel getMdeModel() {
			Entrychose.setDefaultUserEntryInfo();
			return  new Bms_sales_mde(this,"销售发货单管理");
		}
		public static void main(String[] args) {

			// Standalone start: pack builds the model with the default entry info, then the window
			// is shown.
			Bms_sales_frame bms_sales_frame = new Bms_sales_frame();
			bms_sales_frame.pack();
			bms_sales_frame.setVisible(true);
		}
		@Override
		public void pack() {
			// The entry info is set before super.pack because packing is what makes the frame call
			// getMdeModel and build its layout.
			Entrychose.setDefaultUserEntryInfo();
			super.pack();
		}
		@Override
		public void dispose() {
			Entrychose.setDefaultUserEntryInfo();
			super.dispose();
		}

	}
