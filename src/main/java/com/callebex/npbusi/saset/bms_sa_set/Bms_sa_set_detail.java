/*
 * Builds and checks the lines of a sales settlement, shown from bms_sa_settle_dtl_v. The two
 * gensasettledtl methods fill it from source rows with a nonzero thistickqty: one comes from a
 * single table, the other from the details of selected source masters. Each new line then runs
 * recalcAmounts, which reads exchange from the current master row. Edits flow through
 * on_itemvaluechange: quantities are first checked against the available amount queried by
 * checkSettleQty, price edits recompute amounts, and total or tax edits derive the other figures.
 * correctflag guards edits and deletes, and on_checkrow blocks a zero quantity or a negative
 * price.
 */
package com.callebex.npbusi.saset.bms_sa_set;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;

import java.math.BigDecimal;

/*
 * 销售结算单细单
 */

public class Bms_sa_set_detail extends CDetailModel {
	
	 public Bms_sa_set_detail(CFrame cframe,CMdeModel mdemodel){ 
	    	super(cframe,"销售结算细单",mdemodel);
	    	// salesdtlid is still used as a cell value: checkSettleQty reads it for new rows and
	    	// both gensasettledtl methods fill it.
	    	DBColumnDisplayInfo dbcdi = getDBColumnDisplayInfo("salesdtlid");
	    	dbcdi.setDbcolumn(false);
	 }
   	
	public String getTablename() {
		return "bms_sa_settle_dtl_v";
	}
	
	public String getSaveCommandString() {
		return null;
	}
	
	/**
	 * Copies each source row with a nonzero thistickqty into a new line tied to relatevalue, then
	 * recomputes its amounts.
	 */
	protected void gensasettledtl(CTable ctable,String relatevalue){
		int j = 0;
		DBTableModel dbm = (DBTableModel)ctable.getModel();
		// The bound stops one short because the last source row holds totals.
		for(int row=0;row<dbm.getRowCount()-1;row++){ //最后一行合计
			String str;
			if((str=dbm.getItemValue(row,"thistickqty"))==null
					||str.equals("")||str.equals("0"))
				continue;
			else
				if(!(str.length()>0||
						DecimalHelper.toDec(str).compareTo(
								new BigDecimal("0")
						)!=0))
					continue;
			getDBtableModel().appendRow();
			int newrow = getRowCount() - 1; //设置新增行的行号			
			setItemValue(newrow,"goodsname",dbm.getItemValue(row,"goodsname"));
			setItemValue(newrow,"currencyname",dbm.getItemValue(row,"currencyname"));
			setItemValue(newrow,"goodsid",dbm.getItemValue(row,"goodsid"));
			setItemValue(newrow,"opcode",dbm.getItemValue(row,"opcode"));
			setItemValue(newrow,"goodsno", dbm.getItemValue(row,"goodsno"));
			setItemValue(newrow,"goodsunit", dbm.getItemValue(row,"goodsunit"));
			setItemValue(newrow,"goodstype", dbm.getItemValue(row,"goodstype"));
			setItemValue(newrow,"prodarea", dbm.getItemValue(row,"prodarea"));
			setItemValue(newrow,"factoryname", dbm.getItemValue(row,"factoryname"));
			setItemValue(newrow,"factoryid", dbm.getItemValue(row,"factoryid"));
			setItemValue(newrow,"salername", dbm.getItemValue(row,"salername"));
			setItemValue(newrow,"salerid", dbm.getItemValue(row,"salerid"));
			setItemValue(newrow,"saleropcode", dbm.getItemValue(row,"saleropcode"));
			setItemValue(newrow,"salesdeptname", dbm.getItemValue(row,"salesdeptname"));
			setItemValue(newrow,"salesdeptid", dbm.getItemValue(row,"salesdeptid"));
			setItemValue(newrow,"goodsqty",dbm.getItemValue(row,"thistickqty")); 
			setItemValue(newrow,"unitprice", dbm.getItemValue(row,"unitprice"));
			// This copied amount is replaced a few lines later when recalcAmounts derives
			// total_line from unitprice, exchange and goodsqty.
			setItemValue(newrow,"total_line", dbm.getItemValue(row,"thistickmoney"));
			setItemValue(newrow,"shoulesettlemoney", dbm.getItemValue(row,"total_line"));
			
			//设置销售订单细单ID及税率			
			setItemValue(newrow,"salesdtlid",dbm.getItemValue(row,"salesdtlid"));			
			setItemValue(newrow,"taxrate",dbm.getItemValue(row,"taxrate"));
			//根据小票单价是否为0，默认不核销
			if(DecimalHelper.comparaDecimal(
					dbm.getItemValue(row,"unitprice"),"0")==0){
				setItemValue(newrow, "recfinflag", "2");
			}else
				setItemValue(newrow, "recfinflag", "0");
	
			((DBTableModel)	getDBtableModel()).getRecordThunk(newrow).setRelatevalue(relatevalue);
			
			recalcAmounts(newrow);
		}
		// One tableChanged after the loop refreshes the view for all appended rows.
		tableChanged();
	}
	
