/*
 * Table model for the delivery lines that can be settled. Users enter a settlement quantity per
 * row by typing, double-clicking or using select-all, and the model derives the amount as unit
 * price times quantity. It keeps a list of rows with a nonzero quantity so a custom renderer can
 * highlight them, and it shows running totals in a second toolbar. The owning Bms_sa_tick_hov
 * calls on_checkrow for each row it is about to accept. It also supplies the where clause, and it
 * receives the cancel when the mode switches.
 */
package com.callebex.npbusi.saset.bms_sa_set.sa_tick;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * BMS销售由销售发货单生成结算单
 */

public class Bms_sa_tick_ste extends CSteModel {
    /**
     * Set only by Bms_sa_tick_hov; stays null when a Bms_sa_tick_frame builds the model, and the
     * mode-switch action dereferences it.
     */
    public Bms_sa_tick_hov hov;

    // 本次结算金额
    private CNumberTextField thisSettleAmount = new CNumberTextField(2);
    // 未结算金额
    private CNumberTextField unsettledAmount = new CNumberTextField(2);

    // 本次结算数量不为0的行号记录,渲染时这些行以选中背景色显示
    private ArrayList<String> selectedRows = new ArrayList<String>();

    private Bms_sa_tick_ste self;

    public Bms_sa_tick_ste(CFrame frame) {
        super(frame, "待勾兑销售发货单");
        // 计算列,设置“本次结算数量”和“本次结算金额”为计算列
        DBColumnDisplayInfo bci = getDBColumnDisplayInfo("thistickqty");
        // Both columns are user-entered or derived rather than stored, so they are marked
        // non-database columns.
        bci.setDbcolumn(false);
        bci = getDBColumnDisplayInfo("thistickmoney");
        bci.setDbcolumn(false);
        self = this;
    }

    public String getTablename() {
        return "bms_sa_tick_v";
    }

    public String getSaveCommandString() { return "Bms_sa_tick_ste.查询待勾兑销售发货单"; }

    protected void on_itemvaluechange(int row,String columnname,String value){
        if ("thistickqty".equals(columnname)) {
            //计算本次结算金额
            setItemValue(row,"thistickmoney",DecimalHelper.multi(getItemValue(row,"unitprice"),value,2));
            // 记录本次结算数量不为0的行
            if (value != null && value.length() > 0 && DecimalHelper.toDec(value).compareTo(new BigDecimal("0")) != 0) {
                if(!selectedRows.contains(row+"")){
                    selectedRows.add(row+"");
                }
            } else {
                if (selectedRows.contains(row+"")) {
                    selectedRows.remove(row+"");
                }
            }
            // 重新设置除行号列以外各列的渲染器,刷新高亮
            TableColumnModel columnmodel = table.getColumnModel();
            // Renderers are reinstalled on every quantity change, and the "行号" column keeps its
            // own renderer.
            for(int columnno=0; columnno<columnmodel.getColumnCount(); columnno++){
                TableColumn column = columnmodel.getColumn(columnno);
                DBColumnDisplayInfo cdi = (DBColumnDisplayInfo)formcolumndisplayinfos.elementAt(column.getModelIndex());
                String colname = cdi.getColtype();
                if (colname.equals("行号")) {
                    continue;
                }
                column.setCellRenderer(new HighlightCellRender(cdi));
            }
            sumdbmodel.fireDatachanged();
            tableChanged(row);
            // The totals are recomputed after fireDatachanged so the sums reflect the new amount.
            updateTotals();
        }
        super.on_itemvaluechange(row,columnname,value);
    }

    private void updateTotals () {
        // Example: settleable amounts summing to 1000.00 with 350.00 entered this time show 350.00
        // and 650.00.
        final BigDecimal totalthistickmoney = sumdbmodel.sum("thistickmoney");
        thisSettleAmount.setText(totalthistickmoney.toPlainString());
        final BigDecimal totalcantickmoney = sumdbmodel.sum("cantickmoney");
        BigDecimal unsettledmoney = totalcantickmoney.subtract(totalthistickmoney);
        unsettledAmount.setText(unsettledmoney.toPlainString());
    }

