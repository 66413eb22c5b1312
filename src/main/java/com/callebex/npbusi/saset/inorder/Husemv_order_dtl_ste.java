/*
 * Grid editor over HUSEMV_ORDER_DTL_V that matches hospital usage-slip lines to ERP goods, prices
 * and stock, filtered to the current user's entry unit. Choosing a goods name stamps the operator,
 * opens the sale-price and purchase-price choosers and saves at once. The stock-match action
 * copies a chosen stock row into the current line, looks up a sale price and sends positional
 * values to a server command. It then requeries on success or blanks the matched columns on
 * failure. A custom renderer shades rows whose hospital and ERP unit prices differ.
 */
package com.callebex.npbusi.saset.inorder;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.inf.hov.Zx_su_price_type_hov;
import com.callebex.npbusi.saset.inorder.hov.Husemv_order_dtl_hov;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.bms_sa_goods_price_hov.Bms_sa_goods_price_hov;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Husemv_order_dtl_ste extends CSteModelAp {
  JCheckBox firstCheckBox = null;
  JCheckBox secondCheckBox = null;

  public Husemv_order_dtl_ste(CFrame frame) throws HeadlessException {
    super(frame, "医院使用单对码");
  }

  @Override
  public String getTablename() {
    return "HUSEMV_ORDER_DTL_V";
  }

  public String getSaveCommandString() {
    // Command name that routes the save request on the server.
    return "com.callebex.npbusi.saset.inorder.Husemv_order_dtl_ste.保存医院使用单对码";
  }
  
  @Override
  protected void on_itemvaluechange(int row,String colname,String value){
	  
	  // Only a goods-name change triggers the stamping, the two price dialogs and the immediate
	  // save; every column change, this one included, still reaches the superclass handler
	  // afterwards, after the save has run.
	  if(colname.equals("goodsname"))
	  {
		  setItemValue(row, "operatingid", ClientUserManager.getCurrentUser().getUserid());
		  setItemValue(row, "operatingperson", ClientUserManager.getCurrentUser().getUsername());
		  setItemValue(row, "operatingmac", ClientUserManager.getCurrentUser().getMac());
		  // The user's id, name and getMac value and the server date are stamped, so the saved row
		  // carries who changed it and when.
		  setItemValue(row, "operdate", NpbusiDBHelper.getSysdate());
		  setItemValue(row, "baseratio", "1");
		  // The price id is cleared first, so if the sale-price dialog is cancelled the line is
		  // saved with no price rather than the previous goods' price.
		  setItemValue(row, "priceid", "");
		  String goodsid=getItemValue(row, "goodsid");
		  String yljgbm=getItemValue(row, "yljgbm");
		  
		  //射频单品录入员开窗选择价格id
		  Bms_sa_goods_price_hov hov=new Bms_sa_goods_price_hov();
		  // Same sale-price filter as the priceid lookup in getHovOtherWheres: prices for this
		  // hospital or for no customer, for this goods, in entry 1.
		  hov.setOtherwheres(" ((customid is null or customid = "+getItemValue(row, "yljgbm")+") and goodsid = " +getItemValue(row, "goodsid") +
				  " and entryid=1)");
		  DBTableModel model=hov.showDialog(null,"选择货品价格");
		  // A null model means the dialog was cancelled; otherwise only the first returned row is
		  // used.
		  if (model != null) {
			  setItemValue(row, "priceid", model.getItemValue(0, "priceid"));
		  }
		  
		  //采购价格选择，获取数据时直接开窗选择
		  Zx_su_price_type_hov suhov=new Zx_su_price_type_hov();
		  // Purchase prices use workflag 6 and the current user's entry rather than entry 1;
		  // supriceid is not cleared first, so a cancelled dialog keeps the old value.
		  suhov.setOtherwheres("workflag =6 and goodsid="+getItemValue(row, "goodsid")+" and entryid="+ClientUserManager.getCurrentUser().getEntryid());
		  DBTableModel sumodel=suhov.showDialog(null,"选择货品采购价格");
		  if (sumodel != null) {
			  setItemValue(row, "supriceid", sumodel.getItemValue(0, "priceid"));
		  }
		  // 保存
		  this.doSave();
	  }
	  
	super.on_itemvaluechange(row, colname, value);
  }

  @Override
  public String getHovOtherWheres(int nrow, String colname) {
    // Goods already present in hrp_goods for this hospital code are excluded, with nvl mapping a
    // null goodsid to 0 so the NOT IN can still return rows.
    if(colname.equals("goodsid")){
      return "goodsid not in(select  nvl(goodsid,0) goodsid from hrp_goods where yljgbm="+getItemValue(nrow, "yljgbm")+" )";
    }else if(colname.equals("priceid")){
			// Without a goods id the warning is shown, and the always-false 1>2 makes the lookup
			// list empty.
			if(getItemValue(nrow, "goodsid").equals("")){
				warnMessage("提示","货品未选择，请先对照货品！！");
				return "1>2";
			}else{
				return " ((customid is null or customid = " + getItemValue(nrow, "yljgbm")+")" + 
				" and goodsid = " + getItemValue(nrow, "goodsid") + " and entryid=1)";
			}
		}
		else if(colname.equals("supriceid"))
		{
			if(getItemValue(nrow, "goodsid").equals(""))
			{
				warnMessage("提示", "货品未选择，请先对照货品！！");
				return "1>2";
			}else{
				return "( workflag =6 and goodsid="+getItemValue(nrow, "goodsid")+" and entryid="+ClientUserManager.getCurrentUser().getEntryid()+")";
			}
		
		}else if(colname.equals("PRICEID"))
		{
			// Column names are matched case-sensitively, so this branch serves only the upper-case
			// PRICEID; lower-case priceid was handled above. Blank customer, goods or entry values
			// become -1 through isNullRe_one, e.g. blank HID, goods 88 and entry 3 give "(customid
			// is null or customid =-1) and goodsid=88 and entryid=3".
			if(getItemValue(nrow, "goodsid").equals("")){
				warnMessage("提示","货品未选择，请先对照货品！！");
				return "1>2";
			}else{
				String customid = getItemValue(nrow, "HID");
				String goodsid = getItemValue(nrow, "goodsid");
				String entryid = ClientUserManager.getCurrentUser().getEntryid();
				return String.format("(customid is null or customid =%s) and goodsid=%s and entryid=%s", isNullRe_one(customid), isNullRe_one(goodsid), isNullRe_one(entryid));
			}
		}
	    return super.getHovOtherWheres(nrow, colname);
  }

  /**
   * Doubles single quotes for use inside a quoted SQL literal, e.g. A'1 becomes A''1; null gives
   * an empty string.
   */
  private static String quoteLiteral(String text)
  {
	  return text == null ? "" : text.replace("'", "''");
  }

  /**
   * Renders text as a plain SQL number: the text is trimmed and parsed, so " 12.50 " gives 12.50
   * and 1E+3 gives 1000, while null, empty or non-numeric input gives the word null.
   */
  private static String numberLiteral(String text)
  {
	  if (text == null) {
		  return "null";
	  }
	  try {
		  return new java.math.BigDecimal(text.trim()).toPlainString();
	  } catch (NumberFormatException e) {
		  return "null";
	  }
  }

  /**
   * Returns -1 for null or blank input and leaves other text untouched, so " 7" stays " 7" and "
   * " becomes -1.
   */
  private String isNullRe_one(String exec_text)
  {
	  String return_value = "-1";
	  if(exec_text != null && !exec_text.trim().isEmpty())
	  {
		  return_value = exec_text;
	  }
	  return return_value;
  }
  
  @Override
  protected String getOtherWheres(){
		// Every query is limited to the logged-in user's entry unit, read fresh on each call.
		String entryid = ClientUserManager.getCurrentUser().getEntryid();
		return new StringBuilder(" entryid=").append(entryid).toString();
	}
  
  @Override
  protected int on_actionPerformed(String actionCommand) {
		// A line that already has a goods id is treated as matched and refused with -1; otherwise
		// the match runs and 0 is returned whatever its outcome.
		if (actionCommand.equals("库存数据匹配")) {
			 String goodsid = getItemValue(getRow(), "goodsid");
			 if(goodsid != null && !"".equals(goodsid)){
				 infoMessage("提示","医院使用单已对码！");
				 return -1;
			 }
			//射频单品库存匹配
			chooseStockOrder();
			return 0;
		}
		return super.on_actionPerformed(actionCommand);
	}
  
  private void chooseStockOrder() {
		// Every value comes from the selected row, which stays the target of every later read and
		// write in this method.
		String hmoveid = getItemValue(getRow(), "HMOVEID");
		String moveId = getItemValue(getRow(), "MOVEID");
		String storageid=getItemValue(getRow(), "storageid");
		String HLOTNO = getItemValue(getRow(), "HLOTNO");
		String hgoodsqty = getItemValue(getRow(), "HGOODSQTY");// 医院使用数量
		String hid = getItemValue(getRow(), "HID");
		
		
		
		// Lines already tied to a hospital or ERP move order are not matched again.
		if (hmoveid != null && !"".equals(hmoveid)) {
			infoMessage("提示", "医院已有移库单ID，不允许数据匹配！");
			return;
		}
		if(moveId != null && !"".equals(moveId)){
			infoMessage("提示","已有移库单ID，不允许数据匹配！");
			return;
		}
		
		Husemv_order_dtl_hov husemv_order_dtl_hov = new Husemv_order_dtl_hov();
		// Stock is offered only from this line's storage and hospital lot number with positive
		// available quantity; numberLiteral and quoteLiteral shape the two values for the SQL
		// text.
		husemv_order_dtl_hov.setOtherwheres(" STORAGEID="+numberLiteral(storageid)+" and LOTNO= '"+quoteLiteral(HLOTNO)+"' and availableqty_truereal >0  ");
		DBTableModel showDialog = husemv_order_dtl_hov.showDialog(frame, "选择库存生成数据");
		// Cancelling the dialog or selecting nothing returns before the line is touched.
		if (showDialog == null)
			return;
		CTable table = husemv_order_dtl_hov.getTable();
		int[] selectedRows = table.getSelectedRows();
		DBTableModel dbTableModel = (DBTableModel) table.getModel();
		if (selectedRows.length <= 0)
			return;
		// 拷贝过来
		String goodsid = dbTableModel.getItemValue(selectedRows[0], "GOODSID");
		setItemValue(getRow(), "GOODSID", goodsid);
		setItemValue(getRow(), "GOODSNAME", dbTableModel.getItemValue(selectedRows[0], "GOODSNAME"));
		setItemValue(getRow(), "GOODSTYPE", dbTableModel.getItemValue(selectedRows[0], "GOODSTYPE"));
		// Both reads take the stock row's GOODSQTY; erpgoodsqty keeps that value unchanged for
		// command #35, while goodsqty may be replaced below.
		String erpgoodsqty = dbTableModel.getItemValue(selectedRows[0], "GOODSQTY");// ERP货品数量
		String goodsqty = dbTableModel.getItemValue(selectedRows[0], "GOODSQTY");// 取ERP货品数量
		// When comparaDecimal returns -1 for the hospital quantity against the stock quantity, the
		// hospital quantity is the one saved; any other result keeps the stock quantity.
		int comparaDecimal = DecimalHelper.comparaDecimal(hgoodsqty, goodsqty);
		if (comparaDecimal == -1)
			goodsqty = hgoodsqty;
		/*
		 *  ERP数量保存
		 */
		setItemValue(getRow(), "GOODSQTY", goodsqty);

		// Begin 获取按需销售数据
		String sql = " select d.toprice,d.priceid from web_custom_pr_def_v w,"
				+ "bms_entry_pralter_dtl_v d where w.storageid = d.priceid and w.compayid = " + numberLiteral(hid) + " and  "
				+ " d.goodsid = " + numberLiteral(goodsid) + " ";
		// The sale-price query joins the customer price definition to the entry price details for
		// this hospital and goods, and passes 0 and 1 to doSelect.
		RemotesqlHelper rh = new RemotesqlHelper();
		DBTableModel model = null;
		try {
			model = rh.doSelect(sql, 0, 1);
		} catch (Exception e) {
			// A failed lookup is only printed; model stays null, and the price, unit price and
			// amount are left as they were.
			e.printStackTrace();
		}
		// Only the first returned row is used; the amount is the saved quantity times its toprice,
		// with 2 passed to DecimalHelper.multi.
		if (model != null && model.getRowCount() > 0) {
			String unitprice = model.getItemValue(0, "toprice");
			String priceid = model.getItemValue(0, "priceid");
			setItemValue(getRow(), "PRICEID", priceid);
			setItemValue(getRow(), "UNITPRICE", unitprice);
			String amount = DecimalHelper.multi(goodsqty, unitprice, 2);
			setItemValue(getRow(), "AMOUNT", amount);
		}
		// End
		setItemValue(getRow(), "LOTNO", dbTableModel.getItemValue(selectedRows[0], "LOTNO"));
		setItemValue(getRow(), "PRODDATE", dbTableModel.getItemValue(selectedRows[0], "PRODDATE"));
		setItemValue(getRow(), "INVALIDDATE", dbTableModel.getItemValue(selectedRows[0], "INVALIDDATE"));
		setItemValue(getRow(), "FACTORYNAME", dbTableModel.getItemValue(selectedRows[0], "FACTORYNAME"));
		setItemValue(getRow(), "REGISTDOCNO", dbTableModel.getItemValue(selectedRows[0], "REGISTDOCNO"));
		setItemValue(getRow(), "USESTATUS", "1");
		setItemValue(getRow(), "GOODSDTLID", dbTableModel.getItemValue(selectedRows[0], "GOODSDTLID"));
		setItemValue(getRow(), "BATCHID", dbTableModel.getItemValue(selectedRows[0], "BATCHID"));
		setItemValue(getRow(), "LOTID", dbTableModel.getItemValue(selectedRows[0], "LOTID"));
		String posid = dbTableModel.getItemValue(selectedRows[0], "POSID");
		// A blank position from the stock row is sent as 0.
		if (posid == null || "".equals(posid)) {
			posid = "0";
		}
		setItemValue(getRow(), "POSID", posid);
		setItemValue(getRow(), "GOODSSTATUSID", dbTableModel.getItemValue(selectedRows[0], "GOODSSTATUSID"));
		setItemValue(getRow(), "GOODSUSEUNIT", dbTableModel.getItemValue(selectedRows[0], "GOODSUSEUNIT"));
		// 向后台请求根据ID找ERP数据表，修改数据

		// husemv_order_dtl 库存数据匹配(#1 rid,#2 id,#3 goodsid,#4 goodsdtlid,#5
		// lotid,#6 batchid,#7 posid,#8 goodsstatusid,#9 hgoodsqty,#10
		// goodsqty,#11 hunitprice,#12 hgoodscode,#13 hgoodsname,#14
		// hgoodstype,#15 hgoodsuseunit,#16 hlotno,#17 hproddate,#18
		// hinvaliddate,#19 usedate,#20 hfactoryname,#21 hregistdocno,#22
		// storageid,#23 hid,#24 goodsname,#25 goodstype,#26 priceid,#27
		// unitprice,#28 lotno, #29 proddate,#30 invaliddate,#31 factoryname,#32
		// registdocno,#33 usestatus,#34 goodsuseunit,#35 erpgoodsqty)
		ClientRequest req = new ClientRequest();
		// The server reads these values by position, so the order of the addCommand calls after
		// the command name must match the numbered list above; each value is read from the current
		// row as filled in here.
		req.addCommand(new StringCommand("husemv_order_dtl.库存数据匹配"));
		req.addCommand(new StringCommand(getItemValue(getRow(), "rid")));// #1
																			// 医院主表主键
																			// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "id")));// #2
																		// 医院明细表主键
																		// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "goodsid")));// #3
																				// 医院货品主键
																				// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "goodsdtlid")));// #4
																				// 医院货品明细主键
																				// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "lotid")));// #5
																			// 医院批次主键
																			// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "batchid")));// #6
																				// 医院生产批号主键
																				// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "posid")));// #7
																			// 医院库位主键
																			// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "goodsstatusid")));// #8
																					// 医院货品状态
		req.addCommand(new StringCommand(getItemValue(getRow(), "hgoodsqty")));// #9
																				// 医院货品数量
		req.addCommand(new StringCommand(getItemValue(getRow(), "goodsqty")));// #10
																				// 医院货品数量（ERP）
		req.addCommand(new StringCommand(getItemValue(getRow(), "hunitprice")));// #11
																				// 医院货品价格
		req.addCommand(new StringCommand(getItemValue(getRow(), "hgoodscode")));// #12
																				// 医院货品编号
		req.addCommand(new StringCommand(getItemValue(getRow(), "hgoodsname")));// #13
																				// 医院货品名称
		req.addCommand(new StringCommand(getItemValue(getRow(), "hgoodstype")));// #14
																				// 医院货品型号
		req.addCommand(new StringCommand(getItemValue(getRow(), "hgoodsuseunit")));// #15
																					// 医院货品使用单位
		req.addCommand(new StringCommand(getItemValue(getRow(), "hlotno")));// #16
																			// 医院批次号
		req.addCommand(new StringCommand(getItemValue(getRow(), "hproddate")));// #17
																				// 医院货品生产日期
		req.addCommand(new StringCommand(getItemValue(getRow(), "hinvaliddate")));// #18
																					// 医院货品失效日期
		req.addCommand(new StringCommand(getItemValue(getRow(), "usedate")));// #19
																				// 医院货品使用日期
		req.addCommand(new StringCommand(getItemValue(getRow(), "hfactoryname")));// #20
																					// 医院货品生产厂商
		req.addCommand(new StringCommand(getItemValue(getRow(), "hregistdocno")));// #21
																					// 医院货品注册证号
		req.addCommand(new StringCommand(getItemValue(getRow(), "storageid")));// #22
																				// 医院仓库主键ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "hid")));// #23
																			// 医院ERP记录主键
																			// ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "goodsname")));// #24
																				// ERP货品名称
		req.addCommand(new StringCommand(getItemValue(getRow(), "goodstype")));// #25
																				// ERP货品型号
		req.addCommand(new StringCommand(getItemValue(getRow(), "priceid")));// #26
																				// ERP货品定价ID
		req.addCommand(new StringCommand(getItemValue(getRow(), "unitprice")));// #27
																				// ERP货品价格
		req.addCommand(new StringCommand(getItemValue(getRow(), "lotno")));// #28
																			// ERP批次号
		req.addCommand(new StringCommand(getItemValue(getRow(), "proddate")));// #29
																				// ERP货品生产日期
		req.addCommand(new StringCommand(getItemValue(getRow(), "invaliddate")));// #30
																				// ERP货品失效日期
		req.addCommand(new StringCommand(getItemValue(getRow(), "factoryname")));// #31
																					// ERP货品生产厂商
		req.addCommand(new StringCommand(getItemValue(getRow(), "registdocno")));// #32
																					// ERP货品注册证号
		req.addCommand(new StringCommand(getItemValue(getRow(), "usestatus")));// #33
																				// 使用状态
		req.addCommand(new StringCommand(getItemValue(getRow(), "goodsuseunit")));// #34
																					// ERP货品使用单位
		req.addCommand(new StringCommand(erpgoodsqty));// #35 ERP货品数量
		req.addCommand(new StringCommand(dbTableModel.getItemValue(selectedRows[0], "")));// #36
		ServerResponse resp = null;
		try {
			resp = SendHelper.sendRequest(req);
			// Success means the first response command starts with +OK; any other text is thrown,
			// so it reaches the same handler as send failures and appears in the message.
			String sercmd = ((StringCommand) resp.commandAt(0)).getString();
			if (sercmd.startsWith("+OK")) {
				infoMessage("提示", "库存数据匹配成功!");
				// 刷新
				doRequery();
			} else {
				throw new Exception(sercmd);
			}
		} catch (Exception e) {
			// On any failure the copied stock and price columns are blanked so the line does not
			// look matched; USESTATUS is reset to 1 rather than cleared.
			e.printStackTrace();
			// 清空匹配数据
			infoMessage("提示", "库存数据匹配失败，原因:" + e.getMessage());
			setItemValue(getRow(), "GOODSID", "");
			setItemValue(getRow(), "GOODSNAME", "");
			setItemValue(getRow(), "GOODSTYPE", "");
			setItemValue(getRow(), "PRICEID", "");
			setItemValue(getRow(), "UNITPRICE", "");
			setItemValue(getRow(), "AMOUNT", "");
			setItemValue(getRow(), "LOTNO", "");
			setItemValue(getRow(), "PRODDATE", "");
			setItemValue(getRow(), "INVALIDDATE", "");
			setItemValue(getRow(), "FACTORYNAME", "");
			setItemValue(getRow(), "REGISTDOCNO", "");
			setItemValue(getRow(), "USESTATUS", "1");
			setItemValue(getRow(), "GOODSDTLID", "");
			setItemValue(getRow(), "BATCHID", "");
			setItemValue(getRow(), "LOTID", "");
			setItemValue(getRow(), "POSID", "");
			setItemValue(getRow(), "GOODSSTATUSID", "");
			setItemValue(getRow(), "GOODSUSEUNIT", "");
			setItemValue(getRow(), "GOODSQTY", "");
		}
		
		
	}
  
  
   	@Override
   	public void recreateDBModel()
   	{
   	    // After the superclass rebuilds the model and columns, every column except the row-number
   	    // column gets a ColorcellRender.
   	    super.recreateDBModel();
   	   	TableColumnModel columnModel = table.getColumnModel();
   	   	for(int i = 0; i < columnModel.getColumnCount(); i++)
   	   	{
   	    	TableColumn column = columnModel.getColumn(i);
    	    // Display info is looked up by model index, so a column the user has moved still gets
    	    // its own info.
    	    DBColumnDisplayInfo dbColumnDisplayInfo = (DBColumnDisplayInfo)formcolumndisplayinfos.elementAt(column.getModelIndex());
    	    //跳过行号
     	    if(dbColumnDisplayInfo.getColtype().equals("行号"))
    	    {
    	    	continue;
    	    }
    	    else
    	    {
    	    	column.setCellRenderer(new ColorcellRender(dbColumnDisplayInfo));
    	    }
    	    
   	   	}
   	}
   	
    // 单元格背景显示
    final class ColorcellRender extends CSteModel.PlainTablecellRender
    {
    	Color mismatchColor = new Color(255, 184, 184);
        Color matchColor;
        public ColorcellRender(DBColumnDisplayInfo dbColumnDisplayInfo){
             super(dbColumnDisplayInfo);
            new Color(60,90,50);
            matchColor = new Color(160, 240, 140);
        }
        @Override
        public final Component getTableCellRendererComponent(JTable table,
                                                             Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
        	Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        	//取出行数据，判断是否匹配
        	if ((row >= 0) && (row < getRowCount()))
        	{
        			// Each cell checks its own row, so a hospital unit price that differs from the
        			// ERP unit price tints the whole row; when the prices are equal, the
        			// background is whatever the superclass set.
        			String hunitprice = getItemValue(row, "HUNITPRICE");
        			String unitprice = getItemValue(row, "UNITPRICE");
        			int comparaDecimal = DecimalHelper.comparaDecimal(hunitprice, unitprice);
        			if(comparaDecimal != 0){
        				tableCellRendererComponent.setBackground(mismatchColor);
        			}
        		//此方法为增加单元格是否被选中的判断
           		if (isSelected)
            	{
            		// Selection colours are applied last, so they override the mismatch shade on
            		// selected rows.
            		tableCellRendererComponent.setForeground(table.getSelectionForeground());
           			tableCellRendererComponent.setBackground(table.getSelectionBackground());
            	}
        	}
        	return tableCellRendererComponent;
	}
        
    }
}