	//设置自由项的默认值
	protected int on_new(int row){
		//是否作废
    	setItemValue(row,"invalidflag","0");
    	//是否未核销
    	setItemValue(row,"recfinflag","0");
    	//是否与来账冲销
    	setItemValue(row,"correctflag","0");
    	//是否确认成本
    	setItemValue(row,"taxflag","0");
		int errcode = super.on_new(row);  
		return errcode;
	}
	
	//数量，单价，含税金额为手工录入项，金额计算
    protected void on_itemvaluechange(int row, String itemname, String newvalue) {
		//数量、单价发生值变化时，重新计算（合计金额 ， 税额 ， 无税金额）3个栏位的值
		if ("goodsqty".equals(itemname)) {
			// When checkSettleQty rejects the quantity it has already cleared the cell, so the
			// amounts are not recomputed.
			if(checkSettleQty(row))
				recalcAmounts(row);
		}
		if ("unitprice".equals(itemname)
				) {
			recalcAmounts(row);
		}
		if ("taxmoney".equals(itemname)) {
			setItemValue(row,"notaxmoney",DecimalHelper.sub(getItemValue(row,"total_line"),getItemValue(row,"taxmoney"),2));
		}
		// Works backwards from the total: total 30, goodsqty 3 and exchange 1 give unit price 10,
		// then the total is split into untaxed money and tax by taxrate.
		if ("total_line".equals(itemname)) {
			String exchange = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"exchange");
			String goodsqty = getItemValue(row,"goodsqty");
			String total_line = getItemValue(row,"total_line");
			String taxrate = getItemValue(row,"taxrate");
			setItemValue(row,"unitprice",DecimalHelper.divide(DecimalHelper.divide(total_line,goodsqty,6),exchange,6));
			String notaxmoney = DecimalHelper.divide(total_line,DecimalHelper.add("1",taxrate,2),2);
			setItemValue(row,"notaxmoney",notaxmoney);
			setItemValue(row,"taxmoney",DecimalHelper.sub(total_line,notaxmoney,2));
		}
		super.on_itemvaluechange(row, itemname, newvalue);
    }
    /**
     * Reads exchange from the current master row, so the master must already hold it. Example:
     * unitprice 10, exchange 1, goodsqty 3 and taxrate 0.25 give total_line 30.00, notaxmoney 30 /
     * 1.25 = 24.00 and taxmoney 6.00.
     */
    private void recalcAmounts(int row) {
		
		String exchange = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"exchange");
		String unitprice=getItemValue(row,"unitprice");
		String goodsqty=getItemValue(row,"goodsqty");
		String taxrate=getItemValue(row,"taxrate");

		String total_line = DecimalHelper.multi(DecimalHelper.multi(unitprice,exchange,10),goodsqty,2);
		String notaxmoney = DecimalHelper.divide(total_line,DecimalHelper.add("1",taxrate,10),2);
		String taxmoney = DecimalHelper.sub(total_line,notaxmoney,2);

		//初始化进3个值
		setItemValue(row,"total_line",total_line);
		setItemValue(row,"notaxmoney",notaxmoney);
		setItemValue(row,"taxmoney",taxmoney);
	
	}
    
    /*
     * 比较本次结算数量与可结算数量（销售数量-已结算数量+原结算数量），不大于继续
     */
    private boolean checkSettleQty(int row) {
    	boolean ok = true;
    	//获取原结算数量,也就是此细单对应的销售订单上的结算数量
    	String salesdtlid = "";
    	String oldqty = "0.000000";
    	// Status 1 marks a row added in this session: it has no saved quantity, so oldqty stays 0
    	// and salesdtlid comes from the cell. Saved rows read both from bms_sa_doctoset by
    	// sasettledtlid.
    	int rowstate = this.getdbStatus(row);
    	//新增行
    	if(rowstate==1){
    		salesdtlid = this.getItemValue(row,"salesdtlid");
    	}
    	else{
    		String sasettledtlid = this.getItemValue(row,"sasettledtlid");
    		DBTableModel dbm1 = null;
        	String strSql1 = " select salesdtlid,goodsqty from bms_sa_doctoset where sasettledtlid = "
				+toSqlLiteral(sasettledtlid);
        	RemotesqlHelper rsh1 = new RemotesqlHelper();
    		try{
    			dbm1 = rsh1.doSelect(strSql1, 0, 1);
    		}catch(Exception e){
    			e.printStackTrace();
    			infoMessage("提示","查询原结算数量失败，请稍后重试");
    			this.setItemValue(row, "goodsqty", "");
    			return false;
    		}
    		if(dbm1!=null&&dbm1.getRowCount()>0){
    			salesdtlid = dbm1.getItemValue(0, "salesdtlid"); 
    			oldqty = dbm1.getItemValue(0, "goodsqty");
    		}
    	}
    	String strSql = " select goodsqty,nvl(settleqty,0) as settleqty from bms_sa_dtl where salesdtlid = "
			+toSqlLiteral(salesdtlid);
    	RemotesqlHelper rsh = new RemotesqlHelper();
    	DBTableModel dbm = null;
		try{
			dbm = rsh.doSelect(strSql, 0, 1);
		}catch(Exception e){
			e.printStackTrace();
			infoMessage("提示","查询可结算数量失败，请稍后重试");
			this.setItemValue(row, "goodsqty", "");
			return false;
		}
		String s_goodsqty = "",s_settleqty="";
		if(dbm!=null&&dbm.getRowCount()>0){
			s_goodsqty = dbm.getItemValue(0, "goodsqty");
			s_settleqty = dbm.getItemValue(0, "settleqty");
		}
		BigDecimal curqty = DecimalHelper.toDec(getItemValue(row,"goodsqty"));
		// Available quantity is sold minus settled plus this line's earlier quantity, e.g. 100 -
		// 60 + 20 = 60, so an entry of 70 is rejected and cleared.
		BigDecimal soldqty = DecimalHelper.toDec(s_goodsqty).subtract(
				DecimalHelper.toDec(s_settleqty)).add(DecimalHelper.toDec(oldqty));
		// Absolute values are compared, so a negative quantity is checked by its size.
		if(curqty.abs().compareTo(soldqty.abs())>0){
			infoMessage("提示","本次结算数量大于可结算数量，请重新输入");
			this.setItemValue(row, "goodsqty", "");
			ok = false;
		}			
    	return ok;
    }
    
    /**
     * Quotes a value for joining into query text by doubling single quotes, e.g. a'b becomes
     * 'a''b'; null becomes the bare keyword null.
     */
    private static String toSqlLiteral(String value) {
    	if (value == null)
    		return "null";
    	return "'" + value.replace("'", "''") + "'";
    }
    
    /**
     * A row with correctflag 1 cannot be edited; otherwise focus moves to goodsqty before the
     * framework's own check.
     */
    protected int on_beforemodify(int row) {
    	//校验冲销标志
    	String correctflag;
    	correctflag = this.getItemValue(row,"correctflag");
    	if("1".equals(correctflag)) 
    		return -1;
    	setFocus("goodsqty");
    	return super.on_beforemodify(row);
    }
    /**
     * 双击当前行时，商品数量获得焦点
     */
    public void on_doubleclick(int row, int column) {
    	setFocus("goodsqty");
		super.on_doubleclick(row, column);
    }
    
    /**
     * Rejects a zero settlement quantity and a negative unit price before the framework's row
     * checks; a zero price passes, which matches the recfinflag 2 case.
     */
    protected int on_checkrow(int row, DBTableModel dbm) {
    	if (DecimalHelper.toDec(getItemValue(row, "goodsqty")).compareTo(new BigDecimal("0")) == 0) {
			infoMessage("提示", "结算数量不能等于零");
			return -1;
		}
    	String unitPrice = getItemValue(row, "unitprice");
		if(DecimalHelper.comparaDecimal(unitPrice,"0")<0){
			infoMessage("提示", "单价必须大于等于0");
			return -1;
		}
		return super.on_checkrow(row, dbm);
    }
  
    protected int on_beforedel(int row) {
    		String correctflag;
    		correctflag = this.getItemValue(row,"correctflag");
    		// A missing flag counts as 0; any other value, not only 1, blocks deletion, a stricter
    		// rule than the edit check.
    		if(correctflag==null||"".equals(correctflag))
    			correctflag = "0";
    		if(!correctflag.equals("0")){
    			infoMessage("提示","单据进行过往来账调整，不允许删除！");
    			return -1;
    		}
    	
		return super.on_beforedel(row);

    }

    /*
     * 根据选中总单的细单生成结算细单，首条细单时将总单的往来单位与汇率带入当前总单
     */
    protected void gensasettledtl(CMdeModel srcmdemodel,String relatevalue){
		int j = 0;
		int masterset = 0;
		int masterrow;
		// Stops with a warning when no master row is selected, since the copied partner fields and
		// exchange need a target row.
		if((masterrow = mdemodel.getMasterModel().getRow())<0){
			infoMessage("警告","请选择总单");
			return;
		}
		for(int srcrow=0;srcrow<srcmdemodel.getMasterModel().getRowCount();srcrow++){
			String selectflag;
			// Only source masters whose selectflag is 1 contribute lines.
			if((selectflag=srcmdemodel.getMasterModel().getItemValue(srcrow,"selectflag"))==null
					||!"1".equals(selectflag))
				continue;
			DBTableModel detaildbmodel = srcmdemodel.getDetaildbmodel(srcrow);
			for(int row=0;row<detaildbmodel.getRowCount();row++){
				String str;
				if((str=detaildbmodel.getItemValue(row,"thistickqty"))==null
						||str.equals("")||str.equals("0"))
					continue;
				// The first copied line also copies the partner and exchange of its source master
				// onto the current master before recalcAmounts reads exchange; later sources do
				// not overwrite them.
				if(masterset==0){
					mdemodel.getMasterModel().setItemValue(masterrow,"fmid",srcmdemodel.getMasterModel().getItemValue(srcrow,"fmid"));
					mdemodel.getMasterModel().setItemValue(masterrow,"fmopcode",srcmdemodel.getMasterModel().getItemValue(srcrow,"fmopcode"));
					mdemodel.getMasterModel().setItemValue(masterrow,"fmname",srcmdemodel.getMasterModel().getItemValue(srcrow,"fmname"));
					mdemodel.getMasterModel().setItemValue(masterrow,"exchange",srcmdemodel.getMasterModel().getItemValue(srcrow,"exchange"));
					masterset = 1;
					mdemodel.getMasterModel().tableChanged();
				}
				getDBtableModel().appendRow();
				int newrow = getRowCount() - 1; //设置新增行的行号
				setItemValue(newrow,"goodsname",detaildbmodel.getItemValue(row,"goodsname"));
				setItemValue(newrow,"currencyname",detaildbmodel.getItemValue(row,"currencyname"));
				setItemValue(newrow,"goodsid",detaildbmodel.getItemValue(row,"goodsid"));
				setItemValue(newrow,"opcode",detaildbmodel.getItemValue(row,"opcode"));
				setItemValue(newrow,"goodsno", detaildbmodel.getItemValue(row,"goodsno"));
				setItemValue(newrow,"goodsunit", detaildbmodel.getItemValue(row,"goodsunit"));
				setItemValue(newrow,"goodstype", detaildbmodel.getItemValue(row,"goodstype"));
				setItemValue(newrow,"prodarea", detaildbmodel.getItemValue(row,"prodarea"));
				setItemValue(newrow,"factoryname", detaildbmodel.getItemValue(row,"factoryname"));
				setItemValue(newrow,"factoryid", detaildbmodel.getItemValue(row,"factoryid"));
				setItemValue(newrow,"salername", detaildbmodel.getItemValue(row,"salername"));
				setItemValue(newrow,"salerid", detaildbmodel.getItemValue(row,"salerid"));
				setItemValue(newrow,"saleropcode", detaildbmodel.getItemValue(row,"saleropcode"));
				setItemValue(newrow,"salesdeptname", detaildbmodel.getItemValue(row,"salesdeptname"));
				setItemValue(newrow,"salesdeptid", detaildbmodel.getItemValue(row,"salesdeptid"));
				setItemValue(newrow,"goodsqty",detaildbmodel.getItemValue(row,"thistickqty"));
				setItemValue(newrow,"unitprice", detaildbmodel.getItemValue(row,"unitprice"));
				setItemValue(newrow,"total_line", detaildbmodel.getItemValue(row,"thistickmoney"));
				setItemValue(newrow,"shoulesettlemoney", detaildbmodel.getItemValue(row,"total_line"));

				//设置销售订单细单ID及税率
				setItemValue(newrow,"salesdtlid",detaildbmodel.getItemValue(row,"salesdtlid"));
				setItemValue(newrow,"taxrate",detaildbmodel.getItemValue(row,"taxrate"));
				//根据小票单价是否为0，默认不核销
				if(DecimalHelper.comparaDecimal(
						detaildbmodel.getItemValue(row,"unitprice"),"0")==0){
					setItemValue(newrow, "recfinflag", "2");
				}else
					setItemValue(newrow, "recfinflag", "0");

				getDBtableModel().getRecordThunk(newrow).setRelatevalue(relatevalue);

				recalcAmounts(newrow);
			}
		}
		tableChanged();
	}
}
