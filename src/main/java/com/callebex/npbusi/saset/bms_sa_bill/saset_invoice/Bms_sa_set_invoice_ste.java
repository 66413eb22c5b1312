/*
 * Model for choosing settlement detail rows from bms_bill_xz_dtl_v and entering a this-time tick
 * amount per row. getOtherWheres builds the query filter from the owning hov's wheres and the
 * 含已导出税控机 checkbox. After each retrieval the rows are reset and calcMoney sums thistickmoney and
 * cantickmoney over sumdbmodel into two read-only fields. The toolbar buttons, the checkbox and
 * double clicks each end by refreshing sumdbmodel, the table and those totals. on_checkrow
 * requires each row's thistickmoney and cantickmoney to share a sign, and the first to be no
 * larger in magnitude.
 */
package com.callebex.npbusi.saset.bms_sa_bill.saset_invoice;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Bms_sa_set_invoice_ste extends CSteModel {
    /**
     * Set by Bms_sa_set_invoice_hov.createStemodel and null when the model is built from the
     * frame, so each use checks it first.
     */
    public Bms_sa_set_invoice_hov hov;
    private Bms_sa_set_invoice_ste tickste;
    //显示本次总额的输入框
    CNumberTextField recmoneyctf = new CNumberTextField(2);
    //未勾兑金额输入框
    CNumberTextField notickmoneyctf = new CNumberTextField(2);

    /**
     * 模型构造方法
     *
     * @throws HeadlessException
     */
    public Bms_sa_set_invoice_ste(CFrame frame) throws HeadlessException {
        super(frame, "选择发票单");
        tickste = this;
    }

    /**
     * Clears an entered amount by double click. For example, "12.50" becomes "0". Values that are
     * null, empty, "0" or "0.00" are left as they are. The totals are refreshed either way.
     */
    public void doDoubleClick() {
        //获取选中行 如果'本次勾兑金额'有金额 双击将金额设置为0
        commitEdit();
        int selectrow = tickste.getRow();
        String thistickmoney = (String) tickste
                .getItemValue(selectrow, "thistickmoney");
        if (thistickmoney != null && !thistickmoney.equals("")
                && !thistickmoney.equals("0") && !thistickmoney.equals("0.00")) {
            tickste.setItemValue(selectrow, "thistickmoney", "0");
        }
        // sumdbmodel must be refreshed before calcMoney, or the sums would still include the old
        // row value.
        sumdbmodel.fireDatachanged();
        this.tableChanged(selectrow);
        calcMoney();
    }

    @Override
    public String getTablename() {
        //主表名称
        return "bms_bill_xz_dtl_v";
    }

    public String getSaveCommandString() {
        return "Bms_sa_set_tick_ste.保存选择发票单";
    }

    /**
     * Routes a double click to doDoubleClick. Single clicks and the other mouse events do nothing.
     */
    class MyMouseListener implements MouseListener {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                tickste.doDoubleClick();
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * For the salerid column, the lookup is limited to the hov's customer and the current user's
     * entryid, when hov is assigned, as Bms_sa_set_invoice_hov.createStemodel does.
     */
    @Override
    public String getHovOtherWheres(int row, String colname) {

        if (colname.equals("salerid") && hov != null)
            return "customid = " + hov.getCustomid() + " and entryid="
                    + ClientUserManager.getCurrentUser().getEntryid();
        return super.getHovOtherWheres(row, colname);
    }

    JCheckBox stopbox = new JCheckBox();

    /**
     * The checkbox and both buttons use this model as their ActionListener. Their action commands
     * must match the strings tested in on_actionPerformed. The two amount fields are not editable
     * because calcMoney fills them.
     */
    protected javax.swing.JPanel createSecondtoolbar() {
        CToolbar c = new CToolbar();
        JPanel jp = new JPanel();
        jp.setLayout(new BorderLayout());
        JLabel jl = null;
        jl = new JLabel("本次勾兑金额：");
        c.add(jl);
        recmoneyctf.setPreferredSize(new Dimension(100, 27));
        recmoneyctf.setEditable(false);
        c.add(recmoneyctf);
        jl = new JLabel("未勾兑金额：");
        c.add(jl);
        notickmoneyctf.setPreferredSize(new Dimension(100, 27));
        notickmoneyctf.setEditable(false);
        c.add(notickmoneyctf);
        stopbox.setActionCommand("含已导出税控机");
        stopbox.addActionListener(this);
        c.add(stopbox);
        c.add(new JLabel("含已导出税控机"));
        JButton item = new JButton("全选");
        item.setToolTipText("全选");
        item.setActionCommand("全选");
        item.addActionListener(this);
        item.setFocusable(false);
        c.add(item);

        item = new JButton("全不选");
        item.setToolTipText("全不选");
        item.setActionCommand("全不选");
        item.addActionListener(this);
        item.setFocusable(false);
        c.add(item);

        jp.add(c);
        return jp;
    }

    @Override
    protected void on_itemvaluechange(int row, String colname, String newvalue) {
        if ("thistickmoney".equals(colname)) {

        }
        super.on_itemvaluechange(row, colname, newvalue);
    }

    @Override
    protected int on_actionPerformed(String command) {
        // Editing is stopped first so a value still in the cell editor is included in the new
        // totals.
        if (command.equals("全选")) {
            getTable().stopEdit();
            sumdbmodel.fireDatachanged();
            tableChanged();
            calcMoney();
        }
        if (command.equals("全不选")) {
            sumdbmodel.fireDatachanged();
            tableChanged();
            calcMoney();
        }

        // Re-queries so getOtherWheres reads the new checkbox state. Each command is then also
        // passed to the parent, and its result is returned.
        if (command.equals("含已导出税控机")) {
            doQuery(" 1=1 ");
        }

        return super.on_actionPerformed(command);
    }

    @Override
    protected void on_retrieved() {
        super.on_retrieved();
        String sortexpr = "totalorder:asc:credate:asc";

        for (int i = 0; i < getRowCount(); i++) {
            String goodsqty = getItemValue(i, "goodsqty");
            String total_line = getItemValue(i, "total_line");
            // Each loaded row's status is set to 0 before the totals are rebuilt.
            setdbStatus(i, 0);
        }
        sumdbmodel.fireDatachanged();
        tableChanged();
        // Column widths are fitted after the table refresh, and calcMoney then fills the totals
        // from the loaded rows.
        table.autoSize();
        calcMoney();
    }

    /**
     * When the hov supplies wheres, they replace the parent's. The appended clause starts with "
     * and ", so it needs a condition before it: 1=1 when there is none. If the box is unchecked,
     * only taxflag 0 or null rows are shown. If it is checked, exported rows are shown as well.
     */
    @Override
    protected String getOtherWheres() {
        String otherWheres = super.getOtherWheres();
        if (hov != null && hov.getOtherwheres() != null) {
            otherWheres = hov.getOtherwheres();
        }
        if (otherWheres.trim().length() == 0) {
            otherWheres = "1=1";
        }
        if (!stopbox.isSelected()) {
            otherWheres += " and sasettledtlid in (select sasettledtlid from bms_sa_settle_dtl "
                    + " where nvl(taxflag,0) = 0 )";
        } else {
            otherWheres += " and sasettledtlid in (select sasettledtlid from bms_sa_settle_dtl )";
        }
        return otherWheres;
    }

    /**
     * Sums the amounts over sumdbmodel. For example, cantickmoney totalling 300.00 and
     * thistickmoney totalling 120.50 show 120.50 and 179.50. setScale(2) without a rounding mode
     * throws ArithmeticException if a sum has more than two decimals.
     */
    void calcMoney() {
        BigDecimal decthistickmoney = ((BigDecimal)sumdbmodel.sum("thistickmoney"));
        recmoneyctf.setText(decthistickmoney.setScale(2).toPlainString());
        BigDecimal deccantickmoney = ((BigDecimal)sumdbmodel.sum("cantickmoney"));
        BigDecimal sub = deccantickmoney.subtract(decthistickmoney).setScale(
                2);
        notickmoneyctf.setText(sub.toPlainString());
    }

    @Override
    protected int on_checkrow(int row, DBTableModel model) {
        //本次收款金额,如果大于要收款的金额,给出提示信息
        String thistickmoney = getItemValue(row, "thistickmoney");

        String cantickmoney = getItemValue(row, "cantickmoney");

        // The sign check runs first. On a mismatch it also blanks the entered amount, so a value
        // such as -50 against 30 is cleared and the row rejected.
        if (!isPositive(thistickmoney, cantickmoney)) {
            this.errorMessage("错误","第"+(row+1)+ "行，'本次收款金额'和'可收款金额'的正负号必须相同！");
            setItemValue(row, "thistickmoney", "");
            return -1;
        }
        // A magnitude over the limit, such as 120 against 100, is rejected but the entered value
        // is kept for correction.
        if (compareModulus(thistickmoney, cantickmoney) > 0) {
            infoMessage("提示", "第" + (row + 1) + "行，本次收款金额大于要收款的金额，请重新输入");
            return -1;
        }
        return super.on_checkrow(row, model);
    }

    /**
     * 判断是否是非负数
     * @param number
     * @return
     */
    private boolean isPositive(String number) {
        boolean ispositive = true;
        if(DecimalHelper.toDec(number).compareTo(DecimalHelper.toDec("0")) < 0)
            ispositive = false;
        return ispositive;
    }


    /**判断a,b是否都是非负数或都是负数 都是则返回true*/
    private boolean isPositive(String numbera,String numberb){
        boolean ispositive = false;
        if(isPositive(numbera) && isPositive(numberb) )
            ispositive = true;
        else if(!isPositive(numbera) && !isPositive(numberb) )
            ispositive = true;
        return ispositive;
    }


    /**
     * 比较绝对值大小
     * @param numa
     * @param numb
     * @return
     */
    private int compareModulus(String numa,String numb){
        int compare = 1;
        boolean isPositivea = isPositive(numa);
        boolean isPositiveb = isPositive(numb);

        if(isPositivea && isPositiveb)
            compare = DecimalHelper.toDec(numa).compareTo(DecimalHelper.toDec(numb));
        else if(!isPositivea && !isPositiveb){
            compare = -DecimalHelper.toDec(numa).compareTo(DecimalHelper.toDec(numb));
        }else{
            if(! isPositive(numa) )
                if(DecimalHelper.toDec(numb).compareTo(DecimalHelper.toDec("0")) == 0)
                    compare = 1;
            if(! isPositive(numb) )
                if(DecimalHelper.toDec(numa).compareTo(DecimalHelper.toDec("0")) == 0)
                    compare = -1;
        }
        return compare;
    }
}
