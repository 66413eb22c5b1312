/*
 * Connects the settlement master grid and its detail lines through the shared sasettleid column,
 * and handles the select-all, clear-all and mode-switch toolbar actions. Select-all first clears
 * everything. It then walks the master rows, ticking whole settlements while the receipt total in
 * tickHelper covers them and filling the last one partly at the line level. Both bulk actions
 * finish by writing the ticked and unmatched totals into the two amount fields that the master
 * toolbar displays.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick_mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;

import javax.swing.JOptionPane;

public class Bms_sa_rec_tick_mdehov_mde extends CMdeModel{

	/**
	 * Supplies the receipt total field and the filter strings. It is dereferenced without a null
	 * check, so it must be set before any action or query runs.
	 */
	Bms_sa_rec_tick_mde_hov tickHelper ;
	/**
	 * Amount ticked so far, shown read-only in the master toolbar with two decimals.
	 */
	CNumberTextField currentAmount = new CNumberTextField(2);
	CNumberTextField unmatchedAmount = new CNumberTextField(2);
	
	
	public Bms_sa_rec_tick_mdehov_mde(CFrame pfrmframe, String pstrcaption) {
		super(pfrmframe, pstrcaption);
		setUsequerythread(false);
	}

	protected CMasterModel createMastermodel() {
		return new Bms_sa_rec_tick_mdehov_master(frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new Bms_sa_rec_tick_mdehov_detail(frame, this);
	}

	/**
	 * Both sides link on sasettleid; the master's exists subquery depends on these names.
	 */
	@Override
	public String getMasterRelatecolname() {
		return "sasettleid";
	}

	@Override
	public String getDetailRelatecolname() {
		return "sasettleid";
	}

	public String getSaveCommandString() {
		return "Bms_sa_tick_ste.查询待勾兑销售发货单";
	}
	
	protected int on_actionPerformed(String pstraction) {
		
		// Select-all clears every row first, so amounts are recomputed from zero.
		if(pstraction.equals("全选")){
			
			//全选执行是带入本次收款总金额的
			//先取消所有的明细
			
			unselectAll();
			
			Bms_sa_rec_tick_mdehov_mde mde = this;
			mde.getDetailModel().getTable().stopEdit();
			String amountstr = mde.tickHelper.thisrecmoney.getText();//本次收款总金额
			String tickm = "0";//累计已勾兑金额
			String cantickm = "0";//累计未勾兑金额
			// With no receipt total, every settlement is ticked in full and the unmatched amount
			// becomes 0.
			if(amountstr==null || amountstr.equals("")){
				//金额没有填
				for(int i=0;i<mde.getMasterModel().getRowCount();i++){
					mde.getMasterModel().setRow(i);
					((Bms_sa_rec_tick_mdehov_master)mde.getMasterModel()).doDoubleClick("1",true);
					tickm = DecimalHelper.add(tickm, mde.getMasterModel().getItemValue(i, "total"), 2);
				}
				
				mde.unmatchedAmount.setText("0");
				mde.currentAmount.setText(tickm);
			}else{
				//金额填写了
				String origamount = amountstr;
				for(int i=0;i<mde.getMasterModel().getRowCount();i++){
					//如果本次指定金额是0，则将未勾兑金额显示
					if(DecimalHelper.toDec(amountstr).compareTo(DecimalHelper.toDec("0"))==0){
						String stotal = mde.getMasterModel().getItemValue(i, "total");
						cantickm = DecimalHelper.add(cantickm, stotal, 2);
						continue;
					}
					String stotal = mde.getMasterModel().getItemValue(i, "total");
					String stype = mde.getMasterModel().getItemValue(i, "settype");
					mde.getMasterModel().setRow(i);
					// This row can absorb the whole remainder, so it is filled line by line. A row
					// smaller than the remainder is ticked whole in the else branch.
					if(DecimalHelper.toDec(stotal).compareTo(DecimalHelper.toDec(amountstr))>=0){
						for(int k=0;k<mde.getDetailModel().getRowCount();k++){
							
							//如果本次指定金额是0，则将未勾兑金额显示
							if(DecimalHelper.toDec(amountstr).compareTo(DecimalHelper.toDec("0"))==0){
								String cr = mde.getDetailModel().getItemValue(k, "cantickmoney");
								cantickm = DecimalHelper.add(cantickm, cr, 2);
								continue;
								
							}
							
							//判断本次可勾兑金额是否够				
							String cantickmoney = mde.getDetailModel().getItemValue(k, "cantickmoney");//本次可勾兑金额
							// A line smaller than the remainder is ticked in full and its amount
							// is subtracted.
							if(DecimalHelper.toDec(cantickmoney).compareTo(DecimalHelper.toDec(amountstr))<0){
								((Bms_sa_rec_tick_mdehov_detail) mde.getDetailModel()).doDoubleClick(k,"1",true);
								amountstr = DecimalHelper.sub(amountstr, cantickmoney, 2);
							}else{
								// This line takes the whole remainder. For example, with 100 left
								// on a 500 line, thistickmoney is 100 and the unmatched amount is
								// 400.
								mde.getDetailModel().setItemValue(k, "thistickmoney", amountstr);
								if("1".equals(stype)){
									// For settype "1", the quantity is derived from the money at
									// six decimals, for example 100 / 2.5 = 40.
									String thistickqty = DecimalHelper.divide(amountstr, mde.getDetailModel().getItemValue(k, "unitprice"), 6);
									mde.getDetailModel().setItemValue(k, "thistickqty", thistickqty);
								}
								
								if(DecimalHelper.toDec(amountstr).compareTo(DecimalHelper.toDec("0"))==0){
									mde.getDetailModel().setItemValue(k, "selectflag", "0");
									mde.getMasterModel().setItemValue(i, "selectflag", "0");
									mde.getMasterModel().setdbStatus(i, 0);
								}else{
									mde.getDetailModel().setItemValue(k, "selectflag", "1");
									mde.getMasterModel().setItemValue(i, "selectflag", "1");
									mde.getMasterModel().setdbStatus(i, 0);
								}
								
								mde.getDetailModel().tableChanged(k);
								
								String thisamount = mde.getDetailModel().getItemValue(k, "cantickmoney");//本次可勾兑金额
								// This overwrites rather than adds. Later lines and rows still add
								// their amounts, because the remainder is zero.
								cantickm = DecimalHelper.sub(thisamount, amountstr, 2);//未勾兑金额
								amountstr = DecimalHelper.sub(amountstr, amountstr, 2);//本次指定金额归0
								continue;
							}
						}
					}else{
						((Bms_sa_rec_tick_mdehov_master)mde.getMasterModel()).doDoubleClick("1",true);
						amountstr = DecimalHelper.sub(amountstr, stotal, 2);
					}
				}
				mde.getDetailModel().getSumdbmodel().fireDatachanged();
				mde.getDetailModel().tableChanged();
				mde.unmatchedAmount.setText(cantickm);
				// Ticked total equals the original amount minus what is left. For example, 1000
				// over rows of 600 and 800 leaves 0, so 1000 is shown.
				mde.currentAmount.setText(DecimalHelper.sub(origamount, amountstr, 2));
			}
			
			return 0;
		}else if(pstraction.equals("全不选")){
			//取消所有的明细
			unselectAll();
			return 0;
		}else if(pstraction.equals("TICK_STE_ACTION")){
			Bms_sa_rec_tick_mdehov_mde mde = this;
			mde.getDetailModel().getTable().stopEdit();
			
			String selstr = "0";
			// Stops at the first selected master row, so selstr is "1" only if some row is ticked.
			for(int i=0;i<mde.getMasterModel().getRowCount();i++){
				selstr = mde.getMasterModel().getItemValue(i, "selectflag");
				if("1".equals(selstr)){
					break;
				}
			}
			if("1".equals(selstr)){
				int r =JOptionPane.showConfirmDialog(mde.getParentFrame(), "已经填写相关结算数据，是否要切换模式重新填写","提示",JOptionPane.OK_CANCEL_OPTION);
				// Any answer other than OK, including closing the dialog, keeps the current mode.
				if(r!=0){
					return 0;
				}
			}
			
			tickHelper.isext = true;
			tickHelper.onCancel();
			return 0;
		}
		return super.on_actionPerformed(pstraction);
	}
	
	/**
	 * 全不选操作实现
	 */
	private void unselectAll(){
		
		// Ends any detail cell edit first, so the edited value is not written back after the rows
		// are cleared.
		this.getDetailModel().getTable().stopEdit();
		
		String amountstr = "0";//累计的金额
		//全部勾兑关闭
		for(int i=0;i<this.getMasterModel().getRowCount();i++){
			// Each master row must be made current before its detail lines can be cleared; the row
			// totals add up to the new unmatched amount.
			this.getMasterModel().setRow(i);
			((Bms_sa_rec_tick_mdehov_master)this.getMasterModel()).doDoubleClick("0",true);
			amountstr = DecimalHelper.add(amountstr, this.getMasterModel().getItemValue(i, "total"), 2);
		}
		
		unmatchedAmount.setText(amountstr);
		currentAmount.setText("0");
	}
	
}
