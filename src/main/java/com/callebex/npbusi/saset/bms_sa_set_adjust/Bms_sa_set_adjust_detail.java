/*
 * Defines the detail grid of the sales settlement adjustment document, backed by
 * bms_sa_settle_dtl_v. A new row gets zeroed flags and a salesman looked up from the master's
 * customer and the entry id. Editing the line amount splits it into net and tax. Changing the
 * goods clears the amounts. gensabackdtl copies selected original settlement details into new rows
 * and skips those already linked. Which columns can be edited depends on the master's usestatus
 * and on whether the row is linked to an original detail.
 */
package com.callebex.npbusi.saset.bms_sa_set_adjust;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 销售结算补差单明细
 *
 */

public class Bms_sa_set_adjust_detail extends CDetailModel {
	
	public Bms_sa_set_adjust_detail(CFrame aframe,CMdeModel amdemodel){
		super(aframe,"销售结算细单",amdemodel); 
	}

	public String getTablename(){
		return "bms_sa_settle_dtl_v";
	}

	public String getSaveCommandString(){
		return null;
	}
	
	protected int on_new(int row){
		setItemValue(row, "invalidflag","0");
		setItemValue(row, "recfinflag","0");
		setItemValue(row, "correctflag","0");
		setItemValue(row, "taxflag","0");
		// The entry id and customer are quoted through toSqlLiteral before being put into the
		// lookup. rownum = 1 takes just one mapping even if the customer has several.
		String entryid = ((Bms_sa_set_adjust_mde)mdemodel).getEntryid();	//录入公司编号
		int mrow = mdemodel.getMasterModel().getRow();   					//当前总单在表格中的行
		String customid = mdemodel.getMasterModel().getItemValue(mrow, "customid");  //客户
		//业务员根据客户来
		String sql = "select salerid,saleropcode,salername,salerdeptid,salerdeptname from pub_custom_to_saler_v where rownum = 1 and customid = "+toSqlLiteral(customid)+" and entryid="+toSqlLiteral(entryid);
		RemotesqlHelper hp = new RemotesqlHelper();
		DBTableModel stm = null;
		try{
			stm = hp.doSelect(sql,0,1);
		}catch(Exception e){
			// If the lookup fails, the error is only printed, and the new row keeps empty salesman
			// fields.
			e.printStackTrace();
		}
		if(stm!=null&&stm.getRowCount()>0){
			setItemValue(row, "salerid",stm.getItemValue(0, "salerid"));
			setItemValue(row, "saleropcode",stm.getItemValue(0, "saleropcode"));
			setItemValue(row, "salername",stm.getItemValue(0, "salername"));
			// The view's salerdeptid and salerdeptname columns fill the row's salesdeptid and
			// salesdeptname.
			setItemValue(row, "salesdeptid",stm.getItemValue(0, "salerdeptid"));
			setItemValue(row, "salesdeptname",stm.getItemValue(0, "salerdeptname"));
		}
		return super.on_new(row);
	}
	
	protected void on_itemvaluechange(int row, String columnname,String newvalue) {
		if(columnname.equals("total_line")){
			String taxRate = getItemValue(row, "taxrate");	//税率
			if(taxRate==null||taxRate.equals(""))
				taxRate="0";
			// The entered amount is treated as tax-inclusive. For example, 113 at taxrate 0.13 is
			// divided by 1.13, which gives notaxmoney 100.00 and taxmoney 13.00. An empty tax rate
			// is taken as 0, so all of the amount is net and the tax is 0.
			String notaxmoney = DecimalHelper.divide(newvalue, DecimalHelper.add("1", taxRate, 10), 2);
			setItemValue(row, "notaxmoney", notaxmoney);
			setItemValue(row, "taxmoney", DecimalHelper.sub(newvalue, notaxmoney, 2));
		}
		if(columnname.equals("goodsid")){
			// Quantity, price and amounts that belong to the previous goods are cleared, so the
			// new goods must be priced again.
			setItemValue(row, "goodsqty","");
			setItemValue(row, "unitprice","");
			setItemValue(row, "total_line","");
			setItemValue(row, "taxmoney", "");
			setItemValue(row, "notaxmoney", "");
		}
		super.on_itemvaluechange(row, columnname, newvalue);
	}
	
	public String getHovOtherWheres(int row,String colName){
		String entryid = ((Bms_sa_set_adjust_mde)mdemodel).getEntryid();	//录入公司编号
		if(colName.equals("saleropcode")){
			int mrow = mdemodel.getMasterModel().getRow();   					//当前总单在表格中的行
			String customid = mdemodel.getMasterModel().getItemValue(mrow, "customid");	//客户
			// Salesman choices are limited to those mapped to the master's customer within the
			// entry company, the same pair used for defaults in on_new.
			String where = "customid = "+toSqlLiteral(customid)+" and entryid="+toSqlLiteral(entryid);
			return where;
		}
		return super.getHovOtherWheres(row,colName);
	}

	/**
	 * Returns an SQL string literal with single quotes doubled, or unquoted null for a null value.
	 * For example, a'b becomes 'a''b'.
	 */
	private static String toSqlLiteral(String value){
		if(value==null){
			return "null";
		}
		return "'"+value.replace("'", "''")+"'";
	}
	
