/*
 * Defines a lookup dialog over zx_su_price_type_v for choosing a purchase price type, with rows
 * carrying priceid, name, opcode, workflag, entryid, goodsid and price. Callers narrow the rows
 * with setOtherwheres, as Inf_goods_ste does with workflag, goodsid and entryid, and read priceid
 * from the returned model.
 */
package com.callebex.npbusi.inf.hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

public class Zx_su_price_type_hov extends CHovBase {

	 /**
	  * Builds the seven displayed columns in the same order as getColumns, each flagged uppercase;
	  * price is typed varchar rather than number.
	  */
	 protected TableModel createTablemodel() { 
		 Vector columns = new Vector();
		 DBColumnDisplayInfo column = new DBColumnDisplayInfo("priceid","number","价格类型ID", false);
		 column.setUppercase(true);
		 columns.add(column);
		 column = new DBColumnDisplayInfo("pricename","varchar","价格类型名称", false);
		 column.setUppercase(true);
		 columns.add(column);
		 column = new DBColumnDisplayInfo("opcode","varchar","价格类型操作码", false);
		 column.setUppercase(true);
		 columns.add(column);
		 column = new DBColumnDisplayInfo("workflag","number","经营加标志", false);
		 column.setUppercase(true);
		 columns.add(column);
		 column = new DBColumnDisplayInfo("entryid","number","独立单元ID", false);
		 column.setUppercase(true);
		 columns.add(column);
		 column = new DBColumnDisplayInfo("goodsid","number","货品ID", false);
		 column.setUppercase(true);
		 columns.add(column);
		 column = new DBColumnDisplayInfo("price","varchar","单价", false);
		 column.setUppercase(true);
		 columns.add(column);

		 return new DBTableModel(columns);
	 }
	 public String getDefaultsql() {
		 return "select * from zx_su_price_type_v ";}

	 public String getDesc() {
		 return "选择采购价格类型";} //hov窗口的标题

	 /**
	  * Offers three search fields: priceid, plus pricename and opcode with allmatch set; pricename
	  * alone is not flagged uppercase.
	  */
	 public Querycond getQuerycond() {
		 Querycond cond = new Querycond();
		 DBColumnDisplayInfo column = new DBColumnDisplayInfo("priceid","number","价格类型ID", false); 
		 column.setUppercase(true);
			cond.add(new Querycondline(cond,column));
		 column = new DBColumnDisplayInfo("pricename","varchar","价格类型名称", false); 
		 column.setAllmatch(true);
			cond.add(new Querycondline(cond,column));
		 column = new DBColumnDisplayInfo("opcode","varchar","价格类型操作码", false); 
		 column.setAllmatch(true);
		 column.setUppercase(true);
			cond.add(new Querycondline(cond,column));
			 return cond;
			 }
	 /**
	  * Names the same seven columns as the table model, in the same order.
	  */
	 public String[] getColumns() {
		 return  new String[] { "priceid","pricename","opcode","workflag","entryid","goodsid","price"}; }}
