/*
 * Dialog listing settlement rows from a Bms_sa_set_tick_ste that has no frame and is linked back
 * to this dialog. Users can filter the rows by invoice number. Callers may set customid, fmid and
 * exchange first. On OK, every row with a tick amount is checked, and the base onOk runs only when
 * all of those rows pass the model's row check and share one fmid and one exchange. on_retrieved
 * runs the base handler first and then passes the event to the model.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick;

import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DecimalHelper;

import java.awt.Dimension;

public class Bms_sa_set_tick_hov extends CStehovEx {
	private Bms_sa_set_tick_ste ste ;
    public CNumberTextField thisrecmoney;
    private String customid;
    private String fmid;
    private String exchange;
    public boolean isext = false;
   
   

	protected CSteModel createStemodel() {
		ste = new Bms_sa_set_tick_ste(null);
		ste.hov = this;
		return ste;
	}
	public CTable getTable() {
		return ste.getTable() ;
	}
	public Querycond getQuerycond() {
		Querycond cond = new Querycond();
		DBColumnDisplayInfo invno = new DBColumnDisplayInfo("invno", "varchar", "发票号", false);
		cond.add( new Querycondline(cond, invno));
		return cond;
	}
	

	 /**
	  * Returns an array holding one empty column name, not an empty array.
	  */
	 public String[] getColumns() {
		 String sss[] = {""};
	        return sss;
	    }
	 
	 public String getDesc() {
	        return "待勾兑销售结算单";
	 }
	 
	protected String getOtherwheres() {
		
		return super.getOtherwheres();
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
	protected void on_retrieved() {
		super.on_retrieved();
		ste.on_retrieved();
	}

	protected boolean autoReturn(){
		return  false;
	}
	protected void onOk(){
			// Commits any cell still being edited, so the loop reads the latest tick amounts.
			ste.commitEdit();
			boolean can = true;
			// The locals start from the values the caller set; the loop never writes back to the
			// fields.
			String str_fmid = this.getFmid();
			String str_exchange = this.getExchange();
			for(int row = 0; row < ste.getRowCount(); row++) {
				String tmpstr = ste.getItemValue(row, "thistickmoney");
				// A row with no tick amount is skipped. The test compares text, so "0" is skipped
				// but "0.00" is still checked.
				if(tmpstr != null && !tmpstr.equals("") && !tmpstr.equals("0")) {
			        // A nonzero result from the model's row check stops the scan and blocks the
			        // OK.
			        int msg = ste.on_checkrow(row, ste.getDBtableModel());
			        if(msg != 0) {
			        	can = false;
			        	break;
			        }
					// the first ticked row sets the currency and rate when none were given
					if((str_fmid == null || str_fmid.equals("")) || (str_exchange == null || str_exchange.equals(""))) {
						str_fmid = ste.getItemValue(row, "fmid");
						str_exchange = ste.getItemValue(row,"exchange");
					} else {
						// Values are compared as decimals, so an exchange of 6.50 matches 6.5. The
						// first mismatch shows an error and ends the scan.
						if(DecimalHelper.toDec(str_fmid).compareTo(
								DecimalHelper.toDec(ste.getItemValue(row, "fmid"))) != 0) {
							errorMessage("错误","外币不同，不能勾兑!");
							can = false;
							break;
						}
						if(DecimalHelper.toDec(str_exchange).compareTo(
								DecimalHelper.toDec(ste.getItemValue(row, "exchange"))) != 0) {
							errorMessage("错误","汇率不同，不能勾兑!");
							can = false;
							break;
						}
					}
				}
			    
			}
		   // The base OK runs only when no checked row failed.
		   if(can) {
			   super.onOk();
		   }
	   	}
	protected void reset() {
		   super.reset();
		   // Sets the dialog's preferred size to 800 by 600 after the base reset has run.
		   this.hovdialog.setPreferredSize(new Dimension(800, 600));	   
	   }

	protected void onCancel() {
		super.onCancel();
	}


}
