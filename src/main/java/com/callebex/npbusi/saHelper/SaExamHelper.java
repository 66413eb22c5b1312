/*
 * Looks up a goods price for an entry and derives an exam profit from it; the class is marked
 * deprecated. Both getExamprice overloads query the same joined price tables: one on a given
 * connection with bound parameters, the other remotely with quoted literals. Each returns ""
 * unless the price type is "0" and a row is found. genExamInfo either fetches that price or takes
 * the cost price the caller passes, then hands it to getExamprofit.
 */
package com.callebex.npbusi.saHelper;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;
import java.sql.SQLException;

@Deprecated
public class SaExamHelper {
	
	/**
	 * departmentid is bound to b.entryid. A SQLException is printed and leaves the result empty.
	 */
	public static String getExamprice(Connection conn,String goodsid,String createmonthpricetype,String departmentid)
	{
		 String examprice="";
		 DBTableModel tbm=null;
		if("0".equals(createmonthpricetype))
		{
			String sql="select b.price  from pub_price_type  a, bms_entry_goods_price b where a.priceid = b.priceid and a.wholeresaleflag = 20 and b.goodsid =? and b.entryid=?";
			 SelectHelper selecthelper = new SelectHelper(sql);
			 selecthelper.bindParam(goodsid);
			 selecthelper.bindParam(departmentid);
			 try {
				tbm=selecthelper.executeSelect(conn, 0, 1);
				
				if(tbm!=null&&tbm.getRowCount()>0)
				{
					examprice=tbm.getItemValue(0, "price");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
				
	 	}		

		return examprice;
	}
	
	public static String getExamprice(String goodsid,String createmonthpricetype,String entryid){

		RemotesqlHelper remotehp = new RemotesqlHelper();

		String examprice = "";

		DBTableModel tbm = null;

		if ("0".equals(createmonthpricetype)) {

			String sql = "select b.price  from pub_price_type  a, bms_entry_goods_price b where a.priceid = b.priceid and a.wholeresaleflag = 20 and b.goodsid = " + sqlLiteral(goodsid) + " and b.entryid="+sqlLiteral(entryid)+"";

			try {
				tbm = remotehp.doSelect(sql, 0, 1);

				if (tbm != null && tbm.getRowCount() > 0) {
					examprice = tbm.getItemValue(0, "price");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return examprice;
	}

	/**
	 * Doubles quotes and wraps the value in them; null gives an unquoted null.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
	}
	
	
	/**
	 * Passes the sell price and the cost price to DecimalHelper.sub at scale 10, then multiplies
	 * the result by moenyScaled at scale 2.
	 */
	public static String getExamprofit(String costPrice, String wgwsellPrice, String moenyScaled)
	{
		String profit;
		
		 profit = DecimalHelper.multi(DecimalHelper.sub(wgwsellPrice, costPrice, 10), moenyScaled, 2);
		 
		return profit;
	}

	/**
	 * Returns {cost price, profit}. The profit stays "" when the cost compares equal to zero. An
	 * exception is printed and keeps whatever was set before it. A null flag throws on unboxing at
	 * the first test, so both entries stay "".
	 */
	public static String[] genExamInfo(String goodsId,  String  price,  String mony_moenyscaled,  Boolean wggwmonthpricetype,  int currentRow, String warepricecostprice,String entryid) {
		String warepricecostPrice = "";
		String promonthpricecostprice = "";
		try {
			if (wggwmonthpricetype) {
				  warepricecostPrice=getExamprice(goodsId,"0",entryid);	
			}else{
				
				warepricecostPrice =warepricecostprice;
				
			}
			if(DecimalHelper.toDec(warepricecostPrice).compareTo(DecimalHelper.toDec("0"))==0){
			     promonthpricecostprice="";	
			}else{
				 promonthpricecostprice=getExamprofit(warepricecostPrice,price, mony_moenyscaled);
			}
			   
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String[] rinfos=new String[2];
		
		rinfos[0]=warepricecostPrice;
		rinfos[1]=promonthpricecostprice;
		
		return rinfos;
	}
}
