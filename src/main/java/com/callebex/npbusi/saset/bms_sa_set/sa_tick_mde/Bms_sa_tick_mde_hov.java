/*
 * Lookup dialog over sales orders awaiting settlement, shown as a master list of orders with their
 * detail lines. createMdemodel builds the master-detail model and links it back to this dialog, so
 * the detail model can read the customer id and the extra detail filter set here. doQuery blanks
 * both totals, joins the user's query conditions with the other filters, drops cached details and
 * runs the master query. onOk goes on only when all selected master rows share one currency id and
 * one exchange rate.
 */
package com.callebex.npbusi.saset.bms_sa_set.sa_tick_mde;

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

public class Bms_sa_tick_mde_hov extends CMdehovEx {

    /**
     * Development launch: creates a logs directory, switches on debug and develop modes with a
     * fixed database connection, then opens the dialog with no owner.
     */
    public static void main(String[] args) {
	File dir = new File("logs");
	dir.mkdirs();

	DefaultNPParam.debug = 1;
	DefaultNPParam.develop = 1;
	DefaultNPParam.debugdbip = "203.0.113.16";
	DefaultNPParam.debugdbpasswd = "<db-password>";
	DefaultNPParam.debugdbsid = "orcl";
	DefaultNPParam.debugdbusrname = "dbuser";
	DefaultNPParam.prodcontext = "npbusi";

	Bms_sa_tick_mde_hov hov = new Bms_sa_tick_mde_hov();
	hov.showDialog(null, "");
    }

    public CNumberTextField thisrecmoney = new CNumberTextField(2);


    /**
     * Assigned in createMdemodel; doQuery and onOk read it, so the model has to exist before
     * either runs.
     */
    private Bms_sa_tick_mdehov_mde hovModel;

    protected CMdeModel createMdemodel() {
	hovModel = new Bms_sa_tick_mdehov_mde(new Bms_sa_tick_mdehov_frame(), "");
	// Back-reference the detail model uses to read getCustomid and getDetailOtherWhere.
	hovModel.hovModel = this;
	return hovModel;
    }


    public Bms_sa_tick_mde_hov() {
	super();
    }

    /**
     * Offers two numeric query conditions: sales order id and salesperson id.
     */
    public Querycond getQuerycond() {
	Querycond querycond = new Querycond();
	DBColumnDisplayInfo d_salesid = new DBColumnDisplayInfo("salesid","number","销售单ID",false);
	querycond.add(new Querycondline(querycond, d_salesid));
	DBColumnDisplayInfo d_salerid = new DBColumnDisplayInfo("salerid","number","业务员ID",false);
	querycond.add(new Querycondline(querycond, d_salerid));

	return querycond;
    }

    public String getDesc() {
	return "待勾兑销售单";
    }

    private String customId;// 客户id

    public String getCustomid() {
	return customId;
    }

    public void setCustomid(String customid) {
	this.customId = customid;
    }
    private String exchange;
    private String fmid;

    public String getFmid() {
	return fmid;
    }

    public void setFmid(String fmid) {
	this.fmid = fmid;
    }
    public String getExchange() {
	return exchange;
    }

    public void setExchange(String exchange) {
	this.exchange = exchange;
    }


    public String[] getColumns() {
	return null;
    }

    /**
     * Extra filter for detail queries, read by the detail model's getOtherWheres; empty by
     * default.
     */
    private String detailOtherWhere = "";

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
	// Totals are blanked first so figures from the previous result are not shown against the new
	// rows.
	hovModel.settledAmountField.setText("");
	hovModel.unsettledAmountField.setText("");

	String hovwheres = querycond.getHovWheres();

	String wheres;
	// A blank condition would leave a dangling " and ", so only the other filters are used;
	// otherwise, for example, "salerid = 5" plus filter X becomes "salerid = 5 and X".
	if (hovwheres == null || "".equals(hovwheres.trim())) {
	    wheres = getOtherwheres();
	} else {
	    wheres = hovwheres + " and " + getOtherwheres();
	}

	// Cached detail rows belong to the old master result and are dropped before it is replaced.
	hovModel.clearDetailCache();
	((Bms_sa_tick_mdehov_master)hovModel.getMasterModel()).doQuery(wheres);
    }


    protected void onOk() {
	// Commits pending edits so a selection still being typed is included in the check.
	hovModel.getMasterModel().commitEdit();
	hovModel.getDetailModel().commitEdit();
	boolean isok = true;
	String fmIdTmp = getFmid();
	String exchageTmp = getExchange();
	for (int i = 0; i < hovModel.getMasterModel().getRowCount(); i++) {
	    if ("1".equals(hovModel.getMasterModel().getItemValue(i, "selectflag"))) {
		// When the preset currency id or exchange rate is blank, this selected row supplies both
		// and later selected rows are compared with it; for example, with nothing preset and rows
		// with fmid 1 and 2 selected, the second row fails the currency check.
		if (fmIdTmp == null || fmIdTmp.equals("") || (exchageTmp == null || exchageTmp.equals(""))) {
		    fmIdTmp = hovModel.getMasterModel().getItemValue(i, "fmid");
		    exchageTmp = hovModel.getMasterModel().getItemValue(i, "exchange");
		} else {
		    if (DecimalHelper.toDec(fmIdTmp).compareTo(DecimalHelper.toDec(hovModel.getMasterModel().getItemValue(i, "fmid"))) != 0) {
			this.errorMessage("错误", "外币不同，不能勾兑!");
			isok = false;
			break;
		    } else if (DecimalHelper.toDec(exchageTmp).compareTo(DecimalHelper.toDec(hovModel.getMasterModel().getItemValue(i, "exchange"))) != 0) {
			this.errorMessage("错误", "汇率不同，不能勾兑!");
			isok = false;
			break;
		    }
		}
	    }
	}
	// The base confirm runs only if no selected row failed; otherwise only the error message is
	// shown.
	if (isok) {
	    super.onOk();
	}

    }

    protected CHovBase.HovDialog createHovdialog(Dialog dlg, String title) {
	return new StehovDialog(dlg,title);
    }

    protected CHovBase.HovDialog createHovdialog(Frame frame, String title) {
	return new StehovDialog(frame,title);
    }

    /**
     * Dialog whose preferred size is fixed at 1000 by 700 pixels; both createHovdialog overloads
     * return it.
     */
    protected class StehovDialog extends CMdehovEx.StehovDlg {

	public StehovDialog(Frame frame, String title) {
	    super(frame,title);
	}

	public StehovDialog(Dialog dialog, String title) {
	    super(dialog,title);
	}

	public Dimension getPreferredSize() {
	    return new Dimension(1000,700);
	}
    }

    protected void onCancel() {
	super.onCancel();
    }

    public boolean isext = false;


}
