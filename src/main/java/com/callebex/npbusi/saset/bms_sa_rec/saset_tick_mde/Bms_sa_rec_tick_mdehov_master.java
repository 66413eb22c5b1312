/*
 * Shows the settlement documents still waiting to be matched against a receipt as a master grid,
 * and lets the user tick them against an entered receipt amount. A double click or the select
 * buttons route through doDoubleClick, which forwards the chosen flag to every detail row of the
 * current master row. Because the detail model only ever holds the current master row's lines,
 * each method calls setRow before it reads or changes detail values. The master rows with
 * selectflag "1" are drawn in the selection colour. The running totals are shown in the toolbar
 * fields owned by the mde model.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick_mde;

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
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Bms_sa_rec_tick_mdehov_master extends CMasterModel{

	/**
	 * Marks selectflag as a non-database column, so it lives only in the grid, and turns off the
	 * query thread.
	 */
	public Bms_sa_rec_tick_mdehov_master(CFrame parentFrame,
			CMdeModel pmdemodel) {
		super(parentFrame, "待勾兑销售结算总单", pmdemodel);
		DBColumnDisplayInfo dbinfo = getDBColumnDisplayInfo("selectflag");
		dbinfo.setDbcolumn(false);
		setUsequerythread(false);
	}
	public String getTablename() {
		return "bms_sa_settle_tick_doc_v";
	}
	
	/**
	 * Returns no save command for the master.
	 */
	public String getSaveCommandString() {
		return null;
	}
	
	@Override
	public void on_doubleclick(int paramInt1, int paramInt2) {
		Bms_sa_rec_tick_mdehov_mde mde = (Bms_sa_rec_tick_mdehov_mde)mdemodel;
		
		// Switches to the clicked row only when it has no detail data model yet, so its detail
		// rows exist before they are changed.
		if (mde.getDetaildbmodel(paramInt1) == null) {
			this.setRow(paramInt1);
		}
		
		String currentAmount = mde.tickHelper.thisrecmoney.getText();
		// A non-zero receipt total limits what can be ticked. A zero total falls through to the
		// plain toggle in the else branch.
		if(DecimalHelper.toDec(currentAmount).compareTo(DecimalHelper.toDec("0"))!=0){
			//不等于0走此入口
			if("1".equals(getItemValue(paramInt1, "selectflag"))){
				doDoubleClick("0",false);
				return;
			}		
			
			BigDecimal b = new BigDecimal("0");
			// Sums thistickmoney over every selected row. setRow is needed because the sum reads
			// whichever detail model is current.
			for(int i=0;i<this.getRowCount();i++){
				if("1".equals(getItemValue(i, "selectflag"))){
					this.setRow(i);
					BigDecimal ftotal = mdemodel.getDetailModel().getSumdbmodel().sum("thistickmoney");
					b=b.add(ftotal);
				}
			}
			
			//双击行号
			this.setRow(paramInt1);
			
			// Remaining amount, for example receipt 1000 minus 700 already ticked gives 300.
			String notickamount = DecimalHelper.sub(currentAmount, b.toPlainString(), 2);//未勾兑金额
			if(DecimalHelper.toDec(notickamount).compareTo(DecimalHelper.toDec("0"))>0){//有未勾兑金额
				String total = getItemValue(paramInt1, "total");
				// If the remaining amount covers the whole row total (300 against 250), every
				// detail line is ticked in full.
				if(DecimalHelper.toDec(notickamount).compareTo(DecimalHelper.toDec(total))>=0){
					doDoubleClick("1",false);
				}else{
					//走明细自动填写程序	
					for(int i=0;i<mdemodel.getDetailModel().getRowCount();i++){
						// Otherwise the lines are filled in order. With 300 left and lines of 200
						// and 300, the first takes 200 and leaves 100. The second is passed to
						// doCalcMoneyDoubleClick with 100, then the loop returns because 300
						// exceeds 100.
						String cantickmoney = mdemodel.getDetailModel().getItemValue(i, "cantickmoney");
						boolean filled = ((Bms_sa_rec_tick_mdehov_detail) mdemodel.getDetailModel()).doCalcMoneyDoubleClick(i,notickamount,true,currentAmount);
						if(DecimalHelper.toDec(cantickmoney).compareTo(DecimalHelper.toDec(notickamount))>0){
							return;
						}
						notickamount = DecimalHelper.sub(notickamount, cantickmoney, 2);
						// Stops as soon as the detail model reports the remaining amount has been
						// used up.
						if(filled){
							break;
						}
					}
				}
			}else{
				// Nothing is left to tick, so the click is refused with a message.
				infoMessage("提示", "本次指定付款金额："+currentAmount+"已经全部勾兑！不能继续付款！");
				return ;
			}
		}else{
			//等于0走此路
			if("1".equals(getItemValue(paramInt1, "selectflag"))){
				// With a zero receipt total, the click only toggles the row, ticking or clearing
				// every detail line with no amount limit.
				doDoubleClick("0",false);
			}else{
				doDoubleClick("1",false);
			}
		}
		
	}
	
	private int selectFlagIndex = 0;
	/**
	 * After the columns are rebuilt, records the position of selectflag and installs
	 * TickCellRenderer on every column except the row-number column.
	 */
	public void recreateDBModel(){
		super.recreateDBModel();
		for(int i=0;i<tablecolumns.length;i++){
			if("selectflag".equals(tablecolumns[i])){
				selectFlagIndex = i;
				break;
			}
		}
		TableColumnModel columnModel = table.getColumnModel();
		for(int i=0;i<columnModel.getColumnCount();i++){
			TableColumn column = columnModel.getColumn(i);
			// The view column is mapped back through its model index, so the right display info is
			// used even after columns are reordered.
			DBColumnDisplayInfo info= (DBColumnDisplayInfo) formcolumndisplayinfos
					.elementAt(column.getModelIndex());
			if(!info.getColtype().equals("行号")){
				column.setCellRenderer(new TickCellRenderer(info));
			}
		}
	}
	
	/**
	 * Paints selected master rows with the table's selection background; other rows use the
	 * per-cell colour, or black when none is set.
	 */
	final class TickCellRenderer extends CSteModel.PlainTablecellRender{

		private static final long serialVersionUID = 8001319514320264076L;

		private Bms_sa_rec_tick_mdehov_master master = (Bms_sa_rec_tick_mdehov_master)Bms_sa_rec_tick_mdehov_master.this;
		
		public TickCellRenderer(DBColumnDisplayInfo info) {
			super(info);
		}

		public final Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Rows past the model's row count get the base rendering, since getItemValue has no
			// data for them.
			if(row>=master.getRowCount()){
				return c;
			}
			if("1".equals(master.getItemValue(row, "selectflag"))){
				c.setBackground(table.getSelectionBackground());
			}else{
				Color ec = master.getCellColor(row, column);
				if(ec == null){
					c.setForeground(Color.BLACK);
				}else{
					c.setForeground(ec);
				}
			}
			return c;
		}
		
	}
	
	
	/**
	 * Builds the toolbar with read-only current and unmatched amount fields, the receipt total
	 * field, and the select-all and clear-all buttons.
	 */
	protected JPanel createSecondtoolbar(){
		CToolbar masterToolbar = new CToolbar();
		JPanel masteritemPanel = new JPanel();
		masteritemPanel.setLayout(new BorderLayout());
		masterToolbar.add(new JLabel("本次收款金额"));
		masterToolbar.add(new JToolBar.Separator());
		Bms_sa_rec_tick_mdehov_mde mdemodle = (Bms_sa_rec_tick_mdehov_mde)mdemodel;
		CNumberTextField currentAmount = mdemodle.currentAmount;
		currentAmount.setPreferredSize(new Dimension(80,27));
		currentAmount.setEditable(false);
		masterToolbar.add(currentAmount);
		masterToolbar.add(new JToolBar.Separator());
		masterToolbar.add(new JLabel("未勾兑金额"));
		CNumberTextField unmatchedAmount = mdemodle.unmatchedAmount;
		unmatchedAmount.setPreferredSize(new Dimension(80,27));
		unmatchedAmount.setEditable(false);
		masterToolbar.add(unmatchedAmount);
		masterToolbar.add(new JToolBar.Separator());
		masterToolbar.add(new JLabel("本次收款总金额"));
		Bms_sa_rec_tick_mde_hov thisrecmoney = mdemodle.tickHelper;
		thisrecmoney.thisrecmoney.setPreferredSize(new Dimension(80,27));
		masterToolbar.add(thisrecmoney.thisrecmoney);
		masterToolbar.add(new JToolBar.Separator());
        
		
		JButton cmdSelAll = new JButton("全选");
		cmdSelAll.setToolTipText("全选");
		cmdSelAll.setActionCommand("全选");
		// The action commands must match the strings tested in the mde model's on_actionPerformed,
		// which handles these buttons.
		cmdSelAll.addActionListener(mdemodel);
		cmdSelAll.setFocusable(false);
		masterToolbar.add(cmdSelAll);
        
        
		JButton cmdUnselAll = new JButton("全不选");
		cmdUnselAll.setToolTipText("全不选");
		cmdUnselAll.setActionCommand("全不选");
		cmdUnselAll.addActionListener(mdemodel);
		cmdUnselAll.setFocusable(false);
		masterToolbar.add(cmdUnselAll);
        
		masteritemPanel.add(masterToolbar);
		return masteritemPanel;
	}
	
 
	/**
	 * Appends the detail filter as a correlated exists subquery. For example "a=1" and a detail
	 * filter "b=2" give "a=1 and exists(select 1 from D where
	 * D.sasettleid=bms_sa_settle_tick_doc_v.sasettleid and b=2)".
	 */
	protected String getOtherWheres(){
		String otherwhere = ((Bms_sa_rec_tick_mdehov_mde)mdemodel).tickHelper.getOtherwheres();
		String detailOtherWhere = ((Bms_sa_rec_tick_mdehov_mde)mdemodel).tickHelper.getDetailOtherWhere();
		String sep = "";
		if(otherwhere!=null && otherwhere.length()>0){
			sep = " and ";
		}
		
		//明细过滤条件以exists子查询方式加入
		if(detailOtherWhere!=null && detailOtherWhere.length()>0){
			detailOtherWhere = sep +" exists(select 1 from " + mdemodel.getDetailModel().getTablename() + " where "  +
					mdemodel.getDetailModel().getTablename() + "." + mdemodel.getDetailRelatecolname() + "=" +
					getTablename() + "." +  mdemodel.getMasterRelatecolname() + " and " +
					detailOtherWhere + ")";
			otherwhere += detailOtherWhere;
		}
		
		return otherwhere;
	}
	
	
	/**
	 * 处理双击，包括明细
	 * @param selectflag
	 * @param forced
	 */
	public boolean doDoubleClick(String selectflag,boolean forced) {
		// Acts on the current detail model, so callers must setRow to the target master row first.
		// It returns true in every case.
		Bms_sa_rec_tick_mdehov_detail detailmodel = (Bms_sa_rec_tick_mdehov_detail)mdemodel.getDetailModel();
		
		
		for(int i=0;i<detailmodel.getRowCount();i++){
			detailmodel.doDoubleClick(i, selectflag,forced);
		}
		
		return true;
	}
	@Override
	protected void on_retrieved() {
		// After a query, the unmatched field gets the sum of all row totals and the current amount
		// is cleared.
		super.on_retrieved();
		String total = "";
		for(int i=0;i<this.getRowCount();i++){
			total = DecimalHelper.add(total, this.getItemValue(i, "total"), 2);
		}
		// Selects the first row so its detail rows are loaded.
		this.setRow(0);
		((Bms_sa_rec_tick_mdehov_mde)mdemodel).unmatchedAmount.setText(total);
		((Bms_sa_rec_tick_mdehov_mde)mdemodel).currentAmount.setText("");
	}
	
}
