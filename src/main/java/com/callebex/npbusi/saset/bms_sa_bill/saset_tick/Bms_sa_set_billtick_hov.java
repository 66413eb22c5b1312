/*
 * Lookup dialog that lists settlement bill lines for ticking, backed by its own
 * Bms_sa_set_billtick_ste model that is created without a frame and linked back through the
 * model's hov field. The caller sets customid, fmid and exchange. The model reads customid and
 * this dialog's where clause. Retrieval is forwarded to the model to fill the tick defaults, and
 * onOk validates the selected rows before handing over to the base dialog.
 */
package com.callebex.npbusi.saset.bms_sa_bill.saset_tick;

import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.util.DecimalHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

import javax.swing.JOptionPane;

public class Bms_sa_set_billtick_hov  extends CStehovEx{
	private Bms_sa_set_billtick_ste steModel;
	
	public CNumberTextField thisrecmoney;

	@Override
	protected CSteModel createStemodel() {
		// The model is built with no frame; linking hov lets it read the customer id and this
		// dialog's where clause.
		steModel = new Bms_sa_set_billtick_ste(null);
		steModel.hov = this;
		return steModel;
	}
	@Override
	public CTable getTable(){
		return steModel.getTable();
	}
	@Override
	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		
		return qc;
	}

	@Override
	public String[] getColumns() {
		String s[] = {""};
		return s;
	}

	@Override
	public String getDesc() {
		
		return "待勾兑销售结算单";
	}
	@Override
	protected String getOtherwheres(){
		return super.getOtherwheres();
	}
	
	private String customid;
	public String getCustomid() {
		return customid;
	}
	public void setCustomid(String customid) {
		this.customid = customid;
	}
	
	private String exchange;
	public String getExchange(){
		return exchange;
	}
	public void setExchange(String exchange){
		this.exchange = exchange;
	}
	private String fmid;
	public String getFmid(){
		return fmid;
	}
	public void setFmid(String fmid){
		this.fmid = fmid;
	}


	@Override
	protected void on_retrieved() {
		super.on_retrieved();
		// Runs after the base retrieval so the model sorts and defaults the tick columns on the
		// freshly loaded rows.
		steModel.on_retrieved();
	}
	@Override
	protected boolean autoReturn() {
		return false;
	}
	@Override
	protected boolean autoSelect() {
		return false;
	}
	
	@Override
	protected void onOk(){
		// Committing first makes a value still in the cell editor visible to getItemValue below.
		steModel.commitEdit();
		boolean sign = true;
		String fmid = getFmid();
		String exchange = getExchange();
		boolean firstTick = true;
		int[] rows = steModel.getTable().getSelectedRows();
		for(int i=0; i<rows.length; i++){
			int row = rows[i];
			// The confirmation is asked once, before the first selected row is examined, whatever
			// that row holds; any answer other than OK leaves without accepting.
			if(firstTick){
				int res = JOptionPane.showConfirmDialog(null, 
						"选中记录中存在已导出税控机标志的记录,是否继续?\n" +
						"继续将清空选中的记录的导出税控机标志.");
				if(res!=JOptionPane.OK_OPTION)return;
				firstTick = false;
			}
			String thistickmoney = steModel.getItemValue(row, "thistickmoney");
			// Rows with nothing ticked (null, "" or "0") are skipped and take no part in the
			// currency check.
			if(thistickmoney==null||thistickmoney.equals("")||thistickmoney.equals("0")){
				continue;
			}
			// A failed row check ends onOk at once; the model has already shown its message.
			if(steModel.on_checkrow(row, steModel.getDBtableModel())!=0){
				return;
			}
			
			// All ticked rows must share one currency and rate: the preset fmid/exchange, or else
			// those of the first ticked row, become the reference. Example: no preset and ticked
			// rows with fmid 1, 1, 2 — row one sets fmid 1, row three differs, so the error shows
			// and super.onOk is not called.
			if(fmid!=null&&!fmid.equals("")&&exchange!=null&&!exchange.equals("")){
				BigDecimal bdFMid = DecimalHelper.toDec(fmid);
				BigDecimal bdSrcFMid = DecimalHelper.toDec(steModel.getItemValue(row, "fmid"));
				if(bdFMid.compareTo(bdSrcFMid)!=0){
					errorMessage("错误", "外币不同，不能勾兑!");
					sign = false;
					break;
				}
				BigDecimal bdExchange = DecimalHelper.toDec(exchange);
				BigDecimal bdSrcExchange = DecimalHelper.toDec(steModel.getItemValue(row, "exchange"));
				if(bdExchange.compareTo(bdSrcExchange)!=0){
					errorMessage("错误", "汇率不同，不能勾兑!");
					sign = false;
					break;
				}
			}else{
				fmid = steModel.getItemValue(row, "fmid");
				exchange = steModel.getItemValue(row, "exchange");
			}
		}
		if(sign){
			super.onOk();
		}
	}
	@Override
	protected void reset() {
		super.reset();
		hovdialog.setPreferredSize(new Dimension(900, 500));
	}
}
