/*
 * Dialog for picking sales delivery lines to tick against a settlement. It creates and owns a
 * Bms_sa_tick_ste, which edits the per-row quantities. On OK it checks every selected row that has
 * a nonzero quantity, and all such rows must share one currency and exchange rate. The base dialog
 * only continues when nothing fails.
 */
package com.callebex.npbusi.saset.bms_sa_set.sa_tick;

import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.util.DecimalHelper;

import javax.swing.JOptionPane;

/**
 *
 * 勾兑发货单对话框
 */
public class Bms_sa_tick_hov extends CStehovEx {
    /**
     * Created in createStemodel and linked back through its hov field, so the model can reach this
     * dialog's where clause and cancel it.
     */
    private Bms_sa_tick_ste steModel;
    /**
     * Optional preset currency for onOk; when null or empty, the first checked row supplies it.
     */
    private String fmid;
    private String exchange;
    /**
     * Set true by the model's mode-switch action just before it cancels this dialog, so a later
     * reader can tell that close apart from an ordinary cancel.
     */
    public boolean isext = false;//是否切换到另外的模式

    protected CSteModel createStemodel() {
        // A null frame is passed because the model lives inside this dialog rather than in a
        // Bms_sa_tick_frame.
        steModel = new Bms_sa_tick_ste(null);
        steModel.hov = this;
        return steModel;
    }

    public CTable getTable () {
        return steModel.getTable();
    }

    public Querycond getQuerycond() {
        Querycond qc = new Querycond();
        return qc;
    }

    public String[] getColumns() {
        return new String[]{

        };
    }

    public String getDesc() {
        return "勾兑销售发货单";
    }

    protected String getOtherwheres() {
        return super.getOtherwheres();
    }


    public static void main(String[] args) {
        Bms_sa_tick_hov doldlg = new Bms_sa_tick_hov();
        doldlg.showDialog(null,"");
    }

    protected void onOk() {
        // Commits any cell still being edited first, so the quantities read below include the
        // user's last keystrokes.
        steModel.commitEdit();
        boolean isgo = true;
        String fmid = getFmid();
        String ecange = getExchange();
        StringBuffer diffstrs = new StringBuffer();
        int[] sr = steModel.getTable().getSelectedRows();
        for (int i = 0; i < sr.length; i++){
            String thistickqty =  steModel.getItemValue(sr[i],"thistickqty");
            // Rows left empty or at "0" are not being settled, so they escape both the row check
            // and the currency rule.
            if (thistickqty == null||thistickqty.equals("")||thistickqty.equals("0")) {
                continue;//结算数量为空或0,跳过
            }
            // Any nonzero result means the model has already shown its own message, and the dialog
            // stays open.
            int checkRst = steModel.on_checkrow(sr[i], steModel.getDBtableModel());
            if (checkRst != 0) {
                isgo = false;
                break;
            }
            //判断币种和汇率是否一致,不一致不能勾兑
            if (fmid ==  null || fmid.equals("") || ecange == null || ecange.equals("")) {
                // The first row that gets this far seeds the currency and rate that every later
                // row must match.
                fmid = steModel.getItemValue(sr[i],"fmid");
                ecange = steModel.getItemValue(sr[i],"exchange");
            } else {
                //判断币种
                if (DecimalHelper.toDec(fmid).compareTo(DecimalHelper.toDec(steModel.getItemValue(sr[i],"fmid"))) != 0) {
                    errorMessage("错误","外币不同，不能勾兑!");
                    isgo = false;
                    break;
                }

                //判断汇率
                if (DecimalHelper.toDec(ecange).compareTo(DecimalHelper.toDec(steModel.getItemValue(sr[i],"exchange"))) != 0) {
                    errorMessage("错误","汇率不同，不能勾兑!");
                    isgo = false;
                    break;
                }
            }
        }
        //最后提示一次用户
        if (diffstrs.length() != 0) {
            if (JOptionPane.showConfirmDialog(null, "第"+diffstrs.toString()+"行细单，未到付款日期，是否继续?", "提示", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                isgo = false;
            }
        }

        if (isgo) {
            super.onOk();
        }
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

    /**
     * Returning false keeps the dialog from closing by itself.
     */
    protected boolean autoReturn() {
        return false;
    }

    protected void on_retrieved() {
        super.on_retrieved();
        // Lets the model reset its highlight list and totals after each reload.
        steModel.on_retrieved();
    }

    protected void onCancel() {
        super.onCancel();
    }
}