	/**
	 * 行内容检查
	 */
	protected int on_checkrow(int currow,DBTableModel srctable){
		String goodsid = getItemValue(currow,"goodsid");
		if(goodsid==null||goodsid.equals("")){
			warnMessage("提示","货品不能为空，请选择货品！");
			return -1;
		}
		String money = getItemValue(currow,"total_line");
		if(money==null||money.equals("")){
			warnMessage("提示","金额不能为空！");
			return -1;
		}
		// The comparison uses compareTo, so "0.00" is rejected like "0". Negative amounts pass.
		if(DecimalHelper.toDec(money).compareTo(new BigDecimal("0"))==0){
			warnMessage("提示","金额不能为0！");
			return -1;
		}
		return super.on_checkrow(currow, srctable);
	}
	
	protected int on_beforemodify(int row) {
		setFocus("opcode");
		return super.on_beforemodify(row);
	}

	public void on_doubleclick(int row, int col) {
		setFocus("opcode");
		super.on_doubleclick(row, col);
	}

	/**
	 * 生成冲单明细
	 * @param rows 选中的原单明细行
	 * @param masterEx 原单明细数据
	 */
	public void gensabackdtl(int[] rows,DBTableModel masterEx){
		// Original detail ids already linked in this grid are collected first, so selecting the
		// same original line again adds no duplicate row.
		DBTableModel detModel = this.getDBtableModel();
		ArrayList<String> hasIds = new ArrayList<String>();
		for(int j=0;j<detModel.getRowCount();j++){
			hasIds.add(detModel.getItemValue(j, "oldsasettledtlid"));
		}
		int len = rows.length;
		for(int i=0;i<len;i++){
			String oldDtlId = masterEx.getItemValue(rows[i], "sasettledtlid");
			if(hasIds.contains(oldDtlId)){
				continue;
			}
			// The row count before appendRow is the index of the row that is added.
			int row = detModel.getRowCount();
			detModel.appendRow();
			setItemValue(row, "goodsname", masterEx.getItemValue(rows[i], "goodsname"));
			setItemValue(row, "currencyname", masterEx.getItemValue(rows[i], "currencyname"));
			setItemValue(row, "goodsid", masterEx.getItemValue(rows[i], "goodsid"));
			setItemValue(row, "opcode", masterEx.getItemValue(rows[i], "opcode"));
			setItemValue(row, "goodsno", masterEx.getItemValue(rows[i], "goodsno"));
			setItemValue(row, "goodsunit", masterEx.getItemValue(rows[i], "goodsunit"));
			setItemValue(row, "goodstype", masterEx.getItemValue(rows[i], "goodstype"));
			setItemValue(row, "prodarea", masterEx.getItemValue(rows[i], "prodarea"));
			setItemValue(row, "factoryname", masterEx.getItemValue(rows[i], "factoryname"));
			setItemValue(row, "factoryid", masterEx.getItemValue(rows[i], "factoryid"));
			// 业务员
			setItemValue(row, "salername", masterEx.getItemValue(rows[i], "salername"));
			setItemValue(row, "salerid", masterEx.getItemValue(rows[i], "salerid"));
			setItemValue(row, "saleropcode", masterEx.getItemValue(rows[i], "saleropcode"));
			// 销售部门
			setItemValue(row, "salesdeptname", masterEx.getItemValue(rows[i], "salesdeptname"));
			setItemValue(row, "salesdeptid", masterEx.getItemValue(rows[i], "salesdeptid"));
			setItemValue(row, "taxrate", masterEx.getItemValue(rows[i], "taxrate"));
			setItemValue(row, "salesdeptid", masterEx.getItemValue(rows[i], "salesdeptid"));
			// The original line amount is kept as oldmoney, and the new row's total_line is left
			// for the user to enter.
			setItemValue(row, "oldmoney", masterEx.getItemValue(rows[i], "total_line"));
			setItemValue(row, "oldsasettledtlid", oldDtlId);
			setItemValue(row, "invalidflag","0");
			setItemValue(row, "recfinflag","0");
			setItemValue(row, "correctflag","0");
			setItemValue(row, "taxflag","0");
			// Fires the change handler for the link column, so change logic in the base class also
			// runs for copied rows.
			on_itemvaluechange(row, "oldsasettledtlid", masterEx.getItemValue(rows[i], "sasettledtlid"));
		}
		// The grid is refreshed once, after all rows have been added.
		tableChanged();
	}
	
	protected String getEditablecolumns(int row) {
		// usestatus "1" opens every column and "0" locks the whole document. For any other value,
		// a row linked to an original detail may change only total_line, and an unlinked row
		// follows the base-class rule.
		String status = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "usestatus");
		if("1".equals(status)){
			return "anycol";	//全部开放编辑
		}else if("0".equals(status)){
			return "";			//整单不能编辑
		}else{
			String sasettledtlid = getItemValue(row, "oldsasettledtlid");
			if(sasettledtlid==null||"".equals(sasettledtlid)){
				return super.getEditablecolumns(row);
			}else{
				return "total_line";	//仅开放金额的编辑
			}
		}
	}

}
