/*
 * Detail grid model for receipts awaiting sales-return processing, read from bms_st_rg_dtl_v.
 * After each retrieval, every row with a fetchdtlid gets the unit price of the sales detail that
 * row is linked to through bms_tr_fetch_dtl. Before a save, the price of the current row must be
 * present and greater than zero.
 */
package com.callebex.npbusi.sales.bms_st_rg_plan;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;

public class DisposeSalesBack_detail extends CDetailModel {

	public DisposeSalesBack_detail(CFrame frame, CMdeModel mdemodel) {
		super(frame, "收货细单", mdemodel);
		DBColumnDisplayInfo info = this.getDBColumnDisplayInfo("backwhyid");
		info.setDbcolumn(false);
	}

	public String getTablename(){
		return "bms_st_rg_dtl_v";
	}

	public String getSaveCommandString(){
		return null;		
	}
	@Override
	protected void on_retrieved() {
		super.on_retrieved();
		if(getRowCount()>0){
			for(int i=0;i<this.getRowCount();i++){
				String fetchdtlid = this.getItemValue(i, "fetchdtlid");
				if(fetchdtlid == null){
					fetchdtlid = "";
				}
				// Rows with a null or empty fetchdtlid keep the price they were retrieved with.
				if(!fetchdtlid.equals("")){
					// take the unit price from the originating sales detail
					String st_sql = "SELECT b.unitprice FROM bms_tr_fetch_dtl a ,bms_sa_dtl b WHERE a.saledtlid=b.salesdtlid AND a.fetchdtlid='"+fetchdtlid.replace("'", "''")+"'";
					DBTableModel model = null;
					RemotesqlHelper helper = new RemotesqlHelper();
					try {
						// Runs one query per row and reads at most one result row; a failed query
						// is only printed and leaves that row's price unchanged.
						model = helper.doSelect(st_sql, 0, 1);					
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(model != null && model.getRowCount()>0){
						this.setItemValue(i, "unitprice", model.getItemValue(0, "unitprice"));  
						// The row status is reset to 0 right after the price is written, so the
						// lookup is not left as the row's last change.
						this.setdbStatus(i, 0);
					}
				}
			}
		}
	}
	/**
	 * Checks only the current row: a price of 0 or -1 stops the save with -1, while 2.5 passes on
	 * to the parent check.
	 */
	public int on_beforesave(){
		String unitPrice = this.getItemValue(this.getRow(), "unitPrice");
		if(unitPrice == null || "".equals(unitPrice)){
			this.infoMessage("提示", "单价不能为空！");
			return -1;
		}
		if(DecimalHelper.comparaDecimal(unitPrice, "0")<=0){
			this.infoMessage("提示", "单价必须大于0！");
			return -1;
		}
		return super.on_beforesave();
	}     
}
