/*
 * Multi-row lookup, built on CMultiHov, over the bms_track_single_hov_v view, listing shipped
 * sales detail lines with customer, saler, input person, lot, sequence code and source type.
 * createTablemodel lays out the grid, getDefaultsql gives the base query and getQuerycond builds
 * four filter fields. To fill the source-type filter, getQuerycond runs a remote query on each
 * call. main does not open this class.
 */
package com.callebex.npbusi.sales.bms_trasin;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.pubsrv.hov.pub_company_hov.Multi_pub_company_hov;

import java.util.Vector;

import javax.swing.table.TableModel;

public class bms_tracksing_hov  extends CMultiHov{

	/**
	 * Four columns are flagged with setIspk: salesid, salesdtlid, customid and salerid.
	 */
	@Override
	protected TableModel createTablemodel() {
		Vector columns=new Vector();
		
		DBColumnDisplayInfo info;
		
		info=new DBColumnDisplayInfo("salesid","number","销售发货总单ID",true);
		info.setIspk(true);
		columns.add(info);
		
		info=new DBColumnDisplayInfo("salesdtlid","number","销售发货细单ID",true);
		info.setIspk(true);
		columns.add(info);
		
		info=new DBColumnDisplayInfo("customid","number","客户ID",true);
		info.setIspk(true);
		columns.add(info);
		
		columns.add(new DBColumnDisplayInfo("customname","varchar","客户名称",false));
		
		info=new DBColumnDisplayInfo("salerid","number","业务员ID",false);
		info.setIspk(true);
        columns.add( info );
        
        info=new DBColumnDisplayInfo("salername","varchar","业务员姓名",false);
        info.setUppercase(true);
        columns.add( info );
        
        // setUppercase is set on the numeric inputmanid and lotid columns as well as the text
        // ones.
        info=new DBColumnDisplayInfo("inputmanid","number","录入人ID",false);
        info.setUppercase(true);
        columns.add( info );
        
        info=new DBColumnDisplayInfo("inputmanname","varchar","录入人姓名",false);
        info.setUppercase(true);
        columns.add( info );
        
        info=new DBColumnDisplayInfo("lotid","number","批号ID",false);
        info.setUppercase(true);
        columns.add( info );
        
		columns.add(new DBColumnDisplayInfo("lotno","varchar","批号",false));
		columns.add(new DBColumnDisplayInfo("sequencecode","varchar","序列号",false));
		columns.add(new DBColumnDisplayInfo("goodsqty","number","数量",true));
		columns.add(new DBColumnDisplayInfo("goodsid","number","货品ID",true));
		
		info=new DBColumnDisplayInfo("goodsno","varchar","货品编码",false);
        info.setUppercase(true);
        columns.add( info );
        
		columns.add(new DBColumnDisplayInfo("goodsname","varchar","货品名",false));
		info =new DBColumnDisplayInfo("registdocno","varchar","注册证号",true);
		info.setNumberscale(4);
		columns.add( info   );
		
		columns.add(new DBColumnDisplayInfo("factoryname","varchar","生产厂家",true));
		columns.add(new DBColumnDisplayInfo("credate","date","业务时间",true));
		columns.add(new DBColumnDisplayInfo("entryid","number","独立单元ID",true));
		
		// The grid column takes its entries from the BMS_ST_COMEFROM system dictionary through
		// setSystemddl, while the matching query condition loads the same keyword with its own
		// SQL.
		info=new DBColumnDisplayInfo("sourcetype","number","类型",true);
		info.setEditcomptype("combobox");
		info.setSystemddl("BMS_ST_COMEFROM");
		columns.add(info);
		
		return new DBTableModel(columns);
	}
	
	public String getDefaultsql(){
		String sql="select * from bms_track_single_hov_v ";
		return sql;
	}
	
	public Querycond getQuerycond() {
		Querycond querycond=new Querycond();
		
		// Goods ID and sequence code conditions are flagged with setIspk; sales detail ID and
		// source type are not.
		DBColumnDisplayInfo info=new DBColumnDisplayInfo("salesdtlid","number","销售发货细单ID",false);
		querycond.add(new Querycondline(querycond,info));
		
		info=new DBColumnDisplayInfo("goodsid","number","货品ID",false);
		info.setIspk(true);
		querycond.add(new Querycondline(querycond,info));
		
		info=new DBColumnDisplayInfo("sequencecode","vachar","序列号",false);
		info.setIspk(true);
		querycond.add(new Querycondline(querycond,info));
		
		
		info=new DBColumnDisplayInfo("sourcetype","number","类型",false);
		info.setEditcomptype("combobox");
		
		// fill the combobox with the entries of the BMS_ST_COMEFROM dictionary
		RemotesqlHelper sqlHelper=new RemotesqlHelper();
		
		// Joins each dictionary header to its detail rows on sysid and keeps only the rows whose
		// keyword is BMS_ST_COMEFROM.
		String sql="select * from sys_ddl v ,sys_ddl_dtl d where v.sysid=d.sysid and v.keyword='BMS_ST_COMEFROM'";
		
		DBTableModel ticket_model=new DBTableModel();
		// If doSelect throws, the stack trace is printed and the model created before the call is
		// kept, so the loop below adds whatever rows that model holds.
		try {
			ticket_model=sqlHelper.doSelect(sql, 0, 9999);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each row passes its ddlid and ddlname to addComboxBoxItem, in that order.
		for(int j=0;j<ticket_model.getRowCount();j++){
			info.addComboxBoxItem(ticket_model.getItemValue(j, "ddlid"),ticket_model.getItemValue(j,"ddlname"));
		}
		// The source-type line is added last, after its items are loaded.
		querycond.add(new Querycondline(querycond,info));
		
		return querycond;
	}

	@Override
	public String[] getColumns() {
		// Twenty-two names are listed, including tracksingleid, businessdate, customno and
		// currencyname, which the table model does not define.
		String[]cols = new String[]{
				 "tracksingleid",
				"businessdate",
				 "salesdtlid",
				 "customid",
				 "customno",
				 "customname",
				 "salerid",
                 "salername",
                 "inputmanid",
                 "inputmanname",
                 "lotid",
                 "lotno",
				 "goodsid",				 
				 "credate",				
				 "goodsno",
				 "currencyname",
				 "registdocno",
				 "factoryname",
				 "goodsqty",
				 "entryid",
				 "sequencecode",
				 "sourcetype"
		};
		return cols;
	}

	@Override
	public String getDesc() {
		
		return "选择植入介入单";
	}
	
	/**
	 * Returns false in every case.
	 */
	protected boolean autoReturn(){
		
		return false;
	}
	
	
	/**
	 * Opens a Multi_pub_company_hov dialog, passing null and a title string, not this hov.
	 */
	public static void main(String args[]){
		Multi_pub_company_hov compouhov =new Multi_pub_company_hov();
		compouhov.showDialog(null, "选择相关单位");
	}

}
