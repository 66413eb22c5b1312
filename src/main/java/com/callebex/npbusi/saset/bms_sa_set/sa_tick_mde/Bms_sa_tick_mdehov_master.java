/*
 * Defines the master grid of a master-detail screen that lists sales settlement headers from
 * bms_sa_doc_tick_v for the user to tick against. The grid is read-only, since its save command is
 * null. Double-clicking a row flips its selectflag and pushes the new flag to every row of the
 * detail model. A custom renderer highlights selected rows. The second toolbar shows the settled
 * and unsettled amount fields, which belong to the owning Bms_sa_tick_mdehov_mde and are shared
 * with its actions. After each retrieval the row totals are summed into the unsettled field.
 */
package com.callebex.npbusi.saset.bms_sa_set.sa_tick_mde;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 待勾兑销售结算总单
 */

 public class Bms_sa_tick_mdehov_master extends CMasterModel {

	public Bms_sa_tick_mdehov_master(CFrame aframe, CMdeModel amdemodel) {

		super(aframe, "待勾兑销售结算总单", amdemodel);
		
		// selectflag is kept out of the database column set, so it only holds the client-side tick
		// state read by the renderer and the double-click toggle.
		DBColumnDisplayInfo displayinfo = getDBColumnDisplayInfo("selectflag");
		displayinfo.setDbcolumn(false);
		setUsequerythread(false);
		
	}

	public String getTablename() {
		return "bms_sa_doc_tick_v";
	}

	public String getSaveCommandString() {

		return null;
	}
	

	public void on_doubleclick(int row, int column) {
		Bms_sa_tick_mdehov_mde mde = (Bms_sa_tick_mdehov_mde) mdemodel;
		// The clicked row is made current only when the mde has no detail model for it yet, so
		// that the detail rows exist before the flag is pushed to them.
		if (mde.getDetaildbmodel(row) == null) {
			setRow(row);
		}
		String flag = null;
		// The flag is inverted from the row's current value: "1" becomes "0", and any other value,
		// including null or empty, becomes "1".
		String flag2 = getItemValue(row, "selectflag");
		if ("1".equals(flag2)) {
			flag = "0";
		} else {
			flag = "1";
		}
		
		doDoubleClick(flag, false);
	 
	}

	
	/**
	 * Holds the view index of the selectflag column, found in recreateDBModel. It stays 0 when no
	 * column has that name.
	 */
	private int selectFlagIndex=0;
	
	public void recreateDBModel() {
	 
		super.recreateDBModel();
		for(int i=0;i<tablecolumns.length;i++){
			if("selectflag".equals(tablecolumns[i])){
				this.selectFlagIndex = i;
				break;
			}
		}
		// The display info is looked up by each column's model index, so columns the user has
		// reordered still get their own formatting. Row-number columns ("行号") keep their default
		// renderer.
		TableColumnModel tcmodel = table.getColumnModel();
        for (int ii = 0; ii < tcmodel.getColumnCount(); ii++) {
            TableColumn tc = tcmodel.getColumn(ii);
            DBColumnDisplayInfo displayinfo = (DBColumnDisplayInfo)  this.formcolumndisplayinfos.elementAt(tc.getModelIndex());                
            if(!displayinfo.getColtype().equals("行号")){
            	tc.setCellRenderer(new SelectionCellRender(displayinfo));
            }
        }
	}

	/**
	 * 
	 *         表格单元格呈现器
	 */
	final class SelectionCellRender extends CSteModel.PlainTablecellRender {
		private static final long serialVersionUID = 8001319514320264076L;
		private Bms_sa_tick_mdehov_master master;

		/**
		 * @param displayinfo 
		 * 			显示信息
		 */
		public SelectionCellRender(DBColumnDisplayInfo displayinfo) {
			super(displayinfo);
			master = Bms_sa_tick_mdehov_master.this;
		}

		/**
		 *  获取表格单元格呈现器组件
		 */
		
		public final Component getTableCellRendererComponent(JTable atable,
				Object avalue, boolean isselected, boolean hasfocus, int row,
				int column) {
			Component  component = super.getTableCellRendererComponent
				(atable, avalue, isselected, hasfocus, row, column);
			// Rows past the master's row count get only the base rendering, because there is no
			// selectflag to read for them.
			if(row>=master.getRowCount()){
				return component;
			}
			
			Object selectFlag=master.getItemValue(row, "selectflag");
			// Ticked rows take the table's selection background even when they are not focused.
			// Other rows take the configured cell colour as foreground, or black if there is none.
			if("1".equals(selectFlag)){
				component.setBackground(atable.getSelectionBackground());
			}else{
				Color col=null;
			    if ((col=master.getCellColor(row, column))==null)
			    {
			      	component.setForeground(Color.BLACK); 
			    }else
			    {
			    	component.setForeground(col);
			    }
			}
			
			return component;
		}

	}

	protected JPanel createSecondtoolbar() {
		CToolbar csteToolBar = new CToolbar();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		csteToolBar.add(new JLabel("结算金额"));
		csteToolBar.add(new JToolBar.Separator());
		// The field is owned by the mde, so the "全选" and "撤销" actions and on_retrieved all update
		// the same instance that is shown here.
		CNumberTextField settledAmountField =((Bms_sa_tick_mdehov_mde)this.mdemodel).settledAmountField;  //窗口对象中的结算金额
		settledAmountField.setPreferredSize(new Dimension(80,27));
		settledAmountField.setEditable(false);                //不可编辑
		csteToolBar.add(settledAmountField);
		csteToolBar.add(new JToolBar.Separator());
		csteToolBar.add(new JLabel("未勾兑金额"));
		CNumberTextField unsettledAmountField = ((Bms_sa_tick_mdehov_mde)this.mdemodel).unsettledAmountField;
		unsettledAmountField.setPreferredSize(new Dimension(80,27));
		unsettledAmountField.setEditable(false);
		csteToolBar.add(unsettledAmountField);
		csteToolBar.add(new JToolBar.Separator());
		
		panel.add(csteToolBar);
		return panel;
	}
	
	protected String getOtherWheres() {
		Bms_sa_tick_mdehov_mde queryMde = (Bms_sa_tick_mdehov_mde)this.mdemodel;
		String other = queryMde.hovModel.getOtherwheres();
		// Narrows the hov filter to headers that still have at least one detail line with goodsqty
		// greater than settleqty. For example, a detail with goodsqty 10 and settleqty 10 does not
		// qualify a header, but settleqty 8 does.
		other=other+" and exists(select 1 from bms_sa_dtl_tick_v t where t.salesid=bms_sa_doc_tick_v.salesid and t.goodsqty-t.settleqty>0)";
		return other;
	}
	
	
	/**
	 * 双击表格
	 */
	public boolean doDoubleClick(String aitemvalue, boolean isBatch){
		 // Applies the given flag to every row of the detail model that is currently loaded. It
		 // always returns true.
		 Bms_sa_tick_mdehov_detail detailModel =(Bms_sa_tick_mdehov_detail)mdemodel.getDetailModel();
         for (int i = 0; i < detailModel.getRowCount();i++)
             detailModel.doDoubleClick(i, aitemvalue,isBatch);
        return true;
	}

	@Override
	protected void on_retrieved() {
		 
		super.on_retrieved();
		String unsettledAmonut="";
		for(int i=0;i<this.getRowCount();i++){
			// Each row's total is added with two decimal places. For example, totals 10.50 and
			// 20.25 give an unsettled amount of 30.75.
			unsettledAmonut=DecimalHelper.add(unsettledAmonut,  getItemValue(i, "total"),2);
		}
		// After a fresh retrieval the first row is made current and the settled amount is cleared,
		// so the two fields start from a state where nothing is ticked.
		this.setRow(0);
		((Bms_sa_tick_mdehov_mde)this.mdemodel).unsettledAmountField.setText(unsettledAmonut);
		((Bms_sa_tick_mdehov_mde)this.mdemodel).settledAmountField.setText("");
		
	}

	@Override
	public String getHovOtherWheres(int row, String colName) {
		// The salesman lookup is limited to the current user's entry id. The id is concatenated
		// into the filter without quotes.
		if(colName.equals("salerid"))
			return "entryid="+ClientUserManager.getCurrentUser().getEntryid();
		return super.getHovOtherWheres(row, colName);
	}

	
}
