/*
 * Drives an editable grid of sales settlement lines awaiting tick-off against a receipt. The lines
 * come from the view bms_sa_settle_tick_v and are sorted by totalorder and then credate after each
 * retrieval. The user sets this-time amounts per row by typing, by double-click, or with
 * select-all, which spreads the receipt total typed in hov.thisrecmoney across rows in order.
 * on_itemvaluechange then derives the quantity for settype 1 rows, sets selectflag and keeps
 * selectedRows in step so SelectedRowRenderer can highlight them. updateTotals refreshes the
 * read-only toolbar fields, on_checkrow rejects bad amounts, and hov must be set before the
 * toolbar is built or any handler runs.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Bms_sa_set_tick_ste extends CSteModel {

    /**
     * Companion object that supplies the customer id, the extra where-clause, the receipt total
     * field and the mode switch used below; it is dereferenced without a null check throughout.
     */
    public Bms_sa_set_tick_hov hov ;
    /**
     * Points back to this instance so the listener and the double-click handlers read the current
     * row through the same object.
     */
    private Bms_sa_set_tick_ste self ;
    /**
     * Row indices, stored as decimal strings, of rows whose amount is non-zero; the renderer tests
     * membership with the same string form, so both sides must keep that format.
     */
    private ArrayList<String> selectedRows = new ArrayList<String>();

    /**
     * Read-only display of the sum of thistickmoney, filled by updateTotals.
     */
    private CNumberTextField receivedField = new CNumberTextField(2);
    /**
     * Read-only display of the sum of cantickmoney minus the sum of thistickmoney, filled by
     * updateTotals.
     */
    private CNumberTextField unpaidField = new CNumberTextField(2);

    /**
     * Flags the three working columns thistickqty, thistickmoney and selectflag with
     * setDbcolumn(false), and hooks a double-click listener onto the editor of the amount column.
     */
    public Bms_sa_set_tick_ste(CFrame pframe) {
        super(pframe, "待勾兑销售结算单");
        this.getDBColumnDisplayInfo("thistickqty").setDbcolumn(false);
        DBColumnDisplayInfo info = this.getDBColumnDisplayInfo("thistickmoney");
        info.getEditComponent().addMouseListener(new DoubleClickListener());
        info.setDbcolumn(false);

        DBColumnDisplayInfo selectinfo = this.getDBColumnDisplayInfo("selectflag");
        selectinfo.setDbcolumn(false);
        self = this;
    }

    /**
     * Toggles one row. A blank or zero amount is replaced by the full payable quantity and amount;
     * any other amount resets both to 0. The totals are then refreshed and the selection flag is
     * synced. For example, with cantickmoney 300 and an empty amount, the row becomes 300;
     * double-clicking again makes it 0.
     */
    public void doDoubleClick() {
        // 获得选中的行
        commitEdit();
        int row = self.getRow();
        String thistickmoney = getItemValue(row, "thistickmoney");
        String mercupinmoney = getItemValue(row, "cantickmoney");
        String qty = getItemValue(row, "cantickqty");
        String settype = getItemValue(row, "settype");
        // Only these four spellings count as unset; a value such as 0.0 falls to the reset branch.
        if (thistickmoney == null
                || thistickmoney.equals("")
                || thistickmoney.equals("0")
                || thistickmoney.equals("0.00")
        ) {
            setItemValue(row, "thistickqty", qty);
            setItemValue(row, "thistickmoney", mercupinmoney);
            if (settype!=null && "1".equals(settype)) {
                String pr = getItemValue(row, "unitprice");
                String result = DecimalHelper.divide(thistickmoney, pr, 6);
                setItemValue(row, "thistickqty", result);
            }
        } else {
            setItemValue(row, "thistickqty", "0");
            setItemValue(row, "thistickmoney", "0");
        }
        this.sumdbmodel.fireDatachanged();
        this.tableChanged(row);
        updateTotals();
        // Passing the new amount here marks the row selected only when that amount is non-zero.
        this.on_itemvaluechange(row, "thistickmoney", getItemValue(row, "thistickmoney"));
    }

    /**
     * Routes double clicks on the amount editor to doDoubleClick; single clicks and the other
     * mouse events are ignored.
     */
    final class DoubleClickListener implements MouseListener {
        private Bms_sa_set_tick_ste owner ;
        DoubleClickListener() {
            owner = Bms_sa_set_tick_ste.this;
        }

        public final void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                owner.self.doDoubleClick();
            }
        }

        public final void mouseEntered(MouseEvent e) {
        }

        public final void mouseExited(MouseEvent e) {
        }

        public final void mousePressed(MouseEvent e) {
        }

        public final void mouseReleased(MouseEvent e) {
        }
    }

    @Override
    public String getTablename() {
        return "bms_sa_settle_tick_v";
    }

    public String getSaveCommandString() {
        return "Bms_sa_set_tick_ste.保存待勾兑销售结算单";
    }

    /**
     * For the salerid lookup, limits choices to the customer held by hov and to the current user's
     * entry id by concatenating both into the filter text; other columns use the inherited filter.
     */
    @Override
    public String getHovOtherWheres(int columnnamestate, String columnname) {
        if (columnname.equals("salerid")) {
            return "customid = "
                    + hov.getCustomid()
                    + " and entryid="
                    + ClientUserManager.getCurrentUser().getEntryid();
        }
        return super.getHovOtherWheres(columnnamestate, columnname);
    }

    /**
     * Builds the second toolbar with the two read-only total fields, an editable receipt total
     * field, and select-all / select-none buttons whose action commands are handled in
     * on_actionPerformed.
     */
    protected JPanel createSecondtoolbar() {
        CToolbar toolbar = new CToolbar();
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        toolbar.add(new JLabel("本次收款金额："));
        receivedField.setPreferredSize(new Dimension(100, 27));
        receivedField.setEditable(false);
        toolbar.add(receivedField);
        toolbar.add(new JLabel("未勾兑金额："));
        unpaidField.setPreferredSize(new Dimension(100, 27));
        unpaidField.setEditable(false);
        toolbar.add(unpaidField);
        toolbar.add(new JLabel("本次收款总金额"));
        // The receipt total field is created here and stored on hov, so it exists only after this
        // toolbar has been built; the select-all and double-click paths read it.
        hov.thisrecmoney = new CNumberTextField(2);
        hov.thisrecmoney.setPreferredSize(new Dimension(100, 27));
        toolbar.add(hov.thisrecmoney);
        JButton select_button = new JButton("全选");
        select_button.setToolTipText("全选");
        select_button.setActionCommand("全选");
        select_button.addActionListener(this);
        select_button.setFocusable(false);
        toolbar.add(select_button);
        JButton select_no_button = new JButton("全不选");
        select_no_button.setToolTipText("全不选");
        select_no_button.setActionCommand("全不选");
        select_no_button.addActionListener(this);
        select_no_button.setFocusable(false);
        toolbar.add(select_no_button);
        panel.add(toolbar);
        return panel;
    }


    /**
     * Handles a change of thistickmoney on one row. It recomputes the quantity for settype 1 rows,
     * updates selectflag and selectedRows, and reinstalls the highlighting renderer; every call,
     * for any column, still reaches the inherited handler.
     */
    protected void on_itemvaluechange(int rowindex, String columnname, String newvalue) {
        if ("thistickmoney".equals(columnname)) {
            // 判断并且赋值
            String cantickmoney = getItemValue(rowindex, "cantickmoney");
            String settype = getItemValue(rowindex, "settype");
            if (settype!=null && "1".equals(settype)) {
                String thistickg = getItemValue(rowindex, "thistickmoney");
                String pr = getItemValue(rowindex, "unitprice");
                String finalresult = "";
                // An amount equal to the full payable copies cantickqty as is, so a full tick-off
                // never carries a rounding error from the division. Any other amount is divided by
                // unitprice to six places; for example, 100 at a price of 3 gives 33.333333.
                if (DecimalHelper.comparaDecimal(thistickg, cantickmoney) == 0) {
                    String cantickqty = getItemValue(rowindex, "cantickqty");
                    finalresult = cantickqty;
                }else {
                    finalresult = DecimalHelper.divide(thistickg, pr, 6);
                }
                setItemValue(rowindex, "thistickqty", finalresult);
                this.sumdbmodel.fireDatachanged();
                this.tableChanged(rowindex);
                updateTotals();
            }

            // The selection flag follows the amount passed in: non-empty and non-zero selects the
            // row, anything else deselects it.
            if ((newvalue != null && newvalue.length() > 0) && DecimalHelper.toDec(newvalue).compareTo(new BigDecimal("0")) != 0) {
                setItemValue(rowindex, "selectflag", "1");
                if (!selectedRows.contains(rowindex + "")) {
                    selectedRows.add(rowindex + "");
                }
            } else {
                setItemValue(rowindex, "selectflag", "0");
                if (selectedRows.contains(rowindex + "")) {
                    selectedRows.remove(rowindex + "");
                }
            }
            TableColumnModel columnmodel;
            TableColumn tableColumn;
            columnmodel = table.getColumnModel();
            // Puts a fresh SelectedRowRenderer on every visible column except the 行号 column after
            // each amount change, so highlighting follows the updated selectedRows.
            for (int j = 0; j < columnmodel.getColumnCount(); j++) {
                DBColumnDisplayInfo dbcolumndisplayinfo;
                tableColumn = columnmodel.getColumn(j);
                dbcolumndisplayinfo = (DBColumnDisplayInfo) formcolumndisplayinfos.elementAt(tableColumn.getModelIndex());
                //行号
                if (!dbcolumndisplayinfo.getColtype().equals("行号")) {
                    tableColumn.setCellRenderer(new SelectedRowRenderer(dbcolumndisplayinfo));
                }
            }
        }
        super.on_itemvaluechange(rowindex, columnname, newvalue);
    }

    /**
     * Paints rows listed in selectedRows with the table's selection background; other rows get the
     * colour from getCellColor as foreground, or black when it returns null.
     */
    final class SelectedRowRenderer extends PlainTablecellRender {
        private Bms_sa_set_tick_ste owner;

        public SelectedRowRenderer(DBColumnDisplayInfo dbcolumndisplayinfo) {
            super(dbcolumndisplayinfo);
            owner = Bms_sa_set_tick_ste.this;
        }

        public final Component getTableCellRendererComponent(JTable jtable, Object obj, boolean flag, boolean flag1, int i, int j) {
            Component comp = super.getTableCellRendererComponent(jtable, obj, flag, flag1, i, j);
            if (owner.selectedRows.contains(i + "")) {
                comp.setBackground(jtable.getSelectionBackground());
            } else {
                Color cellcolor;
                if ((cellcolor = owner.getCellColor(i, j)) == null) {
                    comp.setForeground(Color.BLACK);
                } else {
                    comp.setForeground(cellcolor);
                }
            }
            return comp;
        }
    }


    /**
     * Handles the 全选 / 全不选 buttons and the TICK_MDE_ACTION mode switch, then always passes the
     * action on to the superclass unless the mode switch is cancelled.
     */
    protected int on_actionPerformed(String action) {
        if (action.equals("全选")) {
            getTable().stopEdit();
            if (getRowCount() > 0) {
                getTable().setRowSelectionInterval(0, 0);
            }
            // Clears every row first, so the allocation below starts from a zero sum of
            // thistickmoney.
            for (int i = 0; i < getRowCount(); i++) {
                setItemValue(i, "thistickqty", "");
                setItemValue(i, "thistickmoney", "");
            }
            this.sumdbmodel.fireDatachanged();
            tableChanged();
            table.autoSize();

            // 判断本次收款金额和下面的未勾兑金额的关系
            String thismonry = hov.thisrecmoney.getText();

            // With no receipt total typed, every row simply takes its full payable quantity and
            // amount.
            if (thismonry == null || thismonry.equals("")) {
                for (int i = 0; i < getRowCount(); i++) {
                    String cantickqty = getItemValue(i, "cantickqty");
                    setItemValue(i, "thistickqty", cantickqty);
                    String cantickmoney = getItemValue(i, "cantickmoney");
                    setItemValue(i, "thistickmoney", cantickmoney);
                }
            } else {
                BigDecimal unpaidbig = new BigDecimal("0");
                // Allocates the typed total to rows in sorted order. The remainder is the total
                // minus the amounts already filled. A row whose payable fits gets all of it;
                // otherwise it gets the remainder and the loop stops once nothing is left.
                // Example: a total of 500 with rows payable 300 and 400 gives 300, then 200, then
                // stops.
                for (int i = 0; i < getRowCount(); i++) {
                    String sum = getSumdbmodel().sum("thistickmoney").toString();
                    sum = DecimalHelper.sub(thismonry, sum, 2);
                    // A remainder of zero or less ends allocation; later rows keep the empty value
                    // set above.
                    if (DecimalHelper.toDec(sum).compareTo(unpaidbig) <= 0) {
                        break;
                    }
                    String totalsxo = getItemValue(i, "cantickmoney");
                    if (DecimalHelper.toDec(sum).compareTo(DecimalHelper.toDec(totalsxo)) >= 0) {
                        // 本次勾兑金额勾兑数量
                        String cantickqty = getItemValue(i, "cantickqty");
                        setItemValue(i, "thistickqty", cantickqty);
                        String cantickmoney = getItemValue(i, "cantickmoney");
                        setItemValue(i, "thistickmoney", cantickmoney);
                        this.on_itemvaluechange(i, "thistickmoney", cantickmoney);
                        getTable().addRowSelectionInterval(i, i);
                    } else {
                        String qty = getItemValue(i, "settype");
                        if (qty!=null && "1".equals(qty)) {
                            String pr = getItemValue(i, "unitprice");
                            String result = DecimalHelper.divide(sum, pr, 6);
                            setItemValue(i, "thistickqty", result);
                        }
                        setItemValue(i, "thistickmoney", sum);
                        this.on_itemvaluechange(i, "thistickmoney", sum);
                        getTable().addRowSelectionInterval(i, i);
                    }
                    // Refreshes the model after each row, so the sum read at the top of the next
                    // pass includes this row's amount.
                    this.getDBtableModel().fireDatachanged();
                }
            }
            sumdbmodel.fireDatachanged();
            tableChanged();
            updateTotals();
            // Selects every row in the table, then re-runs the amount handler on each row so
            // selectflag and selectedRows match the final amounts.
            if (getRowCount() > 0) {
                getTable().setRowSelectionInterval(0, getRowCount() - 1);
            }
            for (int i = 0; i < getRowCount(); i++) {
                String thistickmoney = getItemValue(i, "thistickmoney");
                this.on_itemvaluechange(i, "thistickmoney", thistickmoney);
            }

        } else if (action.equals("全不选")) {
            // The variable names are swapped: flagid is the thistickqty column index and
            // selectflagid is the thistickmoney index.
            int flagid = dbmodel.getColumnindex("thistickqty");
            int selectflagid = dbmodel.getColumnindex("thistickmoney");
            // 把所有的本次勾兑金额和本次勾兑数量联动全部选中勾选,用到查找到所有的笔数
            for (int i = 0; i < getRowCount(); i++) {
                dbmodel.getRecordThunk(i).setdbValueAt(flagid, "1");
                dbmodel.getRecordThunk(i).setdbValueAt(selectflagid, "1");
            }
            for (int i = 0; i < getRowCount(); i++) {
                setItemValue(i, "thistickqty", "");
                setItemValue(i, "thistickmoney", "");
            }
            this.sumdbmodel.fireDatachanged();
            tableChanged();
            updateTotals();
            for (int i = 0; i < getRowCount(); i++) {
                dbmodel.getRecordThunk(i).setdbValueAt(flagid, "");
                dbmodel.getRecordThunk(i).setdbValueAt(selectflagid, "");
            }
            // Re-running the handler with the now empty amounts deselects each row and empties
            // selectedRows.
            for (int i = 0; i < getRowCount(); i++) {

                String thistickmoney = getItemValue(i, "thistickmoney");
                this.on_itemvaluechange(i, "thistickmoney", thistickmoney);
            }

        }
        else if(action.equals("TICK_MDE_ACTION")){
            getTable().stopEdit();
            int opt= JOptionPane.OK_OPTION;
            boolean hasvalue=false;
            // Looks for any row with a non-zero quantity; only then is the user asked to confirm,
            // because switching mode discards what was entered.
            for (int i = 0; i < getRowCount(); i++) {
                 String qty = getItemValue(i, "thistickqty");
                 if(DecimalHelper.toDec(qty).compareTo(DecimalHelper.toDec("0")) != 0){
                     hasvalue=true;
                     break;
                 }
            }
            if(hasvalue){
                opt=JOptionPane.showConfirmDialog(this.getParentFrame(),"已经填写相关结算数据，是否要切换模式重新填写","提示",JOptionPane.OK_CANCEL_OPTION);
            }
            // Cancelling the dialog returns 0 at once, so neither the mode switch nor the
            // superclass handler runs.
            if(opt!=JOptionPane.OK_OPTION){
                return 0;
            }
            // Marks the switch on hov before cancelling it, so hov can tell this exit apart from a
            // plain cancel.
            hov.isext=true;
            hov.onCancel();
        }

        return super.on_actionPerformed(action);
    }

    /**
     * After a retrieval, the old row indices in selectedRows no longer match the rows, so the set
     * is emptied before sorting. A sort failure is only printed, and the rows stay in retrieval
     * order.
     */
    protected void on_retrieved() {
        super.on_retrieved();
        selectedRows.clear();
        String sortstr = new String("totalorder:asc:credate:asc");
        try {
            dbmodel.sort(sortstr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.sumdbmodel.fireDatachanged();
        this.tableChanged();
        table.autoSize();
        updateTotals();
    }

    /**
     * A where-clause supplied by hov takes precedence; the inherited clause is used only when hov
     * returns null.
     */
    protected String getOtherWheres() {
        if (hov.getOtherwheres() != null) {
            return hov.getOtherwheres();
        } else {
            return super.getOtherWheres();
        }
    }

    /**
     * Works from the summary model's column sums. Example: payable 300.00 and ticked 120.50 give
     * unpaid 179.50. setScale(2) with no rounding mode throws ArithmeticException when a sum has
     * non-zero digits beyond two decimals, so amounts must stay at two places.
     */
    private void updateTotals() {
        // 计算结算单合计金额和欠款金额
        BigDecimal tickTotal = sumdbmodel.sum("thistickmoney");
        receivedField.setText(tickTotal.setScale(2).toPlainString());
        BigDecimal cantickTotal = sumdbmodel.sum("cantickmoney");
        BigDecimal unpaidTotal = cantickTotal.subtract(tickTotal).setScale(2);
        unpaidField.setText(unpaidTotal.toPlainString());
    }

    private static boolean isNonNegative(String numberText) {
        return DecimalHelper.toDec(numberText).compareTo(DecimalHelper.toDec("0")) >= 0;
    }

    /**
     * Validates one row before saving: a negative -1 result stops the row with a message,
     * otherwise the inherited check decides.
     */
    protected int on_checkrow(int rownum, DBTableModel pdbmodel) {
        String thistickmoney = getItemValue(rownum, "thistickmoney");
        String cantickmoney = getItemValue(rownum, "cantickmoney");

        String thisMoneyStr = thistickmoney;
        String canMoneyStr = cantickmoney;

        // Zero counts as non-negative on either side. If the signs differ and the entered amount
        // is not zero, it is cleared and the row is rejected.
        boolean signMatch = isNonNegative(thisMoneyStr) && isNonNegative(canMoneyStr)
                || !isNonNegative(thisMoneyStr) && !isNonNegative(canMoneyStr);
        if (!signMatch && DecimalHelper.toDec(thisMoneyStr).signum() != 0) {
            errorMessage("错误", "第" + (rownum + 1) + "行，'本次收款金额'和'可收款金额'的正负号必须相同！");
            setItemValue(rownum, "thistickmoney", "");
            return -1;
        } else {
            String thisMoneyLocal = thistickmoney;
            String canMoneyLocal = cantickmoney;
            int compareResult;
            boolean thisNonNegative = isNonNegative(thisMoneyLocal);
            boolean canNonNegative = isNonNegative(canMoneyLocal);
            // Compares by magnitude. For two non-negative values, a plain comparison is used. For
            // two negative values the comparison is negated: -30 against -20 gives -1, negated to
            // 1, so ticking 30 of a 20 credit is refused.
            if (thisNonNegative && canNonNegative) {
                compareResult = DecimalHelper.toDec(thisMoneyLocal).compareTo(DecimalHelper.toDec(canMoneyLocal));
            } else if (!thisNonNegative && !canNonNegative) {
                compareResult = -DecimalHelper.toDec(thisMoneyLocal).compareTo(DecimalHelper.toDec(canMoneyLocal));
            } else if (!isNonNegative(thisMoneyLocal)
                    && DecimalHelper.toDec(canMoneyLocal).compareTo(DecimalHelper.toDec("0")) == 0) {
                compareResult = 1;
            } else if (!isNonNegative(canMoneyLocal)
                    && DecimalHelper.toDec(thisMoneyLocal).compareTo(DecimalHelper.toDec("0")) == 0) {
                compareResult = -1;
            } else {
                compareResult = 1;
            }
            // Any positive compareResult means the entered amount exceeds the payable. The row is
            // rejected, but unlike the sign error the value is kept for the user to edit.
            boolean exceed = compareResult > 0;
            if (exceed) {
                infoMessage("提示", "第" + (rownum + 1) + "行，本次收款金额大于要收款的金额，请重新输入");
                return -1;
            }
        }
        return super.on_checkrow(rownum, pdbmodel);
    }

    /**
     * Double-click on a grid cell. A blank or zero amount on the current row is filled from the
     * receipt total, or with the full payable when no total is typed; any other amount is reset to
     * 0. Afterwards the selection flag and totals are refreshed.
     */
    public void on_doubleclick(int rowindex, int columnindex) {
        // 获得选中的行
        int row = self.getRow();
        String thistickmoney = getItemValue(row, "thistickmoney");
        if (thistickmoney == null
                || thistickmoney.equals("")
                || thistickmoney.equals("0")
                || thistickmoney.equals("0.00")
        ) {
            // 判断本次收款金额和下面的未勾兑金额的关系
            String thismonry = hov.thisrecmoney.getText();
            if (thismonry == null || thismonry.equals("")) {
                String cantickqty = getItemValue(rowindex, "cantickqty");
                setItemValue(rowindex, "thistickqty", cantickqty);
                String cantickmoney = getItemValue(rowindex, "cantickmoney");
                setItemValue(rowindex, "thistickmoney", cantickmoney);
            } else {
                // Gives the clicked row what is left of the typed total. For example, a total of
                // 500 with 450 already ticked leaves 50, so a row payable 300 receives 50.
                String sum = getSumdbmodel().sum("thistickmoney").toString();
                sum = DecimalHelper.sub(thismonry, sum, 2);
                BigDecimal unpaidbig = new BigDecimal("0");
                if (DecimalHelper.toDec(sum).compareTo(unpaidbig) <= 0) {
                    // Nothing is left to allocate, so the method returns before the final
                    // selection and totals refresh.
                    return;
                }
                String totalsxo = getItemValue(rowindex, "cantickmoney");

                if (DecimalHelper.toDec(sum).compareTo(DecimalHelper.toDec(totalsxo)) >= 0) {
                    // 本次勾兑金额勾兑数量
                    String cantickqty = getItemValue(rowindex, "cantickqty");
                    setItemValue(rowindex, "thistickqty", cantickqty);
                    String cantickmoney = getItemValue(rowindex, "cantickmoney");
                    setItemValue(rowindex, "thistickmoney", cantickmoney);
                    this.on_itemvaluechange(rowindex, "thistickmoney", getItemValue(rowindex, "cantickmoney"));
                    getTable().addRowSelectionInterval(rowindex, rowindex);
                } else {
                    String settype = getItemValue(rowindex, "settype");
                    if (settype!=null && "1".equals(settype)) {
                        String pr = getItemValue(rowindex, "unitprice");
                        String result = DecimalHelper.divide(sum, pr, 6);
                        setItemValue(rowindex, "thistickqty", result);
                    }
                    setItemValue(rowindex, "thistickmoney", sum);
                    this.on_itemvaluechange(rowindex, "thistickmoney", sum);
                    getTable().addRowSelectionInterval(rowindex, rowindex);
                }
                this.getDBtableModel().fireDatachanged();
            }
        } else {
            setItemValue(row, "thistickqty", "0");
            setItemValue(row, "thistickmoney", "0");
        }
        // Reads the amount back from the current row and passes it through the change handler, so
        // a reset to 0 also deselects the row and clears its highlight.
        thistickmoney = getItemValue(row, "thistickmoney");
        this.on_itemvaluechange(row, "thistickmoney", thistickmoney);
        this.sumdbmodel.fireDatachanged();
        this.tableChanged();
        updateTotals();
    }
}