    /**
     * A zero quantity passes the sign rule whatever the sign of the settleable one. On a sign
     * failure the amount is cleared, which the magnitude failure below does not do.
     */
    protected int on_checkrow(int row, DBTableModel dbmodel) {
        // 本次结算数量的正负号必须与可结算数量一致，否则弹出Error
        String thistickqty = getItemValue(row,"thistickqty");
        // Sign rule: two values count as the same sign when both are non-negative or both are
        // negative, as decided by isNonNegative.
        String cantickqty = getItemValue(row,"cantickqty");
        boolean samesign = false;
        if (isNonNegative(thistickqty) && isNonNegative(cantickqty)) {
            samesign = true;
        } else if (!isNonNegative(thistickqty) && !isNonNegative(cantickqty)) {
            samesign = true;
        }
        // Example: a quantity of -3 against a settleable 5 fails here, while 0 against -5 passes
        // because its signum is 0.
        if(!samesign && DecimalHelper.toDec(thistickqty).signum() != 0){
            errorMessage("错误","第"+(row+1)+"行，'本次结算数量'和'可结算数量'的正负号必须相同！");
            setItemValue(row, "thistickmoney", "");
            return -1;
        }
        //本次结算数量的绝对值需要小于或等于可结算数量的绝对值
        cantickqty = getItemValue(row,"cantickqty");
        thistickqty = getItemValue(row,"thistickqty");
        boolean ispos = isNonNegative(thistickqty) && isNonNegative(cantickqty);//两者都非负
        boolean isneg = !(isNonNegative(thistickqty) || isNonNegative(cantickqty));//两者都为负
        int valc = 1;
        // Example: 7 against 5 gives compareTo 1, so the check fails; 5 against 5 gives 0 and
        // passes.
        if (ispos) {
            valc = DecimalHelper.toDec(thistickqty).compareTo(DecimalHelper.toDec(cantickqty));
        } else if (isneg){
            // Both values are negative, so the comparison is negated. Example: -7 against -5 gives
            // compareTo -1, negated to 1, so the row fails because the magnitude 7 exceeds 5.
            valc = -DecimalHelper.toDec(thistickqty).compareTo(DecimalHelper.toDec(cantickqty));
        } else {
            // 正负号不一致时,只有一方为0的情况单独处理
            if (!isNonNegative(thistickqty) && DecimalHelper.toDec(cantickqty).compareTo(DecimalHelper.toDec("0")) == 0 ) {
                valc = 1;
            } else if (!isNonNegative(cantickqty) && DecimalHelper.toDec(thistickqty).compareTo(DecimalHelper.toDec("0")) == 0){
                valc = -1;
            }
        }
        if (valc > 0) {
            infoMessage("提示", "第" + (row + 1) + "行，本次结算数量大于可结算的数量，请重新输入");
            return -1;
        }
        // Only a row that passes both rules reaches the base class check.
        return super.on_checkrow(row, dbmodel);
    }

    protected String getOtherWheres() {
        if (hov != null && hov.getOtherwheres() != null) {
            return hov.getOtherwheres();
        }
        return super.getOtherWheres();
    }

