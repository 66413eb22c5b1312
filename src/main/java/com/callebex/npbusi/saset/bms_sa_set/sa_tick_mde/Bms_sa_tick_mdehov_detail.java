/*
 * Detail lines of the selected order, read from bms_sa_dtl_tick_v and filtered by the dialog's
 * detail filter. After each retrieval it computes what is still settleable per line. It checks a
 * typed settlement quantity against that amount for sign and size. It keeps detail and master
 * selection flags in step and refreshes the settled and unsettled totals on the master-detail
 * model. Double-clicks toggle a whole line, and a custom renderer paints selected lines.
 */
package com.callebex.npbusi.saset.bms_sa_set.sa_tick_mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Bms_sa_tick_mdehov_detail extends CDetailModel{
    public Bms_sa_tick_mdehov_detail(CFrame frame,CMdeModel mdemodel){
        super(frame, "待勾兑销售细单", mdemodel);
	// These five columns are computed or typed here, so they are marked as non-database columns.
	getDBColumnDisplayInfo("thistickqty").setDbcolumn(false);
	getDBColumnDisplayInfo("thistickmoney").setDbcolumn(false);
	getDBColumnDisplayInfo("cantickqty").setDbcolumn(false);
	getDBColumnDisplayInfo("cantickmoney").setDbcolumn(false);
	getDBColumnDisplayInfo("selectflag").setDbcolumn(false);
    }
    public String getTablename() {
	return "bms_sa_dtl_tick_v";
    }
    public String getSaveCommandString() {
	return null;
    }

    protected String getOtherWheres(){
        return ((Bms_sa_tick_mdehov_mde)mdemodel).hovModel.getDetailOtherWhere();
    }

    /**
     * Rejects the row (-1) if a non-blank, non-zero quantity's sign differs from the settleable quantity's sign, or
     * if its magnitude is larger.
     */
    protected int on_checkrow(int row, DBTableModel m){
	String thistickqtyStr = getItemValue(row, "thistickqty");// 本次结算数量
	String cantickqtyStr = getItemValue(row, "cantickqty");// 可结算的数量
	// Blank or zero quantities skip the sign check, so clearing a line is never rejected for its
	// sign.
	if(thistickqtyStr!=null&&!"".equals(thistickqtyStr.trim())&&DecimalHelper.comparaDecimal("0",thistickqtyStr)!=0&&!sameSign(thistickqtyStr,cantickqtyStr)){
	    errorMessage("错误", "第" + (row + 1) + "行，'本次结算数量'和'可结算数量'的正负号必须相同！");
	    // 让输入不合理的结算金额置为空
	    setItemValue(row, "thistickmoney", "");
	    setFocus("thistickqty");
	    return -1;
	}
	//本次结算数量比可结算的数量大
	if(compareQuantities(thistickqtyStr,cantickqtyStr)>0){
	    infoMessage("提示", "第" + (row + 1) + "行，本次结算数量大于可结算的数量，请重新输入");
	    setFocus("thistickqty");
	    return -1;
	}else {//正常情况
	    return super.on_checkrow(row, m);
	}
    }

    protected void on_itemvaluechange(int row, String column, String value)  {
	if("thistickqty".equals(column)){
	    String thistickqtyStr = value;
	    if(value!=null&&!"".equals(thistickqtyStr.trim())&&DecimalHelper.comparaDecimal("0",value)!=0){
		String cantickqtyStr = getItemValue(row, "cantickqty");// 可结算的数量
		if(!sameSign(thistickqtyStr,cantickqtyStr)){
		    infoMessage("错误", "第" + (row + 1) + "行，'本次结算数量'和'可结算数量'的正负号必须相同！");
		    // 让输入不合理的结算金额置为空
		    setItemValue(row, "thistickmoney", "");
		    setItemValue(row, "thistickqty", "");
		    clearSelectFlag(row);
		    setFocus("thistickqty");
		    return ;
		}
		//本次结算数量比可结算的数量大
		if(compareQuantities(thistickqtyStr,cantickqtyStr)>0){
		    infoMessage("提示", "第" + (row + 1) + "行，本次结算数量大于可结算的数量，请重新输入");
		    setItemValue(row, "thistickmoney", "");
		    setItemValue(row, "thistickqty", "");
		    clearSelectFlag(row);
		    setFocus("thistickqty");
		    return ;
		}
	    }
	    // Money is unit price times the typed quantity at 2 decimals; for example, price 12.5 and
	    // quantity 4 give 50.
	    setItemValue(row,"thistickmoney",DecimalHelper.multi(getItemValue(row,"unitprice"),value,2));

	    //如果不勾兑则不选择
	    if(DecimalHelper.toDec(value).compareTo(DecimalHelper.toDec("0"))==0){
		clearSelectFlag(row);
	    }else{
		// 明细勾选
		mdemodel.getDetailModel().setItemValue(row,"selectflag","1");
		// 主表勾选
		mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag","1");
		mdemodel.getMasterModel().setdbStatus(mdemodel.getMasterModel().getRow(),0);
	    }

	    // Summary row, table and totals are refreshed in this order after each quantity change.
	    sumdbmodel.fireDatachanged();
	    tableChanged(row);
	    calcMoney();
	}
	super.on_itemvaluechange(row,column,value);

    }

    // 清除勾选
    private void clearSelectFlag(int row){
	// 明细选择为0
	mdemodel.getDetailModel().setItemValue(row,"selectflag","0");

	// 只要明细有一个勾选即主表勾选
	boolean flag=false;
	for(int i=0;i<mdemodel.getDetailModel().getRowCount();i++){
	    if("1".equals(mdemodel.getDetailModel().getItemValue(i,"selectflag"))){
		flag=true;
		break;
	    }
	}
	if(!flag){
	    mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag","0");
	    mdemodel.getMasterModel().setdbStatus(mdemodel.getMasterModel().getRow(),0);
	}
    }

    /**
     * Settled is the sum of thistickmoney over the details of every selected master row. Unsettled
     * is the sum of all master totals minus settled. For example, masters totalling 100 and 50,
     * with the first selected and its lines carrying 30, give settled 30 and unsettled 120.
     */
    protected void calcMoney(){
	BigDecimal settledAmount = new BigDecimal("0");
	String unsettledAmount = "0";
	DBTableModel masteModel = mdemodel.getMasterModel().getDBtableModel();

	int masterRowCount = masteModel.getRowCount();
	for(int i=0; i<masterRowCount;i++){
	    String selectflag = masteModel.getItemValue(i,"selectflag");
	    // 累加主单金额
	    unsettledAmount = DecimalHelper.add(unsettledAmount, masteModel.getItemValue(i, "total"),2);
	    if("1".equals(selectflag)){
		DBTableModel detailModel = mdemodel.getDetaildbmodel(i);
		settledAmount = settledAmount.add(detailModel.sum("thistickmoney"));
	    }
	}

	((Bms_sa_tick_mdehov_mde)mdemodel).settledAmountField.setText(settledAmount.toPlainString());
	((Bms_sa_tick_mdehov_mde)mdemodel).unsettledAmountField.setText(new BigDecimal(unsettledAmount).subtract(settledAmount).toPlainString());
    }

    protected void on_retrieved()  {
        super.on_retrieved();
        //查询后排序
        try{
            // Lines are shown in ascending totalorder; a failing sort is printed and the unsorted
            // rows are kept.
            String orderfs = "totalorder:asc";
            dbmodel.sort(orderfs);
        }catch(Exception e){
            e.printStackTrace();
        }
	for(int i=0;i<getRowCount();i++){
	    // Settleable quantity is goodsqty minus settleqty at 6 decimals with trailing zeros
	    // trimmed, so 10 minus 3.5 gives 6.5; settleable money is total_line minus settlemoney at
	    // 2 decimals.
	    setItemValue(i,"cantickqty",DecimalHelper.trimZero(DecimalHelper.sub(getItemValue(i,"goodsqty"),getItemValue(i,"settleqty"),6)));
	    setItemValue(i,"cantickmoney",DecimalHelper.sub(getItemValue(i,"total_line"),getItemValue(i,"settlemoney"),2));
	    // Each row gets status 0 after the computed values are written, the same status the
	    // selection code sets on master rows.
	    this.setdbStatus(i,0);
	}
	tableChanged();
	table.autoSize();
	getSumdbmodel().fireDatachanged();
    }

    public String getHovOtherWheres(int row, String columnname){
	// Salesperson lookups are limited to the customer id set on the dialog.
	if(columnname.equals("salerid"))
	    return "customid = " + ((Bms_sa_tick_mdehov_mde)mdemodel).hovModel.getCustomid();
	return super.getHovOtherWheres(row, columnname);
    }

    public void on_doubleclick(final int row, int column){
	String selectflag;

	// 状态更改
	if("1".equals(this.getItemValue(row,"selectflag"))){
	    selectflag = "0";
	}else{
	    selectflag = "1";
	}
	// A double-click flips the line's flag and handles it as a detail-level change.
	doDoubleClick(row,selectflag,false);
    }

    public void doDoubleClick(final int row,String selectflag,boolean isMasterchange){
	// A master-level change sets the master flag directly and leaves the totals to the caller; a
	// detail-level change works the master flag out from the lines and then recomputes the totals.
	if(isMasterchange){
	    if("1".equals(selectflag)){
		// 本次结算数量,可以结算数量打勾
		setItemValue(row,"thistickqty",getItemValue(row,"cantickqty"));
		setItemValue(row,"thistickmoney",getItemValue(row,"cantickmoney"));
	    }else{
		setItemValue(row,"thistickqty","0");
		setItemValue(row,"thistickmoney","0");
	    }
	    // 主表勾选
	    mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag",selectflag);
	    // 如果直接明细勾选情况
	    mdemodel.getDetailModel().setItemValue(row,"selectflag",selectflag);
	}else{
	    if("1".equals(selectflag)){
		// 本次结算数量,可以结算数量打勾
		setItemValue(row,"thistickqty",getItemValue(row,"cantickqty"));
		setItemValue(row,"thistickmoney",getItemValue(row,"cantickmoney"));
	    }else{
		setItemValue(row,"thistickqty","0");
		setItemValue(row,"thistickmoney","0");
	    }
	    mdemodel.getDetailModel().setItemValue(row,"selectflag",selectflag);

	    // 只要明细有一个勾选即主表勾选
	    if(!selectflag.equals("1")){
		String masterSelectFlag = "0";
		// The master takes the first "1" found, otherwise the last line's flag value ("0" when
		// there are no lines).
		for(int i=0;i<this.getRowCount();i++){
		    masterSelectFlag = this.getItemValue(i,"selectflag");
		    if("1".equals(masterSelectFlag)){
			break;
		    }
		}
		mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag",masterSelectFlag);
	    }else{
		mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag","1");
	    }
	}
	sumdbmodel.fireDatachanged();
	tableChanged();
	if(!isMasterchange){
	    calcMoney();
	}

    }

    /**
     * 判断两个字符串转换成数值后的正负号是否相同
     */
    private boolean sameSign(String s1,String s2){
	boolean isSame=false;
	if(isNonNegative(s1) && isNonNegative(s2)){
	    isSame=true;
	}else if(!isNonNegative(s1) && !isNonNegative(s2)){
	    isSame=true;
	}
	return isSame;
    }

    /**
     * 判断字符串转换成数值后是否大于等于0
     */
    private static boolean isNonNegative(String s){
	boolean isNonNegative=true;
	if(DecimalHelper.toDec(s).compareTo(DecimalHelper.toDec("0")) < 0){
	    isNonNegative=false;
	}
	return isNonNegative;
    }

    /**
     * 比较两个数量，本次结算和可结算数量哪个大
     * 小于0表示可结算数量大；等于0表示一样大；大于0表示本次结算数量大
     * @param thisQty 本次结算数量，字符串
     * @param cantQty 可结算数量，字符串
     * @return 0表示一样大；小于0表示可结算数量大；大于0表示本次结算数量大
     */
    private int compareQuantities(String thisQty, String cantQty){
	// Defaults to 1, so a positive quantity against a negative settleable one counts as too large.
	int result = 1;
	boolean thisNonNegative = isNonNegative(thisQty);
	boolean cantNonNegative = isNonNegative(cantQty);
	if(thisNonNegative && cantNonNegative){
	    result = DecimalHelper.toDec(thisQty).compareTo(DecimalHelper.toDec(cantQty));
	}else if(!thisNonNegative && !cantNonNegative){
	    // When both are negative the order is reversed to compare sizes: -3 against -5 gives -1
	    // and is accepted, while -6 against -5 gives 1 and is rejected.
	    result = - DecimalHelper.toDec(thisQty).compareTo(DecimalHelper.toDec(cantQty)); 
	}else if(!isNonNegative(thisQty) && DecimalHelper.toDec(cantQty).compareTo(DecimalHelper.toDec("0")) == 0){
	    result = 1;
	}else if(!isNonNegative(cantQty) && DecimalHelper.toDec(thisQty).compareTo(DecimalHelper.toDec("0")) == 0){
	    result = -1;
	}
	return result;
    }
    
    private int selectFlagColumn = 0;
    
    public void recreateDBModel() {
	super.recreateDBModel();
	// Stores the model index of the selectflag column.
	for (int i = 0; i < tablecolumns.length; i++)
	{
	    if ("selectflag".equals(tablecolumns[i]))
	    {
		selectFlagColumn = i;
		break;
	    }
	}

	int j, colIndex;
	TableColumn column;
	DBColumnDisplayInfo info;
	
	TableColumnModel columnModel = table.getColumnModel();
	for (j = 0; j < columnModel.getColumnCount(); j++) {
	    column = columnModel.getColumn(j);
	    // 设置各个列值默认背景色显示
	    colIndex = column.getModelIndex();
	    info = (DBColumnDisplayInfo) formcolumndisplayinfos.elementAt(colIndex);
	    // Every column except the row-number column gets the selection-aware renderer.
	    if(!info.getColtype().equals("行号")){
	    	column.setCellRenderer(new SelectCellRender(info));
	    }
	}
    }

    final class SelectCellRender extends CSteModel.PlainTablecellRender 
    {
	private static final long serialVersionUID = 8001319514320264076L;

	private Bms_sa_tick_mdehov_detail detail = Bms_sa_tick_mdehov_detail.this;
	
	public SelectCellRender(DBColumnDisplayInfo info) 
	{
	    super(info);
	}

	public final Component getTableCellRendererComponent(JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column) {
	   
	    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    
	    // Rows past the model's row count keep the base rendering, since there is no flag to read.
	    if (row >= detail.getRowCount())
		return comp;
	    
	    // 如果选中行背景颜色
	    if ("1".equals(detail.getItemValue(row, "selectflag")))
		comp.setBackground(table.getSelectionBackground());
	    else
	    {
		// 当选择状态为未被选中时候，才判断用户的设置是否需要特殊字体颜色
		Color cellColor = detail.getCellColor(row, column);
		if (cellColor == null)
		    comp.setForeground(Color.BLACK);
		else
		    comp.setForeground(cellColor);
	    }

	    return comp;
	}
    }
}
