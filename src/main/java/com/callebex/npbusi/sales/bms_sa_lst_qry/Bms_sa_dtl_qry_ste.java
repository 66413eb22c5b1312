/*
 * Backs the sales shipment detail query with the view bms_sa_dtlqry_iodtl_v and limits its rows to
 * the current user's entry. It adds three actions: switching entry, reverse adjustment and
 * rollback of an adjustment. The reverse adjustment checks each selected row on screen and against
 * the database, and warns when a sales detail has output details left unselected. It then sends
 * one request and marks the rows adjusted when the reply is "+OK". Rollback checks two status
 * flags, sends a smaller request and clears the flag on success. Editing quantity or unit price
 * recomputes the line total before the superclass sees the change.
 */
package com.callebex.npbusi.sales.bms_sa_lst_qry;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

public class Bms_sa_dtl_qry_ste extends CSteModelAp {
    public Bms_sa_dtl_qry_ste(CFrame frame) {
        super(frame, "销售发货单");
    }

    /**
     * The screen query and the completeness check in the reverse adjustment both read this view.
     */
    @Override
    public String getTablename() {
        return "bms_sa_dtlqry_iodtl_v";
    }

    public String getSaveCommandString() {
        return "Bms_sa_dtl_qry_ste.销售发货单明细查询";
    }

    /**
     * Returns null after telling the user when the current user has no entry id. Otherwise the
     * entry filter comes first and the superclass's conditions are appended as returned.
     */
    @Override
    protected String getOtherWheres() {
        String cond;
        String entryid = ClientUserManager.getCurrentUser().getEntryid();
        if (entryid == null || entryid.length() == 0) {
            infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
            return null;
        }
        cond = "entryid = " + entryid;

        cond += super.getOtherWheres();
        return cond;
    }

    /**
     * Declares the two permission items that on_actionPerformed reads through getApvalue; only a
     * value of "1" lets the matching action run.
     */
    public Vector<Apinfo> getParamapinfos() {
        Vector<Apinfo> v = new Vector<Apinfo>();
        v.add(new Apinfo("红冲调整", ""));
        v.add(new Apinfo("回退调整", ""));
        return v;
    }

