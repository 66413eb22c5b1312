/*
 * Builds the sales-order dispatch screen from two parts: an order header model taken from a hidden
 * Sa_con_doc_frame, and an order-line/goods-detail model taken from a hidden Sa_con_dtl_frame. The
 * detail model receives the header model so it can read header fields, and both parts are linked
 * on the conid column. Keyboard shortcuts are turned into named actions and sent to the header
 * model. Saving goes through the detail model's toSave, and the frame's own server-save hook does
 * nothing.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MMdeFrame;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.CSteModelListenerAdaptor;
import com.callebex.np.util.DefaultNPParam;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import org.apache.log4j.Category;

	public class Bms_sa_con_frame extends MMdeFrame{
	
		private static final long serialVersionUID = 4464197260762641394L;
		
		public Bms_sa_con_frame(){
			super("销售订单发货");
			Category.getInstance(Bms_sa_con_frame.class);
		}
	
		/**
		 * The detail frame is packed only so it creates its model, which is then reused here. The
		 * cast of stemodel needs the header model from getStemodel to be stored in that field
		 * already; otherwise the detail model gets null as its header.
		 */
		protected CMdeModel createMde() {
			Sa_con_dtl_frame sa_con_det_fram1 = new Sa_con_dtl_frame();
			sa_con_det_fram1.pack();
			Sa_con_dtl_mde condtlmde = (Sa_con_dtl_mde)sa_con_det_fram1.getCreatedMdemodel();
			condtlmde.setSacondocste((Sa_con_doc_ste)stemodel);
			return condtlmde;
		}
		protected DBTableModel getCondtlModel() {
			// Pending cell edits in the order lines are committed first, so the returned table
			// model holds what the user typed.
			mdemodel.getMasterModel().commitEdit();
			return mdemodel.getMasterModel().getDBtableModel();
		}
		protected DBTableModel getGoodsdtlModel() {			
			return mdemodel.getDetailModel().getDBtableModel();
		}
	
		protected CSteModel getGoodsdtlModelSte() {
			return mdemodel.getDetailModel();
		}
	
		protected CSteModel getModelCondtl() {
			return mdemodel.getMasterModel();
		}
	
		/**
		 * The same conid column is used as both the link column and the header key, so header and
		 * line rows are matched on equal conid values.
		 */
		protected String getMderelatecolname() {
			return "conid";
		}
	
		protected String getStepkcolname() {
			return "conid";
		}
		
		/**
		 * Left empty, so the frame's default save command sends nothing; saving is done through
		 * saveAll.
		 */
		protected void savetoserverMcmd(CDefaultProgress dp) {
		}
		public void saveAll(){
			((Sa_con_dtl_mde)mdemodel).toSave();
		}
		/**
		 * The header frame gets its operation id before pack, because packing is when it creates
		 * its model. The listener is added to the model returned here.
		 */
		protected CSteModel getStemodel() {
			Sa_con_doc_frame scf = new Sa_con_doc_frame();
			scf.setOpid("1069");
			scf.pack();
			Sa_con_doc_ste t= (Sa_con_doc_ste)scf.getCreatedStemodel();
			t.setParentFrame(this);
			t.addActionListener(new GenerateOrderListener());
			return t;
		}
		
		
		
	
		final class GenerateOrderListener extends CSteModelListenerAdaptor 
		{
			@Override
			public final int on_actionPerformed(String action)
			{
				boolean sign = true ;
				sign = "生成进货单".equals(action);
				return super.on_actionPerformed(action);
			}
		}
		
		protected int getHorizontalsize() {
			return 450;
		}
		@Override
		protected void setHotkey() {
			super.setHotkey();
			addHotkey(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, false), "查询", new HotkeyAction("查询"));
			addHotkey(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.ALT_MASK, false), "销售分配", new HotkeyAction("销售分配"));
			addHotkey(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_MASK, false), "订单执行", new HotkeyAction("订单执行"));
			addHotkey(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.ALT_MASK, false), "订单完成", new HotkeyAction("订单完成"));
			addHotkey(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_MASK, false), "切换独立单元", new HotkeyAction("切换独立单元"));
		}
		final class HotkeyAction extends AbstractAction {
	
			private static final long serialVersionUID = -1036773065898800917L;
			private Bms_sa_con_frame owner;
	
			public HotkeyAction(String cmd) {
				super(cmd);
				// The outer frame is captured here so the action can reach the header model field
				// while it runs.
				owner = Bms_sa_con_frame.this;
				super.putValue(ACTION_COMMAND_KEY, cmd);
			}
	
			@Override
			public final void actionPerformed(ActionEvent e) {
				owner.stemodel.actionPerformed(e);
			}
		}
		
		
		/**
		 * Debug start: sets the debug and develop switches and the debug database connection
		 * fields in DefaultNPParam, and sets the current user id to "0", all before the frame is
		 * built.
		 */
		public static void main(String[] args) {
			DefaultNPParam.debug = 1 ;
			DefaultNPParam.develop=1;
			DefaultNPParam.debugdbip="203.0.113.10";
			DefaultNPParam.debugdbpasswd="<db-password>";
			DefaultNPParam.debugdbsid="pb";
			DefaultNPParam.debugdbusrname="dbuser";
			DefaultNPParam.prodcontext="npserver";
			ClientUserManager.getCurrentUser().setUserid("0");
			Bms_sa_con_frame pur_con_de_frame = new Bms_sa_con_frame();
			pur_con_de_frame.pack();
			pur_con_de_frame.setVisible(true);
		}

}
