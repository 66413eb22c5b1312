/*
 * Lookup dialog for picking invoice rows for a customer. createStemodel builds a
 * Bms_sa_set_invoice_ste and sets its hov back to this dialog. Through that link the model reads
 * customid for its salerid lookup and getOtherwheres for its query filter. The caller sets
 * customid, fmid and exchange before the lookup runs. After each retrieval the dialog forwards to
 * the model so it can reset row status and refill its totals. Confirming asks the user before the
 * selected rows are accepted.
 */
package com.callebex.npbusi.saset.bms_sa_bill.saset_invoice;

import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;

import java.awt.Dimension;

import javax.swing.JOptionPane;

public class Bms_sa_set_invoice_hov extends CStehovEx {
    //模型的一个引用

    Bms_sa_set_invoice_ste model;
    public CNumberTextField thisrecmoney;

    private String customid;//客户id
    private String fmid;
    private String exchange;//汇率


    /**
     * The model gets no frame; the hov reference set next is what its getHovOtherWheres and
     * getOtherWheres test for null.
     */
    protected CSteModel createStemodel() {
        model = new Bms_sa_set_invoice_ste(null);
        model.hov = this;
        return model;
    }

    //Hov屏幕上显示的表格
    public CTable getTable() {
        return model.getTable();
    }

    public Querycond getQuerycond() {
        //查询条件
        Querycond q = new Querycond();
        return q;
    }

    public String[] getColumns() {
        //可以定义多个表格列。
        String[] columns = {
            ""
        };
        return columns;
    }

    //返回数据的描述
    public String getDesc() {
        return "选择发票单";
    }

    @Override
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

    @Override
    protected void on_retrieved() {
        super.on_retrieved();
        // Runs after the parent's handling, so the model resets row status and recomputes its
        // totals on the freshly loaded rows.
        model.on_retrieved();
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
    protected void onOk() {
        // Commits any cell still being edited before the selection is read.
        stemodel.commitEdit();
        boolean flag = true;
        String fmid = getFmid();
        String exchange = getExchange();
        boolean isCtrlTax = true;

        // The dialog comes up at most once, because isCtrlTax is cleared after a yes. With no
        // selected rows the loop body never runs and super.onOk is called directly. Any answer
        // other than yes returns without calling super.onOk.
        int[] rows = stemodel.getTable().getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            if (isCtrlTax) {
                int rs = JOptionPane.showConfirmDialog(null, "选中记录中存在已导出税控机标志的记录,是否继续?\n继续将清空选中的记录的导出税控机标志.");
                if (rs != JOptionPane.YES_OPTION)
                    return;
                isCtrlTax = false;
            }
        }
        if (flag)
            super.onOk();
    }


    @Override
    protected void reset() {
        super.reset();
        // Applied after the parent's reset has run, giving the dialog a preferred size of 900 by
        // 500.
        hovdialog.setPreferredSize(new Dimension(900, 500));
    }

}