    @Override
    protected int on_actionPerformed(String actionName) {
        // The entry chooser opens over this model's frame; action names not handled here fall
        // through to the superclass at the end.
        if (actionName.equals("切换独立单元")) {
            Entrychose.setUserEntryInfo(frame);
            return 0;
        } else if (actionName.equals("红冲调整")) {
            if ("1".equals(getApvalue("红冲调整"))) {

                Bms_sa_dtl_qry_ste ste = this;
                // Pending cell edits are committed first, so the quantity and total read below are
                // the values shown on screen.
                ste.commitEdit();

                // paramCmd carries only sales detail ids, while paramCmdtest carries output detail
                // id, quantity and line total for each row. Both are keyed by the row's position n
                // in the selection, not by its table row.
                ParamCommand paramCmd = new ParamCommand();
                ParamCommand paramCmdtest = new ParamCommand();

                //检查是否选择了多行
                int[] rows = ste.getTable().getSelectedRows();
                if (rows.length == 0) {
                    ste.infoMessage("提示", "请选择要调整的单据！~");
                    return 0;
                }

                ste.tableChanged();
                //获取销售明细ID集合
                HashSet<String> set = new HashSet<String>();
                //获取销售明细ID对应的出库明细ID集合
                List<String> iodtlIdList = new ArrayList<String>();

                //对每行进行判断
                for (int n = 0; n < rows.length; n++) {
                    // Any failing check ends the whole action before anything is sent, so a
                    // request is built only when every selected row passes. Row numbers in
                    // messages are rows[n] + 1 because table rows count from zero.
                    String salesdtlid = ste.getItemValue(rows[n], "salesdtlid");
                    String iodtlid = ste.getItemValue(rows[n], "iodtlid");
                    //如果出库明细ID为空则不允许红冲
                    if (iodtlid == null || "".equals(iodtlid)) {
                        ste.infoMessage("提示", "第 " + (rows[n] + 1) + " 行 没有对应的出库单明细 ");
                        return 0;
                    }
                    //是否可红冲数量
                    String goodsqty = ste.getItemValue(rows[n], "goodsqty");
                    //调整数量必须大于0
                    if (DecimalHelper.comparaDecimal(goodsqty, "0") <= 0) {
                        ste.infoMessage("提示", "调整数量必须大于0");
                        return 0;
                    }
                    //修改过的行，数量不能大于原发货数量
                    if (ste.getdbStatus(rows[n]) == 2) {
                        // Rows with db status 2 have been edited, so their quantity is compared
                        // with the stored output quantity. For example, an edited 12 against a
                        // stored 10 is put back to 10 and the action stops. If the lookup returns
                        // no row, the check is skipped.
                        String sql = "select dtlgoodsqty from bms_st_io_dtl where iodtlid = " + iodtlid;
                        RemotesqlHelper rsh = new RemotesqlHelper();
                        DBTableModel dbTableModel;
                        try {
                            dbTableModel = rsh.doSelect(sql, 0, 1);
                            if (dbTableModel.getRowCount() > 0) {
                                String dtlgoodsqty = dbTableModel.getItemValue(0, "dtlgoodsqty");
                                if (DecimalHelper.toDec(goodsqty).compareTo(DecimalHelper.toDec(dtlgoodsqty)) > 0) {
                                    ste.setItemValue(rows[n], "goodsqty", dtlgoodsqty);
                                    ste.infoMessage("提示", "第 " + (rows[n] + 1) + " 行 数量大于原发货数量，不能调整 ");
                                    return 0;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ste.infoMessage("提示", "第 " + (rows[n] + 1) + " 行 查询原发货数量失败:" + e.getMessage());
                            return 0;
                        }
                    }
                    //是否调整过
                    String correctflag = ste.getItemValue(rows[n], "correctflag");
                    String total_line = ste.getItemValue(rows[n], "total_line");
                    // correctflag "2" marks a reversal record and "1" a row already adjusted; both
                    // block the action.
                    if (correctflag.equals("2")) {
                        ste.infoMessage("提示", "\"冲单\"不允许再作调整！~");
                        return 0;
                    } else if (correctflag.equals("1")) {
                        ste.infoMessage("提示", "已经调整过，不允许再作调整！~");
                        return 0;
                    }
                    // The set keeps each sales detail once for the completeness check below, while
                    // iodtlIdList keeps every selected output detail.
                    set.add(salesdtlid);
                    iodtlIdList.add(iodtlid);
                    paramCmd.addParam("salesdtlid" + n, salesdtlid);
                    paramCmdtest.addParam("iodtlid_" + n, iodtlid);
                    paramCmdtest.addParam("goodsqty_" + n, goodsqty);
                    paramCmdtest.addParam("total_line_" + n, total_line);
                }

                //判断选择的销售明细ID在对应的出库明细ID是否可以全部调整
                for (String salesdtlidCheck : set) {
                    //根据销售明细ID取出对应的出库明细
                    String sql2 = "select iodtlid from bms_sa_dtlqry_iodtl_v where salesdtlid = " + salesdtlidCheck;
                    // For each selected sales detail, all of its output details are fetched from
                    // the view with an effectively unlimited row range.
                    RemotesqlHelper rsh2 = new RemotesqlHelper();
                    DBTableModel dbTableModel2 = new DBTableModel();
                    try {
                        dbTableModel2 = rsh2.doSelect(sql2, 0, Integer.MAX_VALUE - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ste.infoMessage("提示", "查询出库细单失败:" + e.getMessage());
                        return 0;
                    }
                    // Only sales details with more than one output detail are checked. The inner
                    // loop sets canCorrect when a fetched output detail matches none of the
                    // selected ones. For example, with 5, 6 and 7 fetched and 5 and 6 selected, it
                    // stops at 7, and iodtlDb holds "5,6,7," for the warning text.
                    if (dbTableModel2 != null && dbTableModel2.getRowCount() > 1) {
                        String iodtlDb = "";
                        boolean canCorrect = false;
                        for (int n = 0; n < dbTableModel2.getRowCount(); n++) {
                            iodtlDb += dbTableModel2.getItemValue(n,"iodtlid")+",";
                            for (int m = 0; m < iodtlIdList.size(); m++) {
                                if (dbTableModel2.getItemValue(n, "iodtlid").equals(iodtlIdList.get(m))) {
                                    break;
                                } else if (!dbTableModel2.getItemValue(n, "iodtlid").equals(iodtlIdList.get(m)) && m == iodtlIdList.size() - 1) {
                                    canCorrect = true;
                                    break;
                                }
                            }
                            if (canCorrect) {
                                break;
                            }
                        }
                        if (canCorrect) {
                            // Declining or closing the dialog ends the action with nothing sent;
                            // confirming moves on to the next sales detail.
                            int n = JOptionPane.showConfirmDialog(
                                    ste.frame,
                                    "销售细单ID为:" + salesdtlidCheck + "对应出库细单有:" + iodtlDb + "多条，目前没有完全选择进行红冲，一旦红冲后其它出库细单对应的此销售细单不可再次红冲，是否继续？",
                                    "提示",
                                    JOptionPane.YES_NO_OPTION);
                            if (n == JOptionPane.CLOSED_OPTION || n != JOptionPane.YES_OPTION) {
                                return 0;
                            }
                        }
                    }

                }

                // The request order is fixed: the command string, the sales detail ids, an empty
                // parameter command, then the per-row output details. Success is judged only by
                // whether the first reply command starts with "+OK"; any other reply text is shown
                // as it is.
                ClientRequest clientRequest = new ClientRequest();
                ServerResponse sr = null;

                clientRequest.addCommand(new StringCommand("BMSSALSTQTY_销售单明细查询:发出应收调整"));
                clientRequest.addCommand(paramCmd);
                clientRequest.addCommand(new ParamCommand());
                clientRequest.addCommand(paramCmdtest);
                try {
                    sr = SendHelper.sendRequest(clientRequest);
                    StringCommand strcmd = (StringCommand) sr.commandAt(0);
                    if (strcmd.getString().startsWith("+OK")) {
                        ste.infoMessage("提示", "调整完成！~");
                        // After success, every selected row is flagged as adjusted and its db
                        // status is reset to 0, so it is no longer treated as edited.
                        for (int n = 0; n < rows.length; n++) {
                            ste.setItemValue(rows[n], "correctflag", "1");
                            ste.tableChanged();
                            ste.setdbStatus(rows[n], 0);
                        }
                    } else {
                        ste.infoMessage("提示", strcmd.getString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ste.infoMessage("提示", "调整失败:" + e.getMessage());
                }

            } else {
                infoMessage("提示", "没有权限！");
            }
            return 0;
        } else if (actionName.equals("回退调整")) {
            if ("1".equals(getApvalue("回退调整"))) {
                rollbackAdjust();
            } else {
                infoMessage("提示", "没有权限！");
            }
            return 0;
        }

        return super.on_actionPerformed(actionName);
    }

    /**
     * Unlike the reverse adjustment, this neither commits edits nor queries the database. Each
     * selected row must have usestatus "1" and correctflag "1", and the first row that fails stops
     * the action before anything is sent.
     */
    private void rollbackAdjust() {
        ParamCommand paramCmd = new ParamCommand();

        int[] rows = getTable().getSelectedRows();
        if (rows.length == 0) {
            infoMessage("提示", "请选择要调整的单据！~");
            return;
        }
        for (int n = 0; n < rows.length; n++) {
            String usestatus = getItemValue(rows[n], "usestatus");
            String settleflag = getItemValue(rows[n], "settleflag");
            String correctflag = getItemValue(rows[n], "correctflag");
            String salesdtlid = getItemValue(rows[n], "salesdtlid");
            if (!usestatus.equals("1")) {
                infoMessage("提示", "请选择正式单据！~");
                return;
            } else if (!correctflag.equals("1")) {
                infoMessage("提示", "只有\"原单\"才需要回退调整！~");
                return;
            }
            paramCmd.addParam("salesdtlid" + n, salesdtlid);
        }
        ClientRequest clientRequest = new ClientRequest();
        ServerResponse sr = null;
        // Sends the command string and the sales detail ids keyed salesdtlid0, salesdtlid1 and so
        // on. On "+OK" the rows go back to correctflag "0" and db status 0.
        clientRequest.addCommand(new StringCommand("BMSSALSTQTY_销售单明细查询:回退调整"));
        clientRequest.addCommand(paramCmd);
        try {
            sr = SendHelper.sendRequest(clientRequest);
            StringCommand strcmd = (StringCommand) sr.commandAt(0);
            if (strcmd.getString().startsWith("+OK")) {
                infoMessage("提示", "回退调整完成！~");
                for (int n = 0; n < rows.length; n++) {
                    setItemValue(rows[n], "correctflag", "0");
                    setdbStatus(rows[n], 0);
                }
            } else {
                infoMessage("提示", strcmd.getString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            infoMessage("提示", "回退调整失败:" + e.getMessage());
        }
    }

    /**
     * Keeps total_line equal to quantity times unit price at scale 2, whichever of the two is
     * edited; for example, 3 × 2.50 gives 7.50. The superclass then handles the change as usual.
     */
    @Override
    protected void on_itemvaluechange(int row, String fldname, String value) {
        if (fldname.equals("unitprice")) {
            String goodsqty = getItemValue(row, "goodsqty");
            String lineTotal = DecimalHelper.multi(goodsqty, value, 2);
            setItemValue(row, "total_line", lineTotal);
        } else if (fldname.equals("goodsqty")) {
            String unitprice = getItemValue(row, "unitprice");
            String lineTotal = DecimalHelper.multi(unitprice, value, 2);
            setItemValue(row, "total_line", lineTotal);
        }
        super.on_itemvaluechange(row, fldname, value);
    }
}
