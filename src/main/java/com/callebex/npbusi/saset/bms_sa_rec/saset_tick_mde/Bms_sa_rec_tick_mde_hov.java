/*
 * A lookup dialog that lists sales settlement records still waiting to be matched, shown as a
 * master grid with a detail grid. createMdemodel builds the master-detail model and stores this
 * dialog in it as tickHelper. The detail rows use that link to read the customer id, the extra
 * detail filter and the receipt amount typed into thisrecmoney. doQuery clears both total labels,
 * joins the user's condition with getOtherwheres and reloads the master rows. onOk commits edits
 * in both grids and closes only when every selected master row has the same currency and exchange
 * rate.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick_mde;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CMdehovEx;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

/**
 * 销售结算单待勾兑
 * Bms_sa_rec_tick_mdehov
 */

public class Bms_sa_rec_tick_mde_hov extends CMdehovEx{

	private Bms_sa_rec_tick_mdehov_mde mdeModel ;
	
	/**
	 * Read by the detail grid on double-click: a non-zero value makes the click allocate the
	 * amount still unmatched instead of simply toggling the row.
	 */
	public CNumberTextField  thisrecmoney   = new CNumberTextField(2);//本次收款金额
	/**
	 * Restricts the detail grid's salerid lookup to this customer.
	 */
	private String customid;
	private String fmid; //外币类型
	private String exchange; //汇率
	
	/**
	 * Returned as the detail grid's extra filter; it starts empty so the detail query adds nothing
	 * until a caller sets it.
	 */
	private String detailOtherWhere="";
	
	public boolean isext = false;	
	
	/**
	 * Development entry point: creates a logs directory, puts the framework parameters into debug
	 * and develop mode with a debug database connection, then opens the dialog with no owner.
	 */
	public static void main(String[] args) {
		File f = new File("logs");
		f.mkdirs();
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbpasswd="your_password";
		DefaultNPParam.debugdbsid="pb";
		DefaultNPParam.debugdbusrname="dbuser";
		DefaultNPParam.prodcontext="npbusi";
		
		Bms_sa_rec_tick_mde_hov f1 = new Bms_sa_rec_tick_mde_hov();
		f1.showDialog(null,"");
	}
	
	public Bms_sa_rec_tick_mde_hov() {
		
	}	

	protected CMdeModel createMdemodel() {	
		// The back-reference must be set here, before any detail row reads tickHelper, or the
		// detail filter, lookup and double-click code would dereference null.
		mdeModel = new Bms_sa_rec_tick_mdehov_mde(new Bms_sa_rec_tick_mdehov_frame(),"");
        mdeModel.tickHelper = this; 
	    return mdeModel;
	}
	
	 /**
	  * The only user-editable condition is the numeric settlement id.
	  */
	 public Querycond getQuerycond() {
	        Querycond cond = new Querycond();
	        DBColumnDisplayInfo dp = new DBColumnDisplayInfo("sasettleid", "number",
	                "销售结算单ID", false);
	        cond.add(new Querycondline(cond, dp));
	        return cond;
	    }
	
	
	public String getDesc() {
		return "待勾兑销售结算单";
	}
	
	public String getCustomid() {
		return customid;
	}

	public void setCustomid(String customid) {
		this.customid = customid;
	}

	public String getExchange() {
		return exchange;
	}
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	public String getFmid() {
		return fmid;
	}
	public void setFmid(String fmid) {
		this.fmid = fmid;
	}
	
	
	public String getDetailOtherWhere() {
		return detailOtherWhere;
	}

	public void setDetailOtherWhere(String detailOtherWhere) {
		this.detailOtherWhere = detailOtherWhere;
	}

	protected boolean autoReturn() {
		return false;
	}

	public String getOtherwheres() {
		return super.getOtherwheres();
	}
	
	protected void doQuery() {
		super.reset();
		mdeModel.currentAmount.setText("");
		mdeModel.unmatchedAmount.setText("");
		// 获取查询条件
		String wheres = null;
		// For example, a condition "sasettleid = 5" becomes "sasettleid = 5 and " followed by the
		// other wheres; a blank condition uses the other wheres alone.
		if ((wheres = querycond.getHovWheres()) != null &&
		    !"".equals(wheres.trim())) {
		    wheres = wheres + " and " + getOtherwheres();
		} else {
    		wheres = getOtherwheres();
    	}

    	// Clears detail rows cached for earlier master rows before the master grid is re-queried.
    	mdeModel.clearDetailCache();
		((Bms_sa_rec_tick_mdehov_master)mdeModel.getMasterModel()).doQuery(wheres);
	}
	
	protected void onOk() {
		mdeModel.getMasterModel().commitEdit();
		mdeModel.getDetailModel().commitEdit();

		//外币和汇率不同进行检查, 外币一样但汇率不一样也不能勾兑
		boolean flag = true;
		int row;
		String dfmid = getFmid();
		String dexchange = getExchange();
		for(row = 0; row < mdeModel.getMasterModel().getRowCount();row++)
		{ 
			if("1".equals(mdeModel.getMasterModel().getItemValue(row,"selectflag")))
			{
				// When the dialog was given no currency or rate, the first selected row supplies
				// them and each later selected row is checked against that row; the values are
				// compared as decimals, so "1" and "1.00" match.
				if(dfmid != null && !dfmid.equals("") && dexchange != null && !dexchange.equals(""))
				{
					if(DecimalHelper.toDec(dfmid).compareTo(DecimalHelper.toDec(mdeModel.getMasterModel().getItemValue(row,"fmid"))) != 0)
					{
						errorMessage("错误","外币不同，不能勾兑!");
						flag = false;
						break;
					}
					if(DecimalHelper.toDec(dexchange).compareTo(DecimalHelper.toDec(mdeModel.getMasterModel().getItemValue(row,"exchange"))) != 0)
					{
						errorMessage("错误","汇率不同，不能勾兑!");
						flag = false;
						break;
					}
				}
				else
				{
					dfmid = mdeModel.getMasterModel().getItemValue(row,"fmid");
					dexchange = mdeModel.getMasterModel().getItemValue(row,"exchange");
				}
			}
		}		
		// Any currency or rate mismatch keeps the dialog open without returning a selection.
		if(flag)
			super.onOk();
	}	
	
	protected CHovBase.HovDialog createHovdialog(Dialog dialog, String s) {
		return new StehovDialog(dialog, s);
	}	
	
	protected CHovBase.HovDialog createHovdialog(Frame frame, String s) {
		return new StehovDialog(frame, s);
	}	
	
	protected class StehovDialog extends StehovDlg {	
		public StehovDialog(Frame frame, String s) {
			super(frame, s);
		}	

		public StehovDialog(Dialog dialog, String s) {
			super(dialog, s);
		}

		/**
		 * Fixes the dialog size at 1000 by 700 pixels.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(1000,700);
		}
	}

	public String[] getColumns() {
		return null;
	}
	
	protected void onCancel() {
		super.onCancel();
	}

	protected boolean autoSelect() {
		return true;
	}
}
