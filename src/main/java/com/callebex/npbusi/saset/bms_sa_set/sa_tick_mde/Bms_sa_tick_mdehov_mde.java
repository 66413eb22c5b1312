/*
 * Builds and coordinates the tick-settlement master-detail screen. It creates the master and
 * detail models, linked on salesid. It owns the two amount fields that the master shows in its
 * toolbar. It handles the "全选" and "撤销" actions and the TICK_STE_ACTION mode switch. Select-all
 * and clear both walk every master row, make it current, and push a flag to its details, while
 * recomputing the two totals.
 */
package com.callebex.npbusi.saset.bms_sa_set.sa_tick_mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;

import javax.swing.JOptionPane;

/**
 * 待勾兑销售结算单整单管理
 */

public class Bms_sa_tick_mdehov_mde extends CMdeModel {
	/**
	 * Shared with the master, which reads its other-wheres for the query. It is set outside this
	 * file.
	 */
	Bms_sa_tick_mde_hov hovModel = null;
	/**
	 * 结算金额 文本域
	 */
	CNumberTextField settledAmountField = new CNumberTextField(2);
	/**
	 * 未勾兑金额 文本域
	 */
	CNumberTextField unsettledAmountField = new CNumberTextField(2);
	
	public Bms_sa_tick_mdehov_mde(CFrame aframe, String atitle) {

		super(aframe, atitle);
		
		setUsequerythread(false);
	}

	protected CMasterModel createMastermodel() {

		CMasterModel m = new Bms_sa_tick_mdehov_master(frame, this);
		return m;

	}

	protected CDetailModel createDetailmodel() {

		CDetailModel m = new Bms_sa_tick_mdehov_detail(frame, this);
		return m;

	}

	public String getMasterRelatecolname() {
		return "salesid";
	}
	public String getDetailRelatecolname(){
		return "salesid";
	}

	public String getSaveCommandString() {
		return "Bms_sa_tick_ste.查询待勾兑销售发货单";
	}

	/**
	 * 
	 * @param aname 
	 * 			动作名称
	 * @return 返回 一个int类型的值
	 * 			
	 */
	protected int on_actionPerformed(String aname) {
		// Select-all first clears every row, then marks each master row's details with "1". It
		// moves each row's total into the settled sum. For example, totals 100 and 50 give settled
		// 150.00 and unsettled 0.
		if (aname.equals("全选")) {
			clearSelection();
			
			Bms_sa_tick_mdehov_mde mde = this;
			mde.getDetailModel().getTable().stopEdit();
			String settledAmountSum="0";
			for (int i = 0; i < mde.getMasterModel().getRowCount(); i++) {
				// The row must be made current before doDoubleClick, because the master pushes the
				// flag only to the detail rows that are loaded for the current row.
				mde.getMasterModel().setRow(i);
				((Bms_sa_tick_mdehov_master) mde.getMasterModel()).doDoubleClick("1",true);
				settledAmountSum=DecimalHelper.add(settledAmountSum, mde.getMasterModel().getItemValue(i, "total"),2);
			
			}
			mde.unsettledAmountField.setText("0");
			mde.settledAmountField.setText(settledAmountSum);
			
			return 0;
		}
		if (aname.equals("撤销")) {
			clearSelection();
			return 0;
		}
		
		if(aname.equals("TICK_STE_ACTION")){
			Bms_sa_tick_mdehov_mde mde = this;
			mde.getDetailModel().getTable().stopEdit();
			String flag="0";
			for (int i = 0; i < mde.getMasterModel().getRowCount(); i++) {
				flag=mde.getMasterModel().getItemValue(i, "selectflag");
				if("1".equals(flag))
					break;
			}
			// The confirm dialog appears only if some master row is ticked. It returns 0 for OK,
			// and only then is the switch done. When nothing is ticked, the switch runs without
			// asking.
			if(!"1".equals(flag) || JOptionPane.showConfirmDialog(mde.getParentFrame(), "已经填写相关结算数据，是否要切换模式重新填写", "提示", JOptionPane.OK_CANCEL_OPTION)==0){
				((Bms_sa_tick_mdehov_mde) mde).hovModel.isext = true;
				mde.hovModel.onCancel();
			}
			return 0;
		}
		return super.on_actionPerformed(aname);	
	}
	
	
	/**
	 * Ends any cell edit that is in progress, then sets every master row's details to "0". The sum
	 * of all totals goes into the unsettled field and the settled field is set to 0.
	 */
	private void clearSelection(){
		this.getDetailModel().getTable().stopEdit();
		String settledAmountSum="0";
		for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
			this.getMasterModel().setRow(i);
			((Bms_sa_tick_mdehov_master) this.getMasterModel()).doDoubleClick("0",true);
			settledAmountSum=DecimalHelper.add(settledAmountSum, this.getMasterModel().getItemValue(i, "total"),2);
		}
		this.unsettledAmountField.setText(settledAmountSum);
		this.settledAmountField.setText("0");
	}

}
