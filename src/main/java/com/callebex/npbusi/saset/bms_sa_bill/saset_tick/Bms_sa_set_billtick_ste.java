/*
 * Table model for settlement bill lines awaiting ticking; it reads the bms_sa_settle_billtick_v
 * view and saves through a named command. After each retrieval the rows are sorted and every row
 * is defaulted to fully ticked. Double-clicking the money cell and the select-all and clear-all
 * buttons change tick amounts and refresh two read-only totals on the second toolbar. The tax
 * checkbox re-queries with a filter built in getOtherWheres. on_checkrow, also called from the hov
 * dialog, keeps each ticked amount the same sign as the tickable amount and no larger in size.
 */
package com.callebex.npbusi.saset.bms_sa_bill.saset_tick;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Bms_sa_set_billtick_ste extends CSteModel{
	
	public Bms_sa_set_billtick_hov hov;
	
	@Override
	public String getTablename() {
		return "bms_sa_settle_billtick_v";
	}
	
	/**
	 * Calls doDoubleClick through self; self is assigned at the end of the constructor, after this
	 * listener is attached, but is only read when a click arrives.
	 */
	final class DoubleClickListener implements MouseListener{
		private Bms_sa_set_billtick_ste owner;
		DoubleClickListener(){
			owner = Bms_sa_set_billtick_ste.this;
		}

	    @Override
	    public final void mouseClicked(final MouseEvent e){
	    	if (e.getClickCount()==2){
	    		owner.self.doDoubleClick();		    			
	    	}
	    }
	    @Override
	    public final void mouseEntered(MouseEvent e){
	    }
	    @Override
	    public final void mouseExited(MouseEvent e){	    	
	    }
	    @Override
	    public final void mousePressed(MouseEvent e){
	    }
	    @Override
	    public final void mouseReleased(MouseEvent e){
	    }
	}
	
	private Bms_sa_set_billtick_ste self;
	public Bms_sa_set_billtick_ste(CFrame frame) {
		super(frame, "待勾兑销售结算单");
		// The four tick columns get setDbcolumn(false); on_retrieved fills them, and doDoubleClick
		// and the toolbar buttons change them.
		DBColumnDisplayInfo f2 = getDBColumnDisplayInfo("thistickqty");
		f2.setDbcolumn(false);
		DBColumnDisplayInfo f3 = getDBColumnDisplayInfo("thistickmoney");
		f3.getEditComponent().addMouseListener(new DoubleClickListener());
		f3.setDbcolumn(false);
		DBColumnDisplayInfo f4 = getDBColumnDisplayInfo("cantickqty");
		f4.setDbcolumn(false);
		DBColumnDisplayInfo f5 = getDBColumnDisplayInfo("cantickmoney");
		f5.setDbcolumn(false);
		self = this;
	}
	
	@Override
	public String getSaveCommandString() {
		return "Bms_sa_set_tick_ste.保存待勾兑销售结算单";
	}
	
	//双击处理
	public void doDoubleClick() {
		this.commitEdit();
		int row = self.getRow();
		String thistickmoney = getItemValue(row, "thistickmoney");
		String cantickmoney = getItemValue(row, "cantickmoney");
		String cantickqty = getItemValue(row, "cantickqty");
		if(thistickmoney==null||thistickmoney.equals("")||thistickmoney.equals("0")||thistickmoney.equals("0.00")){
			setItemValue(row, "thistickqty", cantickqty);
			setItemValue(row, "thistickmoney", cantickmoney);
		}else{
			setItemValue(row, "thistickqty", "0");
			setItemValue(row, "thistickmoney", "0");
		}
		sumdbmodel.fireDatachanged();
		tableChanged(row);
		updateSums();
	}
	
	/**
	 * 得到hov的where条件
	 */
	@Override
	public String getHovOtherWheres(int row,String code) {
		// For the salerid lookup inside the hov dialog, candidates are limited to the dialog's
		// customer and the current user's entryid, both concatenated into the SQL text as they
		// are. Without a hov, or for other columns, the base condition applies.
		if(code.equals("salerid")&&hov!=null){
			return "customid = "+hov.getCustomid()+" and entryid="+ClientUserManager.getCurrentUser().getEntryid();
		}
		return super.getHovOtherWheres(row,code);
	}
	
	//含已导出税控机复选框
	private JCheckBox taxCheckBox = new JCheckBox();
	private CNumberTextField thisMoneyField = new CNumberTextField(2);	//本次勾兑金额文本框
	private CNumberTextField remainMoneyField = new CNumberTextField(2);//未勾兑金额文本框
	
	
	/**
	 * Builds the totals strip: two read-only amount fields filled by updateSums, the tax checkbox
	 * and the two selection buttons. The action commands set here are the strings that
	 * on_actionPerformed compares against.
	 */
	@Override
	protected JPanel createSecondtoolbar() {
		CToolbar bar = new CToolbar();
		JPanel toolpane = new JPanel();
		toolpane.setLayout(new BorderLayout());
		
		bar.add(new JLabel("本次勾兑金额："));
		thisMoneyField.setPreferredSize(new Dimension(100, 27));
		thisMoneyField.setEditable(false);
		bar.add(thisMoneyField);
		bar.add(new JLabel("未勾兑金额："));
		remainMoneyField.setPreferredSize(new Dimension(100, 27));
		remainMoneyField.setEditable(false);
		bar.add(remainMoneyField);
		
		taxCheckBox.setActionCommand("含已导出税控机");
		taxCheckBox.addActionListener(this);
		bar.add(taxCheckBox);
		bar.add(new JLabel("含已导出税控机"));
		
		JButton b_all = new JButton("全选");
		b_all.setToolTipText("全选");
		b_all.setActionCommand("全选");
		b_all.addActionListener(this);
		b_all.setFocusable(false);
		bar.add(b_all);
		
		JButton b_allclear = new JButton("全不选");
		b_allclear.setToolTipText("全不选");
		b_allclear.setActionCommand("全不选");
		b_allclear.addActionListener(this);
		b_allclear.setFocusable(false);
		bar.add(b_allclear);
		
		toolpane.add(bar);
		return toolpane;
	}
	
	@Override
	protected void on_itemvaluechange(int row, String columnname, String value) {
		if("thistickmoney".equals(columnname)){
		
		}
		super.on_itemvaluechange(row, columnname, value);
	}
	
	@Override
	protected int on_actionPerformed(String cmd){
		// Select-all copies each row's tickable quantity and money into the tick columns; stopEdit
		// first ends any cell edit before the rows are rewritten.
		if(cmd.equals("全选")){
			this.getTable().stopEdit();
			int rc = getRowCount();
			for(int i=0; i<rc; i++){
				String cantickqty = getItemValue(i, "cantickqty");
				String cantickmoney = getItemValue(i, "cantickmoney");
				setItemValue(i, "thistickqty", cantickqty);
				setItemValue(i, "thistickmoney", cantickmoney);
			}
			sumdbmodel.fireDatachanged();
			tableChanged();
			updateSums();
		}
		// Clear-all blanks the tick columns with empty strings, which the hov dialog's onOk treats
		// as not ticked.
		if(cmd.equals("全不选")){
			this.getTable().stopEdit();
			int rc = getRowCount();
			for(int i=0; i<rc; i++){
				setItemValue(i, "thistickqty", "");
				setItemValue(i, "thistickmoney", "");
			}
			sumdbmodel.fireDatachanged();
			tableChanged();
			updateSums();
		}
		// Toggling the checkbox only re-runs the query; the tax filter itself comes from
		// getOtherWheres reading the checkbox state.
		if(cmd.equals("含已导出税控机")){
			this.doQuery(" 1=1 ");
		}
		// Every command still reaches the base handler after the branches above.
		return super.on_actionPerformed(cmd);
	}
	
	@Override
	protected void on_retrieved(){
		super.on_retrieved();
		// Rows are ordered by totalorder, then credate, both ascending; if the sort throws, the
		// trace is printed and the loop below still runs.
		String sortby = "totalorder:asc:credate:asc";
		try {
			//sort for table
			dbmodel.sort(sortby);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Each row starts fully ticked: both quantity columns come from goodsqty and both money
		// columns from total_line. The status is set to 0 only after these writes.
		for(int row=0;row<getRowCount();row++){
			String goodsqty = getItemValue(row, "goodsqty");
			setItemValue(row, "cantickqty", goodsqty);
			setItemValue(row, "thistickqty", goodsqty);
			String recmoney_line = getItemValue(row, "total_line");
			getItemValue(row, "totalrecmoney");
			setItemValue(row, "cantickmoney", recmoney_line);
			
			setItemValue(row, "thistickmoney", recmoney_line);
			
			setdbStatus(row, 0);
			
		}		
			sumdbmodel.fireDatachanged();
			
			tableChanged();		
			//调整列宽
			table.autoSize();
			//汇总区更新
			updateSums();
			
	}
	
	@Override
	protected String getOtherWheres() {
		// A non-null where clause from the hov dialog replaces the base one entirely.
		String others = super.getOtherWheres();
		if(hov!=null&&hov.getOtherwheres()!=null){
			others = hov.getOtherwheres();
		}
		if(others.trim().length()==0){
			// The clauses below start with " and", so they need a condition before them.
			others = "1=1";
		}
		// With the box unchecked, only detail lines whose taxflag is 0 or null (via nvl) are
		// listed; with it checked, any detail line in bms_sa_settle_dtl qualifies.
		if(!taxCheckBox.isSelected()){
			others = others + " and sasettledtlid in (select sasettledtlid from bms_sa_settle_dtl  where nvl(taxflag,0) = 0 )";
		}else{
			others = others + " and sasettledtlid in (select sasettledtlid from bms_sa_settle_dtl )";
		}
		return others;
	}
	
	/**
	 * Totals cover every row of sumdbmodel: remaining = sum(cantickmoney) − sum(thistickmoney),
	 * e.g. 300.00 − 120.00 = 180.00. setScale(2) is given no rounding mode, so sums must have at
	 * most two decimals or it throws ArithmeticException.
	 */
	private void updateSums() {
		BigDecimal bdThistickmoney = sumdbmodel.sum("thistickmoney");
		thisMoneyField.setText(bdThistickmoney.setScale(2).toPlainString());
		BigDecimal bdCantickmoney = sumdbmodel.sum("cantickmoney");
		BigDecimal bdRemainMoney = bdCantickmoney.subtract(bdThistickmoney).setScale(2);
		remainMoneyField.setText(bdRemainMoney.toPlainString());
	}
	
	@Override
	protected int on_checkrow(int row,DBTableModel model){
		// Returns -1 on the first failing rule, which blocks acceptance; otherwise it defers to
		// the base check.
		String thistickmoney = getItemValue(row, "thistickmoney");
		String cantickmoney = getItemValue(row, "cantickmoney");
		// Zero counts as non-negative, but ticking 0 passes this sign check whatever the sign of
		// the tickable amount.
		if(!((isNonNegative(thistickmoney)&&isNonNegative(cantickmoney))||(!isNonNegative(thistickmoney)&&!isNonNegative(cantickmoney)))&&DecimalHelper.toDec(thistickmoney).signum()!=0){
			errorMessage("错误", "第"+(row+1)+"行，'本次收款金额'和'可收款金额'的正负号必须相同！");
			setItemValue(row, "thistickmoney", "");
			return -1;
		}
		// Magnitude rule: a tick of 120 against a tickable 100 is rejected, and the entered amount
		// is left in place.
		if(compareThisAndCan(thistickmoney, cantickmoney)>0){
			infoMessage("提示", "第"+(row+1)+"行，本次收款金额大于要收款的金额，请重新输入");
			return -1;
		}
		
		return super.on_checkrow(row, model);
	}
	
	/**
	 * Zero counts as non-negative, so 0 and any positive amount return true.
	 */
	private static boolean isNonNegative(String money){
		boolean ret = true;
		if(DecimalHelper.toDec(money).compareTo(DecimalHelper.toDec("0"))<0)ret = false;
		return ret;
	}
	
	/**
	 * Returns a positive value when the tick exceeds the tickable amount in size. If both are
	 * non-negative it is a plain compare. If both are negative the compare is negated, so -80
	 * against -100 gives -1 and passes, while -120 against -100 gives 1. A negative tick against 0
	 * gives 1, a zero tick against a negative amount gives -1, and other mixed signs keep the
	 * default 1.
	 */
	private static int compareThisAndCan(String thistickmoney, String cantickmoney){
		int ret = 1;
		boolean thisNonNegative = isNonNegative(thistickmoney);
		boolean canNonNegative = isNonNegative(cantickmoney);
		if(thisNonNegative&&canNonNegative){
			ret = DecimalHelper.toDec(thistickmoney).compareTo(DecimalHelper.toDec(cantickmoney));
		}else if(!thisNonNegative&&!canNonNegative){
			ret = -DecimalHelper.toDec(thistickmoney).compareTo(DecimalHelper.toDec(cantickmoney));
		}else if(!isNonNegative(thistickmoney)&&DecimalHelper.toDec(cantickmoney).compareTo(DecimalHelper.toDec("0"))==0){
			ret = 1;
		}else if(!isNonNegative(cantickmoney)&&DecimalHelper.toDec(thistickmoney).compareTo(DecimalHelper.toDec("0"))==0){
			ret = -1;
		}
		return ret;
	}
}
