package com.callebex.npbusi.saHelper;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;

public class CheckHelper {
	
	/**
	 * Returns 检查通过 when a goods row matches both the id and yljgbm, and 检查失败 when none does. A
	 * query exception is printed and gives 检查失败.
	 */
	public static String CheckGoods(String gxpid,String wgwgyljgbm)
	{
		String ret="检查通过";
		
		String sql="select * from hrp_goods_v where goodsid="+sqlLiteral(gxpid)+" and yljgbm="+sqlLiteral(wgwgyljgbm);
		RemotesqlHelper rh=new RemotesqlHelper();
		
		try {
			DBTableModel tbm=rh.doSelect(sql, 0, 1);
			if(tbm.getRowCount()<=0)
			
				ret="检查失败";	
			
		} catch (Exception e) {
			
			e.printStackTrace();
			ret="检查失败";
		}
		return ret;			
	}

	/**
	 * Doubles single quotes. null becomes bare SQL null, and "= null" matches no row.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
	}
}
