/*
 * Manages the detail lines of a sales document inside a master-detail model, reading the customer,
 * entry and status from the currently selected master row. Adding a line is allowed only while the
 * master row has usestatus 2 and approveflag 0; doNew then opens a stock multi-select dialog, and
 * its quantity edits come back through hovcallback_itemvaluechanged, which copies stock fields
 * into the current line and replays a goods change. A goods change runs a sales-ban check, then
 * server requests for price and last sale price and a tax-rate query, and price, discount, unit or
 * quantity edits end in calcLineAmount recomputing the line amounts.
 */
package com.callebex.npbusi.sacon.bms_sa_con_backexec;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Hovcallback;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.stqtyhov.Dynstqty_hov;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class Bms_sales_detail extends CDetailModel implements
										Hovcallback{
	/**
	 * Logger for failed remote queries and requests; some failures in this class are only printed
	 * to standard error instead.
	 */
	private Category log = Category.getInstance(Bms_sales_detail.class);
	public Bms_sales_detail(CFrame frame, CMdeModel arg1) {
		super(frame, "销售发货单细单",arg1);

	}
	public String getTablename(){
		 return "zx_bms_sa_dtl_v";
	}
	public String getSaveCommandString(){
		 return null;
	}
	/**
	 * Returns -1 to refuse a new line; doNew below only continues when this returns 0.
	 */
	protected int on_beforeNew() {
		/*
		判断是否可增行的依据:
		1.主单已选中一行
		2.主单的usestatus=2
		3.主单的approveflag=0
		 */
		if(mdemodel.getMasterModel().getRow()<0){
			return -1;
		}
		// A master row index equal to the row count points past the last row, so it is treated
		// like no selection.
		if(mdemodel.getMasterModel().getRow()==mdemodel.getMasterModel().getRowCount()){
			return -1;
		}
		String usestatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"usestatus");
		String approveflag = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"approveflag");
		// Both flags are compared as strings, so a null value simply fails the check rather than
		// throwing.
		if("2".equals(usestatus) && "0".equals(approveflag)){
			return super.on_beforeNew();
		}
		return -1;
	}
	/**
	 * Validates a line before it is accepted: discount must be present and not negative, goodsqty
	 * must be positive, and for a storage position flagged whole-case-only the quantity must be a
	 * multiple of packsize. Returns -1 on the first failure, otherwise defers to the base check.
	 */
	protected int on_checkrow(int row, DBTableModel dbmodel) {
		String discount = getItemValue(row,"discount");
		if(discount == null || discount.equals("") || discount.equals("0") || discount.equals("0.00")){
			infoMessage("提示","折扣不能为空");
			return -1;
		}
		if(DecimalHelper.toDec(discount).compareTo(new BigDecimal("0"))<0){
			infoMessage("提示","折扣不能小于零");
			return -1;
		}
		//数量不可为空，且数量必须要大于0
		String goodsqty = getItemValue(row,"goodsqty");
		// An empty quantity and a quantity of zero or less both end in the same greater-than-zero
		// message.
		if (!"".equals(goodsqty)){
			BigDecimal  b = DecimalHelper.toDec(goodsqty);
			if(b.compareTo(new BigDecimal("0"))>0){
				String posid = getItemValue(row,"posid");
				// The position rule applies only when a position id is set; lines without one go
				// straight to the base check.
				if (posid!=null && !posid.equals("") && !posid.equals("0") ){
						RemotesqlHelper helper_v = new RemotesqlHelper();
			    	    DBTableModel new_dbt_v = null;
			    	    try{
			    	    	// toSqlNumber turns the id into a plain decimal literal, so a
			    	    	// non-numeric posid throws here and is caught, showing an error and
			    	    	// rejecting the line.
			    	    	String strSql_v = "select * from bms_storer_pos where posid = "+toSqlNumber(posid);
							new_dbt_v = helper_v.doSelect(strSql_v,0,1);
			    	    }catch(Exception e){
			    	    	log.error("error",e);
			    	    	errorMessage("错误",e.getMessage());
			    	    	return -1;
			    	    }
			    	    // An unknown position id rejects the line without any message.
			    	    if(new_dbt_v.getRowCount()<=0){
			    	    	return -1;
			    	    }
			    	    String goodsunitflag = new_dbt_v.getItemValue(0,"goodsunitflag");
			    	    if( "1".equals(goodsunitflag)){//只能整件
							String packsize = getItemValue(row,"packsize");
							// Example: goodsqty 25 with packsize 12 leaves remainder 1 and is
							// rejected, while 24 leaves 0 and passes.
							BigDecimal  m = DecimalHelper.toDec(goodsqty).remainder(DecimalHelper.toDec(packsize));
							if (m.compareTo(new BigDecimal("0")) != 0){
								infoMessage("提示","整件货位的数量必须是整件！");
								return -1;
							}
			    	    }
				}
	
				return super.on_checkrow(row, dbmodel);
			}else{
				infoMessage("提示","使用单位数量必须大于零");
				return -1;
			}
		}else{
			infoMessage("提示","使用单位数量必须大于零");
			return -1;
		}
	}

	/**
	 * Reacts to edits of single columns; a goods change can cascade into discount, quantity and
	 * amount recalculation by calling this method again with other column names, and the base
	 * handler runs at the end.
	 */
	protected void on_itemvaluechange(int row, String column, String value) {
		/*
			修改货品后取出价格、上次销价信息和销项税率
		*/
		if(column.equals("goodsid") && checkGoodsSaleBan(row)){
			//取得主单的客户和选中的货品
			String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"customid");
			String goodsid = getItemValue(row,"goodsid");
			DBTableModel new_dbt = null;
			
			ClientRequest request1 = new ClientRequest();
	        StringCommand comd1 = new StringCommand("根据取价逻辑自动提取价格信息");
	        ParamCommand paramcomd = new ParamCommand();
	        paramcomd.addParam("customid",customid);
	        paramcomd.addParam("goodsid", goodsid);
	        paramcomd.addParam("entryid", ((Bms_sales_mde)mdemodel).getEntryid());
	        request1.addCommand(comd1);
	        request1.addCommand(paramcomd);
	        ServerResponse entryphas = null;
	        try {
	        	// A failed send leaves entryphas null, which the check below treats like a non-OK
	        	// reply, leaving the line's price fields untouched.
	        	entryphas = SendHelper.sendRequest(request1);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        /* 判断服务器的返回是否是正确的*/
	        StringCommand str_flag = entryphas == null ? null : (StringCommand)entryphas.commandAt(0);
	        if(str_flag != null && str_flag.getString().startsWith("+OK")){
	        	// Only a data reply in the second slot carries price rows, and only its first row
	        	// is used.
	        	if(entryphas.commandAt(1) instanceof DataCommand){
		        	DataCommand data = (DataCommand)(entryphas.commandAt(1) );
		        	new_dbt = data.getDbmodel();
	        	}else if(entryphas.commandAt(1) instanceof StringCommand){
	        		entryphas.commandAt(1);
		        }
	        }
			if (new_dbt!=null && new_dbt.getRowCount()>0){
				String price = new_dbt.getItemValue(0, "price");
				setItemValue(row, "priceid", new_dbt.getItemValue(0, "priceid"));
				setItemValue(row, "priceopcode", new_dbt.getItemValue(0, "priceopcode"));
				setItemValue(row, "pricename", new_dbt.getItemValue(0, "pricename"));
				setItemValue(row, "unitprice", price);
				setItemValue(row, "timepriceid", new_dbt.getItemValue(0, "refrencepriceid"));
				setItemValue(row, "timepricename", new_dbt.getItemValue(0, "refrencepricename"));
				setItemValue(row, "timeprice", new_dbt.getItemValue(0, "refrenceprice"));
				setItemValue(row, "discount", new_dbt.getItemValue(0, "discount"));
				// Replaying the change as a unit price edit recomputes the discount against the
				// new time price and then the line amounts.
				on_itemvaluechange(row,"unitprice",price);
			}
	        
	        //货品一旦发生改变，填充上次销价信息
			int row_lasst = row;
			String goodsid_last = getItemValue(row_lasst,"goodsid");
			String customid_last = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"customid");

			ClientRequest request2 = new ClientRequest();
			// Goods id and customer id go as plain string commands; on an OK reply the last price
			// id, name and unit price are read from slots 1 to 3.
			StringCommand sCmd = new StringCommand("Bms_sales_detail.取得上次销价类型信息");
			StringCommand sCmd1 = new StringCommand(goodsid_last);
			StringCommand sCmd2 = new StringCommand(customid_last);
			request2.addCommand(sCmd);
			request2.addCommand(sCmd1);
			request2.addCommand(sCmd2);
			


			ServerResponse serverresponse = null;
			try {
				serverresponse = SendHelper.sendRequest(request2);
			} catch (Exception e) {
				log.error("error",e);
				errorMessage("错误",e.getMessage());
			}
			if (serverresponse != null) {
				//先取出第个一返回结果，看是否执行成功
				StringCommand strCommand = (StringCommand)serverresponse.commandAt(0);
				if(strCommand.getString().startsWith("+OK")){

					String  lastpriceid =((StringCommand)serverresponse.commandAt(1)).getString();
					String  lastpricename =((StringCommand)serverresponse.commandAt(2)).getString();
					String  lastunitprice =((StringCommand)serverresponse.commandAt(3)).getString();
					  
					setItemValue(row_lasst, "lastpriceid", lastpriceid);
					setItemValue(row_lasst, "lastpricename", lastpricename);
					setItemValue(row_lasst, "lastunitprice", lastunitprice);

				}
			}
			//更改税率
			DBTableModel dbmodel = null;
			String taxrate = "";
			RemotesqlHelper helper = new RemotesqlHelper();
			try{
				// Uses the new goods id from value; if the query fails or finds nothing, taxrate
				// is cleared to an empty string.
				String strSql = "select salestaxrate from pub_goods_v where goodsid = "+toSqlNumber(value);
				dbmodel = helper.doSelect(strSql,0,1);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(dbmodel != null && dbmodel.getRowCount()>0){
				taxrate = dbmodel.getItemValue(0,"salestaxrate"); 
			}
			setItemValue(row,"taxrate",taxrate);
			// Replaying the current use quantity rederives goodsqty from the unit factor and
			// recomputes the amounts with the new tax rate.
			on_itemvaluechange(row,"goodsuseqty",getItemValue(row,"goodsuseqty"));
		}
		// Keeps unit price and discount consistent against the time price when one is set and
		// positive. Example: time price 20 and discount 0.9 gives unit price 18; unit price 18
		// gives discount 18/20 = 0.9000 at four decimals. Without a positive time price, only the
		// amounts are recomputed.
		if(column.equals("discount") || column.equals("unitprice")){//修改折扣：触发改单价；修改单价，触发改折扣
			String timePrice = this.getItemValue(row,"timeprice");
			if (timePrice.length()>0)	//如果时价不为空
				if(DecimalHelper.toDec(timePrice).compareTo(new BigDecimal("0"))>0){
				if (column.equals("discount") ){	//修改折扣时计算单价
					String unitPrice = DecimalHelper.multi(timePrice,value,10);	//单价= 时价*折扣
					setItemValue(row, "unitprice", unitPrice);
				} 
				if (column.equals("unitprice")){	//修改单价时计算折扣
					String discount = DecimalHelper.divide(value,timePrice,4);	//折扣 = 单价/时价
					setItemValue(row, "discount", discount);
				}
			}
			//修改单价和折扣，引起金额变化
			calcLineAmount(row);
		}
		// The use unit may carry a conversion factor in parentheses; goodsqty is use quantity
		// times that factor, or times 1 when there are no parentheses. Example: unit box(12) with
		// use quantity 2 gives goodsqty 24.
		if ("goodsuseqty".equals(column) && !"".equals(value)){
			String goodsuseunit = getItemValue(row,"goodsuseunit");
			String goodsuse_goodsqty = "";
			if ((goodsuseunit.indexOf("(") == -1)){
				goodsuse_goodsqty = "1";
			}else{
				goodsuse_goodsqty =  goodsuseunit.substring(goodsuseunit.indexOf("(")+1,goodsuseunit.indexOf(")"));
			}
			setItemValue(row,"goodsqty",DecimalHelper.multi(value,goodsuse_goodsqty,6));
			calcLineAmount(row);
		}
		// Same conversion when the unit changes, using the use quantity already on the line.
		if ("goodsuseunit".equals(column) && !"".equals(value)){
			String goodsuse_goodsqty1 = getItemValue(row,"goodsuseqty");
			String goodsuse_goodsqty2 = "";
			if ((value.indexOf("(") == -1)){
				goodsuse_goodsqty2 = "1";
			}else{
				goodsuse_goodsqty2 =  value.substring(value.indexOf("(")+1,value.indexOf(")"));
		
			}
			setItemValue(row,"goodsqty",DecimalHelper.multi(goodsuse_goodsqty1,goodsuse_goodsqty2,6));
			calcLineAmount(row);
		}
		super.on_itemvaluechange(row, column, value);
	}
	/*
		实现了两个计算
			含税金额	 = 单价 * 数量
			未含税金额	 = 含税金额 / (1+税率)
	*/
	private void calcLineAmount(int row){
		/*
			主单有汇率的话，就根据汇率计算折算单价，再进入以后的计算中
		*/
		String exchange = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"exchange");
		// Computes the tax-inclusive total as unit price times quantity and the net amount as
		// total divided by 1 plus taxrate, both at two decimals; a master exchange rate other than
		// empty or zero first converts the unit price. Example: price 10, exchange 7, quantity 3,
		// taxrate 0.13 gives total 210.00 and net about 185.84.
		String unitPrice = getItemValue(row,"unitprice");
		String goodsQty = getItemValue(row,"goodsqty");
		String cessRate =  getItemValue(row,"taxrate");
		
		// Empty, "0" and "0.0000" all mean no exchange rate, leaving the unit price as is.
		if (exchange.equals("") || exchange.equals("0") || exchange.equals("0.0000") ){
			
		}else{
			unitPrice = DecimalHelper.multi(unitPrice,exchange,10);
		}
		//含税金额
		String totalLine =  DecimalHelper.multi(unitPrice,goodsQty,2);
		//不含税金额
		String noTaxMoney =  DecimalHelper.divide(totalLine,DecimalHelper.add("1",cessRate,10),2);
		//更新行信息
		setItemValue(row,"total_line",totalLine);
		setItemValue(row,"notaxmoney",noTaxMoney);
}
	/**
	 * Asks the server whether the master row's customer may buy this goods and batch. Returns true
	 * only on an OK reply whose second command is the text "true"; a missing customer, failed send
	 * or other reply returns false, shows a message and clears opcode so the line must be chosen
	 * again.
	 */
	private boolean checkGoodsSaleBan(int row){
		/*
			1.在货品输入后校验此客户的此货品的此批次是否禁销.
		*/
		boolean tag = false;//是否允许对此客户销售此货品
		String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"customid");
		String goodsid = getItemValue(row,"goodsid");
		String batchid = getItemValue(row,"batchid");

		if (customid == null || customid.equals("")){
			infoMessage("提示","请先录入客户");
			setItemValue(row,"opcode","");
			return false;
		}else{
		
		
			ClientRequest request = new ClientRequest();
			ParamCommand paracomd = null;
	        StringCommand comd = new StringCommand("禁销限销判断");
	        paracomd = new ParamCommand();
	        paracomd.addParam("customid",customid);
	        paracomd.addParam("goodsid", goodsid);
	        paracomd.addParam("batchid", batchid);
	        ClientUserManager.getCurrentUser().getEntryid();
	        // The entry id sent here comes from the master row, while the price request takes it
	        // from the model.
	        paracomd.addParam("entryid", mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"entryid"));
	        request.addCommand(comd);
	        request.addCommand(paracomd);
	        ServerResponse entryphas = null;
	        try {
	        	entryphas = SendHelper.sendRequest(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        /* 判断服务器的返回是否是正确的*/
	        StringCommand str_commd = entryphas == null ? null : (StringCommand)entryphas.commandAt(0);
	        if(str_commd != null && str_commd.getString().startsWith("+OK")){
	        	str_commd = (StringCommand)entryphas.commandAt(1);
	        	if ("true".equals((str_commd.getString()))){
	        		tag = true;
	        	}else{
	        		tag = false;
	        	}
	        }
			if (!tag){
				infoMessage("提示","此货品禁止对本客户销售,请重新选择");
				setItemValue(row,"opcode","");
			}
			return tag;
		
		
		}
	}
	/**
	 * Looks up the line's price type and reports whether its modifyflag is "1"; a failed query or
	 * unknown price id reports false, which keeps unit price and discount read-only in
	 * getEditablecolumns.
	 */
	private boolean isPriceModifiable(int row){
		String modifyflag = "";
		DBTableModel dbmodel = null;
		String priceid = getItemValue(row,"priceid");
		RemotesqlHelper helper = new RemotesqlHelper();
		try{
			String strSql = " select modifyflag  from pub_price_type where priceid = "+toSqlNumber(priceid);
			dbmodel = helper.doSelect(strSql,0,1);
		}catch(Exception e){
			log.error("error", e);
			errorMessage("错误", e.getMessage());
		}
		if(dbmodel != null && dbmodel.getRowCount()>0){
			modifyflag = dbmodel.getItemValue(0,"modifyflag");
		}
		boolean flag = false;
		if("1".equals(modifyflag)){
			flag = true;
		}else{
			flag = false;
		}
		return flag;
	}
	/**
	 * Passes the text through BigDecimal so only a numeric literal is placed into SQL text; blank
	 * or non-numeric input throws NumberFormatException and null throws NullPointerException.
	 * Example: " 0012.50 " becomes "12.50".
	 */
	private static String toSqlNumber(String value){
		return new BigDecimal(value.trim()).toPlainString();
	}
	/**
	 * Only the price type lookup has preconditions: it needs a customer on the master row and
	 * goods on the current line.
	 */
	public boolean canInvokehov(String columnname){
		if (!columnname.equals("priceopcode")){
			return true;
		}
		String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"customid");
		String goodsid = getItemValue(getRow(),"goodsid");
		if (customid == null || customid.equals("")){
			infoMessage("提示","请先录入客户！");
			return false;
		}
		if (goodsid == null || goodsid.equals("")){
			infoMessage("提示","请先录入货品！");
			return false;
		}
		return true;
	}
	/**
	 * For the price type lookup, limits choices to prices for this goods within the model's entry,
	 * either general with no customer or tied to the master customer; customid and goodsid must be
	 * numeric here, since toSqlNumber throws otherwise.
	 */
	public String getHovOtherWheres(int row,String column){
		//价格类型按主单客户、货品和主体过滤
		String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"customid");
		String goodsid = getItemValue(row,"goodsid");
		if(!"goodsid".equals(column)){
			if (column.equals("priceopcode")){
				return "(customid is null or customid = "+toSqlNumber(customid)+") and goodsid = "+toSqlNumber(goodsid)+" and entryid="+((Bms_sales_mde)mdemodel).getEntryid();
			}
		}
		return super.getHovOtherWheres(row,column);
	}

	/**
	 * Adds a line only when on_beforeNew allows it, then opens the stock picker for the new
	 * current row.
	 */
	public void doNew() {
		if (on_beforeNew() == 0) {
			super.doNew();
			invokeMultimdehov(getRow(), "opcode", "");
		}
	}
	/**
	 * One dialog instance is reused for every call; its flags and callback are set again on each
	 * invocation.
	 */
	private Dynstqty_hov stqtyHov = new Dynstqty_hov(); //动态产生多选界面


	protected void invokeMultimdehov(int row , String columnname,String input){
		if (columnname.equalsIgnoreCase("opcode")){
			//定义出库存多选的内容:批号/批次/货位/货品状态
			boolean   lot_flag = false ;
			boolean   batch_flag = false ;
			boolean   pos_flag = false ;
			boolean   usestatus_flag = false ;

			// Each setting equal to "1" makes the picker return that stock dimension; any other
			// value, including null, leaves it off.
			String lot_str  =((Bms_sales_mde)mdemodel).getApvalue("库存选择到批号");
			String batch_str=((Bms_sales_mde)mdemodel).getApvalue("库存选择到批次");
			String pos_str  =((Bms_sales_mde)mdemodel).getApvalue("库存选择到货位");
			String usestatus_str = ((Bms_sales_mde)mdemodel).getApvalue("库存选择到货品状态");
			if ("1".equals(lot_str)){
				//库存选批号
				lot_flag = true;
			}
			if ("1".equals(batch_str)){
				//库存选批次!
				batch_flag = true;
			}
			if ("1".equals(pos_str)){
				//库存选货位
				pos_flag = true;
			}
			if ("1".equals(usestatus_str)){
				//库存选货品状态
				usestatus_flag = true;
			}
			stqtyHov.setGoodsdtlflag(true);//返回细类标志.
			stqtyHov.setLotflag(lot_flag);//返回批号
			stqtyHov.setBatchflag(batch_flag);//返回批次
			stqtyHov.setPosflag(pos_flag);//返回货位
			stqtyHov.setUsestatusflag(usestatus_flag);//返回货品状态

			stqtyHov.setHovcallback(this);
			String stsetid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"stsetid");
			// By default only stock in storages listed in bms_st_def is offered; a master stsetid
			// narrows it to the storages of that storage set.
			String wherestr = " exists (select storageid from bms_st_def where  bms_st_def.storageid=bms_stqty_union_v.storageid ) ";
			if(!"".equals(stsetid)){
				wherestr=" exists (select storageid from bms_st_set_dtl where stsetid = "+toSqlNumber(stsetid)+" and bms_st_set_dtl.storageid=bms_stqty_union_v.storageid ) ";
			}

			stqtyHov.showDialog(this.getParentFrame(), "选择货品输入数量","settletypeid", "",wherestr);
			this.setFocus("goodsuseunit");
		}
	}

	/**
	 * Fires when a quantity cell changes in the picker: copies goods, batch, lot, position, status
	 * and storage fields of the picked stock row into the current detail line, not into curr_row,
	 * sets goodsqty and use quantity to the edited quantity, then replays a goods change to fetch
	 * price and tax. Returns 1 after filling, 0 for other columns or an empty quantity.
	 */
	public int hovcallback_itemvaluechanged(int curr_row, String columnname,String itemvalue, DBTableModel resultModel) {
		/*
		库存多选框中数量改变后触发此处,把选中记录的信息填入当前细单行
		*/
		if (columnname.equalsIgnoreCase("editgoodsqty") || columnname.equalsIgnoreCase("editpackqty")){
			String goodsqty = resultModel.getItemValue(curr_row,"editgoodsqty");
			if (goodsqty.length() == 0) return 0;
			int row = getRow();
			this.setItemValue(row, "goodsid", resultModel.getItemValue(curr_row,"goodsid"));
			this.setItemValue(row, "opcode", resultModel.getItemValue(curr_row,"opcode"));
			this.setItemValue(row, "goodsno", resultModel.getItemValue(curr_row,"goodsno"));
			this.setItemValue(row, "goodsname", resultModel.getItemValue(curr_row,"goodsname"));
			this.setItemValue(row, "currencyname", resultModel.getItemValue(curr_row,"currencyname"));
			this.setItemValue(row, "goodstype", resultModel.getItemValue(curr_row,"goodstype"));
			this.setItemValue(row, "goodsunit", resultModel.getItemValue(curr_row,"goodsunit"));//商品单位
			this.setItemValue(row, "prodara", resultModel.getItemValue(curr_row,"prodara"));//货品产地
			this.setItemValue(row, "factoryname", resultModel.getItemValue(curr_row,"factoryname"));//生产厂家
			this.setItemValue(row, "factoryid", resultModel.getItemValue(curr_row,"factoryid"));//生产厂家
			this.setItemValue(row, "goodsdtlid", resultModel.getItemValue(curr_row,"goodsdtlid"));
			this.setItemValue(row, "packname", resultModel.getItemValue(curr_row,"packname"));
			this.setItemValue(row, "packsize", resultModel.getItemValue(curr_row,"packsize"));


			//数量部份
			this.setItemValue(row, "goodsqty", resultModel.getItemValue(curr_row,"editgoodsqty"));
			// The stock unit becomes the use unit; without a parenthesised factor in it, later use
			// quantity edits convert at factor 1.
			this.setItemValue(row, "goodsuseunit", resultModel.getItemValue(curr_row,"goodsunit"));
			this.setItemValue(row, "goodsuseqty", resultModel.getItemValue(curr_row,"editgoodsqty"));

			this.setItemValue(row, "batchno", resultModel.getItemValue(curr_row,"batchno"));
			this.setItemValue(row, "batchid", resultModel.getItemValue(curr_row,"batchid"));
			this.setItemValue(row, "lotno", resultModel.getItemValue(curr_row,"lotno"));
			this.setItemValue(row, "invaliddate", resultModel.getItemValue(curr_row,"invaliddate"));
			this.setItemValue(row, "lotid", resultModel.getItemValue(curr_row,"lotid"));
			this.setItemValue(row, "posno", resultModel.getItemValue(curr_row,"posno"));
			this.setItemValue(row, "posid", resultModel.getItemValue(curr_row,"posid"));
			this.setItemValue(row, "goodsstatus", resultModel.getItemValue(curr_row,"goodsstatus"));
			this.setItemValue(row, "goodsstatusid", resultModel.getItemValue(curr_row,"goodsstatusid"));
			this.setItemValue(row, "storageid", resultModel.getItemValue(curr_row,"storageid"));
			this.setItemValue(row, "storagename", resultModel.getItemValue(curr_row,"storagename"));
			this.setItemValue(row, "storageno", resultModel.getItemValue(curr_row,"storageno"));
			this.setItemValue(row,"storageopcode",resultModel.getItemValue(curr_row,"storageopcode"));
			this.setItemValue(row,"wholesaleprice",resultModel.getItemValue(curr_row,"wholesaleprice"));//批发价
			this.setItemValue(row,"resaleprice",resultModel.getItemValue(curr_row,"resaleprice"));//零售价
			this.setItemValue(row,"prodarea",resultModel.getItemValue(curr_row,"prodarea"));//产地
			//触发货品改变事件
			on_itemvaluechange(row, "goodsid", resultModel.getItemValue(curr_row,"goodsid"));
			tableChanged(row);
		}else {
			return 0;
		}
		return 1;
	}


	/**
	 * Confirming or closing the picker does nothing extra, since each quantity edit already filled
	 * the line.
	 */
	public void hovcallback_ok(int goodsRow,DBTableModel resultModel, CTable currentCtable){
	}
	public void hovcallback_cancel(){
	}
	public boolean hovcallback_checkresult(int goodsRow,DBTableModel resultModel, CTable currentCtable){
		return true;
	}
	
	/**
	 * 子单新增时
	 */
	protected int on_new(int row) {
		// New lines start with allowbackflag 1 and correctflag 0 before the base initialisation
		// runs.
		setItemValue(row,"allowbackflag","1");//默认允许回退
		setItemValue(row, "correctflag", "0");//修正发货单标志位
		return super.on_new(row);
	}

	/**
	 * 子单修改时第一个编辑栏位
	 */
	protected int on_beforemodify(int row) {
		setFocus("opcode");
		return super.on_beforemodify(row);
	}

	/**
	 * 子单双击进入后第一个编辑栏位
	 */
	public void on_doubleclick(int row, int column) {
		setFocus("opcode");
		super.on_doubleclick(row, column);
	}

	/**
	 * 主单usestatus=2、approveflag=0且细单有价格ID时，细单部分栏位可编辑；
	 * 价格类型允许修改时，单价和折扣也可编辑
	 */
	@Override
	protected String getEditablecolumns(int row) {
		// Editing is open only while the master row has usestatus 2 and approveflag 0 and the line
		// has a price id; then the price type's modifyflag decides whether unitprice and discount
		// join the editable list. Otherwise the base class decides.
		int mrow = mdemodel.getMasterModel().getRow();		
		String usestatus = mdemodel.getMasterModel().getItemValue(mrow, "usestatus");
		String approveflag = mdemodel.getMasterModel().getItemValue(mrow, "approveflag");
		String priceid = getItemValue(row, "priceid");
		
		if( "2".equals(usestatus) && "0".equals(approveflag) && !"".equals(priceid)
				&& row >= 0 && row < this.getRowCount()){
			if(isPriceModifiable(row)){
				return  "opcode"
				       +",goodsuseunit"
				       +",goodsuseqty"
				       +",priceopcode"
				       +",unitprice"
				       +",discount"
				       +",allowbackflag"
				       +",dtlmemo"
				;
			}else{
				return  "opcode"
			           +",goodsuseunit"
			           +",goodsuseqty"
			           +",priceopcode"
			           +",allowbackflag"
			           +",dtlmemo"
			    ;
			}

		}else{
			return super.getEditablecolumns(row);
		}
	}
	
	
}
