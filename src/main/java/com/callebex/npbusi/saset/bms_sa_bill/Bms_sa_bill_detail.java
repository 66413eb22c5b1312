/*
 * Builds the detail rows of an invoice from rows picked in another table model, and keeps a row's
 * tax amounts in step when one of them is edited. gensarecdtl is used for new invoices and
 * gensarecinvoicedtl for reversing ones; both append rows to the shared detail model and call
 * tableChanged once at the end. Before a delete or an edit, the usestatus of the current master
 * row is checked, and both are refused when it is "1" or "0".
 */
package com.callebex.npbusi.saset.bms_sa_bill;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.HeadlessException;

public class Bms_sa_bill_detail extends CDetailModel {

	public Bms_sa_bill_detail(CFrame frame, CMdeModel mdemodel) throws HeadlessException
	{
		super(frame, "发票细单", mdemodel);
	}
	public String getTablename()
	{
		// Rows are read from and written to this table, which the master/detail framework uses for
		// this detail.
		return "bms_bill_dtl_v";
	}
	public String getSaveCommandString() {
		return null;
	}
	/**
	 *
	 * @Title: gensarecdtl
	 * @Description: 发票新增生成细单
	 * @return void
	 */
	public void gensarecdtl(DBTableModel hovmodel,int[] rows)
	{
		DBTableModel dtlmodel=this.getDBtableModel();
		int newrow;//新增行
		// Each index in rows points into hovmodel. Source rows whose thistickmoney is null, empty,
		// "0" or "0.00" add no detail row; the check compares the exact text.
		for(int i = 0;i < rows.length;i++){
			String	thistickmoney = hovmodel.getItemValue(rows[i], "thistickmoney");   
			if(thistickmoney==null || thistickmoney.equals("") || thistickmoney.equals("0") || thistickmoney.equals("0.00")){
				continue;
			}
			// The row count read before appendRow is used as the new row's index, so the code
			// expects the appended row to come last.
			newrow = dtlmodel.getRowCount();
			dtlmodel.appendRow();
			dtlmodel.setItemValue(newrow,"goodsid",hovmodel.getItemValue(rows[i], "goodsid"));
			dtlmodel.setItemValue(newrow,"goodsname",hovmodel.getItemValue(rows[i], "goodsname"));
			dtlmodel.setItemValue(newrow,"goodstype",hovmodel.getItemValue(rows[i], "goodstype"));
			dtlmodel.setItemValue(newrow,"goodsunit",hovmodel.getItemValue(rows[i], "goodsunit"));
			// The quantity for this invoice fills both goodsqty and invogoodsqty, and on the next
			// lines thistickmoney becomes the line total.
			dtlmodel.setItemValue(newrow,"goodsqty",hovmodel.getItemValue(rows[i], "thistickqty"));//订单实际结算
			dtlmodel.setItemValue(newrow,"invogoodsqty",hovmodel.getItemValue(rows[i], "thistickqty"));//订单实际结算
			dtlmodel.setItemValue(newrow,"unitprice",hovmodel.getItemValue(rows[i], "unitprice"));
			dtlmodel.setItemValue(newrow,"total_line",hovmodel.getItemValue(rows[i], "thistickmoney"));//实际结算
			dtlmodel.setItemValue(newrow,"sasettledtlid",hovmodel.getItemValue(rows[i], "sasettledtlid"));//SA订单结算细单id
			dtlmodel.setItemValue(newrow,"sasettleid",hovmodel.getItemValue(rows[i], "sasettleid"));//SA订单结算单id
			// Every generated row gets taxflag "0", whatever the source row holds.
			dtlmodel.setItemValue(newrow,"taxflag","0");
			dtlmodel.setItemValue(newrow,"salerid",hovmodel.getItemValue(rows[i], "salerid"));//经办人id
			String linecode=hovmodel.getItemValue(rows[i], "linecode");
						dtlmodel.setItemValue(newrow,"linecode",linecode);//开单客户序号
			dtlmodel.setItemValue(newrow,"salername",hovmodel.getItemValue(rows[i], "salername"));//经办人名称
			dtlmodel.setItemValue(newrow,"salesdeptid",hovmodel.getItemValue(rows[i], "salesdeptid"));//业务部门Id
			dtlmodel.setItemValue(newrow,"salesdeptname",hovmodel.getItemValue(rows[i], "salesdeptname"));//业务部门
			dtlmodel.setItemValue(newrow,"taxrate",hovmodel.getItemValue(rows[i], "taxrate"));//税率
			dtlmodel.setItemValue(newrow,"taxmoney",hovmodel.getItemValue(rows[i], "taxmoney"));//税率金额
			dtlmodel.setItemValue(newrow,"notaxmoney",hovmodel.getItemValue(rows[i], "notaxmoney"));//未税价格

			// The override below only handles taxmoney and notaxmoney, so a total_line change goes
			// straight to the superclass handler.
			on_itemvaluechange(newrow, "total_line", hovmodel.getItemValue(rows[i], "thistickmoney"));//触发发票含税金额改变事件
		}
		// Listeners are told once, after all rows have been added.
		tableChanged();
	}
	/**
	 * 
	 * @Title: gensarecinvoicedtl
	 * @Description: 冲红
	 * @return void
	 */
	public void gensarecinvoicedtl(DBTableModel hovmodel,int[] rows,CSteModel cstemodel){
		DBTableModel dtlmodel=this.getDBtableModel();
		int newrow;//新增行
		
		
		// Unlike gensarecdtl, rows with a zero amount are not skipped, and no item change handler
		// runs for the new rows.
		for(int i = 0;i < rows.length;i++){
				// The master fields are overwritten for each selected row, so with several rows
				// the last one decides the original code, number and date.
				cstemodel.setItemValue(cstemodel.getRow(), "oriinvcode", hovmodel.getItemValue(rows[i], "billcode"));//原单号 - 发票单号
				cstemodel.setItemValue(cstemodel.getRow(), "oriinvno", hovmodel.getItemValue(rows[i], "billno"));//原发票号码
        		String jsinvdate = hovmodel.getItemValue(rows[i], "jsinvdate");//此属性为发票申请时间
        		// The part before the first space is kept and its hyphens are removed, so text
        		// like "yyyy-MM-dd hh:mm" becomes "yyyyMMdd". A null jsinvdate throws
        		// NullPointerException here.
        		String jsinv= jsinvdate.split(" ")[0].replace("-", "");
        		cstemodel.setItemValue(cstemodel.getRow(), "blueinvdate", jsinv);//原蓝字发票日期－ 发票申请时间
        		// 明细表
    			newrow = dtlmodel.getRowCount();
    			dtlmodel.appendRow();
    			dtlmodel.setItemValue(newrow,"goodsid",hovmodel.getItemValue(rows[i], "goodsid"));
    			dtlmodel.setItemValue(newrow,"goodsname",hovmodel.getItemValue(rows[i], "goodsname"));
    			dtlmodel.setItemValue(newrow,"goodstype",hovmodel.getItemValue(rows[i], "goodstype"));
    			dtlmodel.setItemValue(newrow,"goodsunit",hovmodel.getItemValue(rows[i], "goodsunit"));
    			dtlmodel.setItemValue(newrow,"goodsqty",hovmodel.getItemValue(rows[i], "goodsqty"));//订单实际结算
    			// The quantity is negated by putting a minus sign in front of the text, so "5"
    			// becomes "-5", while goodsqty keeps the positive value.
    			dtlmodel.setItemValue(newrow,"invogoodsqty","-"+hovmodel.getItemValue(rows[i], "goodsqty"));//录入负数
    			dtlmodel.setItemValue(newrow,"unitprice",hovmodel.getItemValue(rows[i], "unitprice"));
    			dtlmodel.setItemValue(newrow,"total_line",hovmodel.getItemValue(rows[i], "total_line"));//实际结算
    			dtlmodel.setItemValue(newrow,"sasettledtlid",hovmodel.getItemValue(rows[i], "sasettledtlid"));//SA订单结算细单id
    			dtlmodel.setItemValue(newrow,"sasettleid",hovmodel.getItemValue(rows[i], "sasettleid"));//SA订单结算单id
    			dtlmodel.setItemValue(newrow,"taxflag","0");
    			dtlmodel.setItemValue(newrow,"salerid",hovmodel.getItemValue(rows[i], "salerid"));//经办人id
    			String linecode=hovmodel.getItemValue(rows[i], "linecode");
    			dtlmodel.setItemValue(newrow,"linecode",linecode);//开单客户序号
    			dtlmodel.setItemValue(newrow,"salername",hovmodel.getItemValue(rows[i], "salername"));//经办人名称
    			dtlmodel.setItemValue(newrow,"salesdeptid",hovmodel.getItemValue(rows[i], "salesdeptid"));//业务部门Id
    			dtlmodel.setItemValue(newrow,"salesdeptname",hovmodel.getItemValue(rows[i], "salesdeptname"));//业务部门
    			dtlmodel.setItemValue(newrow,"taxrate",hovmodel.getItemValue(rows[i], "taxrate"));//税率
    			dtlmodel.setItemValue(newrow,"taxmoney",hovmodel.getItemValue(rows[i], "taxmoney"));//税率金额
    			dtlmodel.setItemValue(newrow,"notaxmoney",hovmodel.getItemValue(rows[i], "notaxmoney"));//未税价格
    			
			
		}
		tableChanged();
	}
	protected int on_beforedel(int row)
	{
		// The status comes from the master model's current row, not from the detail row being
		// deleted.
		String usestatus=mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "usestatus");
		if("1".equals(usestatus))
		{
			infoMessage("提示", "总单为正式状态，不能删除！");
			// Returning -1 stops the delete. Any other status falls through to the superclass
			// check.
			return -1;
		}
		if("0".equals(usestatus))
		{
			infoMessage("提示", "总单为作废状态，不能删除！");
			return -1;
		}
		return super.on_beforedel(row);
	}
	protected int on_beforemodify(int row){
		// Same status rule as for deleting, but the edit is refused without a message.
		String usestatus=mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "usestatus");
		if("1".equals(usestatus))
		{
			return -1;
		}
		if("0".equals(usestatus))
		{
			return -1;
		}
		return super.on_beforemodify(row);
	}

	/**
	 * 发票细单 根据含税金额计算未税金额与税额
	 */
	protected void on_itemvaluechange(int row, String colname, String value) {
		// Whichever of the two amounts is edited, the other is derived from total_line with
		// DecimalHelper.sub and a scale of 2. For example, total 113.00 with tax 13.00 gives
		// notaxmoney 100.00.
		if(colname.equals("taxmoney")){//税额
			
			String total_line = getItemValue(row, "total_line");
			String notaxmoney = DecimalHelper.sub(total_line, value,2);//未税金额
			setItemValue(row, "notaxmoney", notaxmoney);
			
		}else if(colname.equals("notaxmoney")){
			
			String total_line = getItemValue(row, "total_line");
			String taxmoney = DecimalHelper.sub(total_line, value,2);//税额
			setItemValue(row, "taxmoney", taxmoney);
			
		}
		// Runs for every column, after the paired amount has been updated.
		super.on_itemvaluechange(row, colname, value);
	}
	
	
}
