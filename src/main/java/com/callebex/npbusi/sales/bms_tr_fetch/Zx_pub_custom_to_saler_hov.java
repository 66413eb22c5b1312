/*
 * Describes a lookup over the zx_pub_custom_to_saler_v view, whose rows pair a customer ID with a
 * saler, the saler's department and an entry. The base class CHovBase is given its parts by the
 * overrides: createTablemodel lays out the grid columns, getDefaultsql gives the base query,
 * getQuerycond builds the filter fields and getColumns lists column names. The constructor
 * argument decides whether autoSelect reports true.
 */
package com.callebex.npbusi.sales.bms_tr_fetch;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

public class Zx_pub_custom_to_saler_hov  extends CHovBase{

	/**
	 * Stays false when the no-argument constructor is used, so autoSelect is off by default.
	 */
	private boolean autoSelectOn=false;
	
	public Zx_pub_custom_to_saler_hov(){
		
	}
	public Zx_pub_custom_to_saler_hov(boolean autoSelectOn){
		this.autoSelectOn=autoSelectOn;
	}
	
	@Override
	protected boolean autoSelect() {
		return autoSelectOn;
	}
	

	/**
	 * Text columns come first, then the four ID columns, which all pass true as the fourth
	 * argument while the text columns pass false.
	 */
	@Override
	protected TableModel createTablemodel() {
		
		
		Vector columns=new Vector();
		
		columns.add(new DBColumnDisplayInfo("salername","varchar","业务员名称",false));
		columns.add(new DBColumnDisplayInfo("salerdeptname","varchar","业务部门名称",false));
		DBColumnDisplayInfo info;
		// The same info variable is reused for each column that needs setUppercase, and each
		// instance is added before it is replaced.
		info=new DBColumnDisplayInfo("saleropcode","varchar","业务员操作码",false);
		info.setUppercase(true);
		columns.add(info);
		info=new DBColumnDisplayInfo("salerdeptopcode","varchar","业务部门操作码",false);
		info.setUppercase(true);
		columns.add(info);
		columns.add(new DBColumnDisplayInfo("entryname","varchar","独立单元",false));
		columns.add(new DBColumnDisplayInfo("customid","number","客户ID",true));
		columns.add(new DBColumnDisplayInfo("salerid","number","业务员ID",true));
		columns.add(new DBColumnDisplayInfo("salerdeptid","number","业务部门ID",true));
		columns.add(new DBColumnDisplayInfo("entryid","number","独立单元ID",true));
		return new DBTableModel(columns);
	}
	@Override
	public String getDefaultsql(){
		return "select * from zx_pub_custom_to_saler_v";
	}
	@Override
	public Querycond getQuerycond() {
		Querycond querycond=new Querycond();
		
		DBColumnDisplayInfo info;
		info=new DBColumnDisplayInfo("saleropcode","varchar","业务员操作码",false);
		info.setUppercase(true);
		querycond.add(new Querycondline(querycond,info));
		
		info=new DBColumnDisplayInfo("salername","varchar","业务员名称",false);
		querycond.add(new Querycondline(querycond,info));
		
		info=new DBColumnDisplayInfo("customid","number","客户ID",true);
		querycond.add(new Querycondline(querycond,info));
		
		// Passes false here, while the table model's salerid column passes true.
		info=new DBColumnDisplayInfo("salerid","number","业务员ID",false);
		querycond.add(new Querycondline(querycond,info));
		
		return querycond;
	}
	@Override
	public String[] getColumns() {
		return new String[]{"saleropcode","salername","salerdeptopcode",
				"salerdeptname","customid","salerid","salerdeptid"
				};
	}
	
	@Override
	public String getDesc() {
		return "选择业务员-销退申请单";
	}
	
}