    //处理工具栏按钮动作
    protected int on_actionPerformed(String actionName) {
        // Copies the settleable quantity and amount into every row, then selects all rows when
        // there are any.
        if (actionName.equals("全选")) {
            getTable().stopEdit();
            for (int i = 0;i < getRowCount();i++) {
                setItemValue(i,"thistickqty",getItemValue(i,"cantickqty"));
                setItemValue(i,"thistickmoney",getItemValue(i,"cantickmoney"));
            }
            sumdbmodel.fireDatachanged();
            tableChanged();
            updateTotals();
            if (getRowCount() > 0) {
                getTable().setRowSelectionInterval(0,getRowCount()-1);
            }
        } else if (actionName.equals("全不选")) {
            // Each row's stored values are set to "1" before the cells are cleared. They are then
            // reset to "", so cells and stored values both end empty.
            int thisindex = dbmodel.getColumnindex("thistickqty");
            int mindex = dbmodel.getColumnindex("thistickmoney");
            for (int i = 0;i < getRowCount();i++) {
                dbmodel.getRecordThunk(i).setdbValueAt(thisindex, "1");
                dbmodel.getRecordThunk(i).setdbValueAt(mindex, "1");

                setItemValue(i,"thistickqty","");
                setItemValue(i,"thistickmoney","");

                dbmodel.getRecordThunk(i).setdbValueAt(thisindex, "");
                dbmodel.getRecordThunk(i).setdbValueAt(mindex, "");
            }
            getTable().setRowSelectionInterval(0,0);
            sumdbmodel.fireDatachanged();
            tableChanged();
            updateTotals();
        } else if (actionName.equals("TICK_MDE_ACTION")) {
            getTable().stopEdit();
            String thistickqty = "";
            boolean isuse = false;
            //检查是否已填写本次结算数量
            for (int i = 0;i < getRowCount();i++) {
                thistickqty = getItemValue(i, "thistickqty");
                // Only the first nonzero quantity matters; it is enough to ask before the user's
                // entries are thrown away.
                if (DecimalHelper.toDec(thistickqty).compareTo(DecimalHelper.toDec("0")) != 0) {
                	isuse = true;
                	break;
                }
            }
            // OK_CANCEL returns 0 for OK. Any other answer returns 0 right away, and the base
            // action handler is skipped.
            if (isuse && JOptionPane.showConfirmDialog(getParentFrame(),
                    "已经填写相关结算数据，是否要切换模式重新填写","提示",JOptionPane.OK_CANCEL_OPTION) != 0) {
            	return 0;
            }
            // The flag is set before onCancel so that it is already true when the dialog closes.
            hov.isext = true;
            hov.onCancel();

        }
        return super.on_actionPerformed(actionName);
    }

    /**
     * Builds two read-only fields, filled only by updateTotals.
     */
    protected JPanel createSecondtoolbar() {
        JPanel rp = new JPanel();
        rp.add(new JLabel("本次结算金额:"));
        thisSettleAmount.setPreferredSize(new Dimension(100,27));
        thisSettleAmount.setEditable(false);
        rp.add(thisSettleAmount);
        rp.add(new JLabel("未结算金额:"));
        unsettledAmount.setPreferredSize(new Dimension(100,27));
        unsettledAmount.setEditable(false);
        rp.add(unsettledAmount);
        return rp;
    }

    public void on_doubleclick(int row, int column) {
        // The current row from getRow decides the branch. A value of "0", "0.00" or empty counts
        // as unset and gets the settleable figures; anything else is zeroed.
        int trow = self.getRow();
        String val = getItemValue(trow, "thistickqty");
        if (val != null && !val.equals("") && !val.equals("0") && !val.equals("0.00")) {
            setItemValue(trow, "thistickqty", "0");
            setItemValue(trow, "thistickmoney", "0");
        } else {
            setItemValue(row, "thistickqty", getItemValue(row, "cantickqty"));
            setItemValue(row, "thistickmoney", getItemValue(row, "cantickmoney"));
        }
        //自动计算金额
        on_itemvaluechange(row,"thistickqty",getItemValue(row, "thistickqty"));
        sumdbmodel.fireDatachanged();
        tableChanged();
        updateTotals();
    }

    @Override
    protected void on_retrieved() {
        // Cleared before the base reload because the old row indexes would highlight the wrong
        // rows in the new data.
        selectedRows.clear();
        super.on_retrieved();
        sumdbmodel.fireDatachanged();
        tableChanged();
        table.autoSize();
        updateTotals();
    }

    /**
     * 
     * 判断数量是否非负
     */
    private static boolean isNonNegative(String val) {
        // Zero counts as non-negative, which is why a zero quantity passes the sign rule against
        // any positive settleable value.
        BigDecimal a = DecimalHelper.toDec(val);
        BigDecimal b = DecimalHelper.toDec("0");
        if (a.compareTo(b) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 高亮显示本次结算数量不为0的行
     */
    final class HighlightCellRender extends CSteModel.PlainTablecellRender{
        private Bms_sa_tick_ste outer = Bms_sa_tick_ste.this;
        public HighlightCellRender(DBColumnDisplayInfo _cdi){
            super(_cdi);
        }

        public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Rows with a nonzero quantity take the table's selection background. Other rows take
            // their foreground from getCellColor, falling back to black.
            if (outer.selectedRows.contains(row+""))
                c.setBackground(table.getSelectionBackground());
            else {
                Color color = outer.getCellColor(row, column);
                if (color == null)
                    c.setForeground(Color.BLACK);
                else
                    c.setForeground(color);
            }
            return c;
        }
    }    
    
    
}
