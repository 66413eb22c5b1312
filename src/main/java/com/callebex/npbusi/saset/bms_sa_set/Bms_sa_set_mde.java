/*
 * Client-side master/detail model for sales settlement documents, with master and detail rows
 * linked by sasettleid. on_actionPerformed maps each toolbar or popup action string to a workflow:
 * generating details from delivery documents, confirm, roll back, void, invoice generation, text
 * export, clearing export flags, receipts, red reversal and spreadsheet import. Most workflows
 * build a ClientRequest from string, param and data commands, send it through SendHelper, and
 * write the server's per-row results back into the master or detail table model. Confirm, roll
 * back and void first require every master row to be saved (dbStatus 0). A save can lead into
 * invoice generation unless on_beforesave saw deleted-status detail rows and set detailDirty.
 */
package com.callebex.npbusi.saset.bms_sa_set;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.dataimport.ExcelFilter;
import com.callebex.npbusi.dataimport.ImpHelper;
import com.callebex.npbusi.saset.bms_sa_set.bms_sa_set_confirm.Bms_sa_set_confirm_hov;
import com.callebex.npbusi.saset.bms_sa_set.sa_tick.Bms_sa_tick_hov;
import com.callebex.npbusi.saset.bms_sa_set.sa_tick_mde.Bms_sa_tick_mde_hov;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.CreateInvnoDialog;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpSaDbHelper;
import com.callebex.pubsrv.hov.bms_sa_inv_info_hov.Bms_sa_inv_info_hov;
import com.callebex.pubsrv.mpcsprodHelper;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Keeps the entry id and name used in queries and server commands, the last opened tick dialog,
 * and the detailDirty flag that on_beforesave and on_save share. All row data lives in the master
 * and detail models created by the two factory methods below.
 */
public class Bms_sa_set_mde extends CMdeModelAp {

    /**
     * Entry id of the logged-in user. It is set in the constructor and again after a successful
     * entry switch, and it is sent as a trailing string command on confirm and roll back. It also
     * filters the tick-dialog queries.
     */
    private String entryid = "";

    /**
     * Display name that goes with entryid. It is refreshed together with entryid.
     */
    private String entryname = "";

    /**
     * 保存前细单中是否有状态为3的记录，有则保存后不提示生成发票
     */
    private boolean detailDirty = false;


    /**
     * 获取单位编号
     *
     * @return
     */
    public String getEntryid() {
        return entryid;
    }


    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }


    public String getEntryname() {
        return entryname;
    }


    public void setEntryname(String entryname) {
        this.entryname = entryname;
    }


    /**
     * The base constructor runs first, so the models it builds exist before the entry fields are
     * copied from the current user.
     */
    public Bms_sa_set_mde(CFrame pframe, String runpath) {
        super(pframe, runpath);
        this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
        this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
    }


    /**
     * Returns the concrete master type. on_actionPerformed casts getMasterModel() to
     * Bms_sa_set_master to call gensasettle, so that cast depends on this return type.
     */
    protected CMasterModel createMastermodel() {
        return new Bms_sa_set_master(this.frame, this);
    }


    /**
     * Returns the concrete detail type. The casts to Bms_sa_set_detail for gensasettledtl depend
     * on this return type.
     */
    protected CDetailModel createDetailmodel() {
        return new Bms_sa_set_detail(this.frame, this);
    }


    /**
     * Master and detail name the same column, so detail rows belong to the master row with the
     * same sasettleid value.
     */
    @Override
    public String getMasterRelatecolname() {
        return "sasettleid";
    }


    @Override
    public String getDetailRelatecolname() {
        return "sasettleid";
    }


    /**
     * Server command name for a normal save. It follows the same class-dot-action form as the
     * other command strings sent from this model.
     */
    public String getSaveCommandString() {
        return "Bms_sa_set_mde.保存销售结算单";
    }


    /**
     * 获取权限列表
     *
     * @return
     */
    public Vector<Apinfo> getParamapinfos() {
        // These names are the keys that getApvalue looks up elsewhere in this class, and a value
        // of "1" means the permission is granted. Nine entries are always listed.
        Vector<Apinfo> vct = new Vector<Apinfo>();
        vct.add(new Apinfo("自动确定结算单", ""));
        vct.add(new Apinfo("确定后准许出库配货", ""));
        vct.add(new Apinfo("确定后自动出库配货", ""));
        vct.add(new Apinfo("确定后自动记保管账", ""));
        vct.add(new Apinfo("清除导出标志", ""));
        vct.add(new Apinfo("禁止确定", ""));
        vct.add(new Apinfo("禁止回退确定", ""));
        vct.add(new Apinfo("禁止作废", ""));
        vct.add(new Apinfo("勾兑模式", ""));
        // The two receipt permissions are offered only when the product configuration returns
        // exactly "1". The invoice auto-increment permission is appended last in both cases.
        String ret = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(), "prod202003");
        if (ret.equals("1")) {
            vct.add(new Apinfo("回执确认", ""));
            vct.add(new Apinfo("取消回执", ""));
        }
        vct.add(new Apinfo("发票号是否自动递增生成", ""));
        return vct;
    }


    /**
     * Each action in the first if/else chain returns its own code and never reaches the base
     * class. Menu commands, receipt actions, red reversal, template export and import fall through
     * to super.on_actionPerformed at the end. A return of -1 marks a missing permission or a
     * precondition that failed.
     */
    @Override
    protected int on_actionPerformed(String actionString) {
        if (actionString.equals("由销售发货单生成")) {
            // Details can only be generated into an existing master row that has a customer and a
            // sales mode. Each check below stops with a message and returns 0.
            int masterrow = this.getMasterModel().getRow();
            if (masterrow < 0) {
                this.errorMessage("错误", "请手工新增总单后再由销售发货单生成！");
                return 0;
            }
            // 只有临时状态单据才可以由发货单生成
            String usestatus = this.getMasterModel().getItemValue(masterrow, "usestatus");
            if (!usestatus.equals("2")) {
                this.errorMessage("错误", "只有临时状态的总单记录才能由销售发货单生成！");
                return 0;
            }

            // A row that is still unchanged is given status 2, so it counts as unsaved. The
            // confirm and roll back paths then refuse to run until the generated details are
            // saved.
            if (this.getMasterModel().getdbStatus(masterrow) == 0) {
                this.getMasterModel().setdbStatus(masterrow, 2);
            }

            String customid = this.getMasterModel().getItemValue(masterrow, "customid");
            if (customid == null || customid.equals("")) {
                this.errorMessage("错误", "请选择客户后再由销售发货单生成！");
                return 0;
            }

            String sa_mode = this.getMasterModel().getItemValue(masterrow, "sa_mode");
            if (sa_mode == null || sa_mode.equals("")) {
                this.errorMessage("错误", "请设置销售模式后再由销售发货单生成！");
                return 0;
            }

            // The temporary primary key comes from master row 0 of the table model. It is handed
            // to gensasettledtl so that the new detail rows carry the id they will be saved under.
            String sasettleid = this.getMasterModel().getDBtableModel().getTmppkid(0);

            TickResult result;
            // The matching-mode permission chooses which dialog opens first. Either dialog can
            // still hand over to the other one through the ext flag.
            if ("1".equals(this.getApvalue("勾兑模式"))) {
                result = doTickMde(masterrow, customid, sa_mode);
            }
            else {
                result = doTickSte(masterrow, customid, sa_mode);
            }
            // The loop keeps switching dialogs while the last one reports ext. Example: the simple
            // dialog returns ext=true and mde=false, so doTickMde opens next. If that dialog
            // returns ext=false, the loop ends with an mde result. tickHov always holds the dialog
            // that produced the final result.
            while (result.ext) {
                //如果切换到勾兑模式
                if (!result.mde) {
                    result = doTickMde(masterrow, customid, sa_mode);
                }
                else {
                    result = doTickSte(masterrow, customid, sa_mode);
                }
            }
            // A null model means the dialog was cancelled, and nothing is generated.
            if (result.model != null) {
                // In matching mode only the detail model is filled, from the dialog's own
                // master/detail model. In the simple mode the master row is filled from the picked
                // table first, and then the details are filled.
                if (result.mde) {
                    CMdeModel mde = ((Bms_sa_tick_mde_hov)tickHov).getMdemodel();
                    ((Bms_sa_set_detail)this.getDetailModel()).gensasettledtl(mde, sasettleid);
                    this.getDetailModel().tableChanged();
                    this.getMasterModel().tableChanged();
                }
                else {
                    CTable ticktable = ((Bms_sa_tick_hov)tickHov).getTable();
                    ((Bms_sa_set_master)this.getMasterModel()).gensasettle(ticktable);
                    ((Bms_sa_set_detail)this.getDetailModel()).gensasettledtl(ticktable, sasettleid);
                    this.getDetailModel().tableChanged();
                    this.getMasterModel().tableChanged();
                }

                // Only the last detail row gets its invalid, correction and tax-export flags reset
                // to "0". Rows generated before it keep whatever values gensasettledtl set.
                this.getDetailModel().setItemValue(this.getDetailModel().getRowCount() - 1, "invalidflag", "0");
                this.getDetailModel().setItemValue(this.getDetailModel().getRowCount() - 1, "correctflag", "0");
                this.getDetailModel().setItemValue(this.getDetailModel().getRowCount() - 1, "taxflag", "0");

            }
            return 0;
        }
        else if (actionString.equals("确定")) {
            // Confirm is blocked only when the permission is exactly "1". Otherwise confirmSettle
            // runs with allowConfirm=true.
            if ("1".equals(this.getApvalue("禁止确定"))) {
                this.infoMessage("提示", "对不起，您没有权限执行该操作！");
                return -1;
            }
            this.confirmSettle(true);
            return 0;
        }
        else if (actionString.equals("回退确定")) {
            if ("1".equals(this.getApvalue("禁止回退确定"))) {
                this.infoMessage("提示", "对不起，您没有权限执行该操作！");
                return -1;
            }
            //1.非保存状态不能回退，应先保存
            if (this.getMasterModel().getRow() < 0) {
                return 0;
            }
            if (this.getMasterModel().getRow() == this.getMasterModel().getDBtableModel().getRowCount()) {
                return 0;  //没行选中
            }
            for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
                if (this.getMasterModel().getdbStatus(i) != 0) {
                    this.errorMessage("错误", "没有保存不能回退确定,请先保存!");
                    return 0;
                }
            }
            //在总单中取选中的位置
            int[] rowsnos = this.getMasterModel().getTable().getSelectedRows();
            if (rowsnos.length <= 0) {
                this.infoMessage("", "请先选择需要确定的结算单！");
                return 0;
            }

            //2.细单处理
            int i;
            // The same past-the-end check is applied to the detail cursor before the selected
            // detail rows are inspected.
            if (this.getDetailModel().getRow() < 0) {
                return 0;
            }
            if (this.getDetailModel().getRow() == this.getDetailModel().getDBtableModel().getRowCount()) {
                return 0;
            }

            int[] rows = this.getDetailModel().getTable().getSelectedRows();
            int rowlen = rows.length;
            // The first selected row may not be the table's last row. If the highest selected
            // index equals the model row count, rowlen drops it, so only real model rows are
            // checked below.
            if (this.getDetailModel().getTable().getSelectedRow() == this.getDetailModel().getTable().getRowCount() - 1) {
                this.errorMessage("错误", "选中行错误,请重新选择!");
                return 0;
            }
            if (rows[rows.length - 1] == this.getDetailModel().getRowCount()) {
                rowlen--;
            }
            // Each checked detail row must be saved and must have correctflag empty or "0". An
            // empty value is treated as "0", so rows that are part of a correction chain block the
            // roll back.
            for (i = 0; i < rowlen; i++) {
                if (this.getDetailModel().getdbStatus(rows[i]) != 0) {
                    this.errorMessage("错误", "第" + (rows[i] + 1) + "行细单没有保存不能回退,请先保存!");
                    return 0;
                }
                String correctflag;
                correctflag = this.getDetailModel().getItemValue(rows[i], "correctflag");
                if ("".equals(correctflag)) {
                    correctflag = "0";
                }
                if (!correctflag.equals("0")) {
                    this.errorMessage("错误", "原单、冲单、新单不允许回退，请检查第" + (rows[i] + 1) + "行细单！");
                    return 0;
                }
            }

            // One row is collected per selected master. Each must have usestatus "1", and its
            // sasettleid goes into the settle model sent to the server.
            DBTableModel dbtable = this.buildSettleModel();
            for (int j = 0; j < rowsnos.length; j++) {
                String sasettleid = this.getMasterModel().getItemValue(rowsnos[j], "sasettleid");
                if (!"1".equals(this.getMasterModel().getItemValue(rowsnos[j], "usestatus"))) {
                    this.errorMessage("错误", "结算单ID为" + sasettleid + "的结算单不是正式状态，不能回退确定！");
                    return 0;
                }

                RemotesqlHelper sqlhelper = new RemotesqlHelper();
                // Looks for sales detail lines linked to this settlement through the
                // settle-to-sales table. A line matches when the sales document mode is 2, the
                // line's stock flag is 1 and the sales type is 1. Any row returned stops the roll
                // back.
                String sqlstr = "select a.sasettleid from bms_sa_settle_dtl a,bms_sa_doctoset b ,bms_sa_dtl c,bms_sa_doc d "
                        +
                        " where a.sasettledtlid=b.sasettledtlid and b.salesdtlid=c.salesdtlid "
                        +
                        " and c.salesid=d.salesid"
                        +
                        " and nvl(d.fix_mode,0)=2"
                        +
                        " and nvl(c.stioflag,0)=1"
                        +
                        " and nvl(d.satypeid,0) = 1"
                        +
                        "and a.sasettleid=" + sasettleid + " ";
                DBTableModel model;
                try {
                    // Only whether any row comes back matters, so a single row is requested. A
                    // query failure also stops the whole roll back.
                    model = sqlhelper.doSelect(sqlstr, 0, 1);
                    if (model.getRowCount() > 0) {
                        this.infoMessage("提示！", "结算单ID为" + sasettleid + "的结算单对应的销售单为先结后配模式，并且已出库记账，不能回退确定！");
                        return 0;
                    }
                }
                catch (Exception e) {
                    this.errorMessage("错误", e.getMessage());
                    e.printStackTrace();
                    return 0;
                }
                dbtable.appendRow();
                dbtable.setItemValue(dbtable.getRowCount() - 1, "sasettleid", sasettleid);
            }

            // Request order: command name, the settle ids as a data command, then the entry id.
            // The result columns 2 to 5 are applied to the master rows; in buildSettleModel's
            // layout those are usestatus, confirmmanid, confirmmanname and confirmdate.
            ClientRequest clientrequest = new ClientRequest();
            StringCommand comd_1 = new StringCommand("Bms_sa_set_mde.销售结算单回退确定");
            DataCommand dbcomm = new DataCommand();
            dbcomm.setDbmodel(dbtable);
            clientrequest.addCommand(comd_1);
            clientrequest.addCommand(dbcomm);
            clientrequest.addCommand(new StringCommand(this.getEntryid()));

            this.setWaitCursor();
            ServerResponse serverresponse = null;
            try {
                serverresponse = SendHelper.sendRequest(clientrequest);
                // The return value is ignored here. If the server answers Again, applySaveResults
                // asks the user and runs confirmSettle(false) itself, even though this call came
                // from roll back.
                this.applySaveResults(serverresponse, "回退确定", 2, 5, 1);
            }
            catch (Exception ex) {
                this.errorMessage("错误", "回退确定不成功原因:" + ex.getMessage());
                ex.printStackTrace();
                return 0;
            }
            finally {
                this.setDefaultCursor();
            }
            return 0;
        }
        else if (actionString.equals("作废")) {
            // Voiding is blocked only when the permission is exactly "1". voidSettle does its own
            // saved-state checks.
            if ("1".equals(this.getApvalue("禁止作废"))) {
                this.infoMessage("提示", "对不起，您没有权限执行该操作！");
                return -1;
            }
            // 作废
            this.voidSettle();
            return 0;
        }
        else if (actionString.equals("生成发票")) {
            // 生成发票
            this.generateInvoice();
            return 0;
        }
        else if (actionString.equals("导出金穗")) {
            // 导出金穗
            JPopupMenu ppm = createMenu(this, false);
            ppm.show(this.frame.getRootPane().getContentPane(), 450, 43);
            return 0;
        }
        else if (actionString.equals("切换独立单元")) {
            // 切换独立单元
            if (this.mastermodel.getModifiedDbmodel().getRowCount() > 0) {
                this.infoMessage("提示", "有尚未保存的数据，请先作保存！");
                return -1;
            }
            if (Entrychose.setUserEntryInfo(this.frame)) {
                this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
                this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
                this.getMasterModel().doRetrieve("1=2");
            }
            return 0;
        }
        else if (actionString.equals("清除导出标志")) {
            // 清除导出标志
            if (this.getApvalue("清除导出标志").equals("1")) {
                JPopupMenu ppm = createMenu(this, true);
                ppm.show(this.frame.getRootPane().getContentPane(), 550, 43);
                return 0;
            }
            else {
                this.infoMessage("提示", "您没有权限执行该操作！");
                return -1;
            }
        }

        // These four commands come from the popup items and continue to super.on_actionPerformed
        // after they are handled.
        if (actionString.equals("doc_doClear")) { //按总单清空
            clearExportFlag("1");
        }
        else if (actionString.equals("dtl_doClear")) { //按细单清空
            clearExportFlag("0");
        }
        else if (actionString.equals("doc_doImp")) { //按总单导出
            // masterrow here is the number of loaded master rows, not the selection. An empty list
            // is rejected, and exportFile checks the actual selection.
            int masterrow = this.getMasterModel().getRowCount();
            if (masterrow <= 0) {
                this.infoMessage("提示", "请选择结算总单导出金穗！");
                return -1;
            }
            exportFile("1");
        }
        else if (actionString.equals("dtl_doImp")) { //按细单导出
            int masterrow = this.getMasterModel().getRowCount();
            if (masterrow <= 0) {
                this.infoMessage("提示", "请选择结算细单导出金穗！");
                return -1;
            }
            exportFile("0");
        }
        // Receipt confirmation stamps status "1", the current user id and today's date as
        // yyyy-MM-dd on the current master row. It skips the stamping when the row is already
        // confirmed, and it saves silently in both cases.
        if (actionString.equals("回执确认")) {
            if (!"1".equals(this.getApvalue("回执确认"))) {
                this.infoMessage("提示", "对不起，您没有权限执行该操作！");
                return -1;
            }
            int masterrow = this.getMasterModel().getRow();
            String receiptstatus = this.getMasterModel().getItemValue(masterrow, "receiptstatus");
            String receiptmanid = ClientUserManager.getCurrentUser().getUserid();
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String receiptdate = df.format(date);
            if (!receiptstatus.equals("1")) {
                this.getMasterModel().setItemValue(masterrow, "receiptstatus", "1");
                this.getMasterModel().setItemValue(masterrow, "receiptmanid", receiptmanid);
                this.getMasterModel().setItemValue(masterrow, "receiptdate", receiptdate);
            }
            this.doSaveSlient();
            return 0;
        }
        else if (actionString.equals("取消回执")) {
            // Cancelling clears the three receipt fields only when the status is "1". The silent
            // save still runs if it is not.
            if (!"1".equals(this.getApvalue("取消回执"))) {
                this.infoMessage("提示", "对不起，您没有权限执行该操作！");
                return -1;
            }
            int masterrow = this.getMasterModel().getRow();
            String receiptstatus = this.getMasterModel().getItemValue(masterrow, "receiptstatus");

            if (receiptstatus.equals("1")) {
                this.getMasterModel().setItemValue(masterrow, "receiptstatus", "0");
                this.getMasterModel().setItemValue(masterrow, "receiptmanid", "");
                this.getMasterModel().setItemValue(masterrow, "receiptdate", "");

            }
            this.doSaveSlient();
        }
        else if (actionString.equals("红冲")) {
            // showConfirmDialog returns 0 for YES, so only YES proceeds. Both ids go as
            // parameters, and the data command carries an empty table with the same two columns.
            // The local models are not refreshed after a reversal.
            int n = JOptionPane.showConfirmDialog(this.frame, "将生成负的临时状态的销售结算单。是否继续？",
                                                  "提示", JOptionPane.YES_NO_OPTION);
            if (n == 0) {
                Vector<DBColumnDisplayInfo> meta = new Vector<DBColumnDisplayInfo> ();
                meta.add(new DBColumnDisplayInfo("sasettleid", "number"));
                meta.add(new DBColumnDisplayInfo("inputmanid", "number"));
                DBTableModel dbtable = new DBTableModel(meta);

                DataCommand redcomd = new DataCommand();
                ParamCommand redparams = new ParamCommand();
                redparams.addParam("sasettleid",
                                   this.mastermodel.getItemValue(this.mastermodel.getRow(), "sasettleid"));
                redparams.addParam("inputmanid",
                                   this.mastermodel.getItemValue(this.mastermodel.getRow(), "inputmanid"));
                redcomd.setDbmodel(dbtable);
                ClientRequest clientrequest = new ClientRequest();
                clientrequest.addCommand(new StringCommand("Bms_sa_set_mde.红冲"));
                clientrequest.addCommand(redparams);
                clientrequest.addCommand(redcomd);
                ServerResponse serverresponse = null;
                String message = "";
                try {
                    serverresponse = SendHelper.sendRequest(clientrequest);
                }
                catch (Exception ex1) {
                    ex1.printStackTrace();
                    this.errorMessage("错误", "红冲不成功，原因：" + ex1.getMessage());
                    return 0;
                }
                // The first response command holds the status text, and a prefix of +OK means
                // success.
                message = ((StringCommand) serverresponse.commandAt(0)).getString();
                if (message.startsWith("+OK")) {
                    this.setDefaultCursor();
                    this.infoMessage("提示", "红冲成功! ");
                }
                else {
                    this.setDefaultCursor();
                    this.infoMessage("错误", "红冲不成功，原因：" + message);
                }

            }
        }

        // 销售发票导入模板导出
        if (actionString.equals("发票模板导出")) {
            // The header order matches the column positions that importInvoiceDetail maps: 0
            // sasettledtlid, 1 invdate, 2 invno, 3 invcode. The starred headers mark the id and
            // the date.
            String[] headers = {
                    "销售结算细单ID*", "发票日期(yyyy-mm-dd)*", "发票号", "发票编码"};
            String excelname = "销售发票导入模板";
            try {
                ImpHelper.createExcel(headers, excelname);
                this.infoMessage("提示", "EXCEL模板生成完成，存放路径：C:/DatabaseExcel/");
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
                this.errorMessage("错误", "生成EXCEL模板失败：" + ex2.getMessage());
            }
        }

        if (actionString.equals("发票细单导入")) {
            importInvoiceDetail();
        }

        // Actions handled earlier without a return, and any action not matched above, are also
        // passed to the base class.
        return super.on_actionPerformed(actionString);

    }


    // 发票细单导入
    private void importInvoiceDetail() {

        //判断当前数据是否存在未保存的数据
        if (this.getModifiedRowCount() > 0) {
            // Importing is refused while any row is modified. This keeps the server-side update
            // from running beside unsaved local edits that would hide its result.
            this.infoMessage("提示", "请保存当前操作后，再导入EXCEL文件！");
            return;
        }

        // Reads the first sheet of an .xls workbook, converts each cell to text and sends all rows
        // as one data command. Any failure, including the rethrown open error, ends in the outer
        // catch, which shows only the message.
        try {
            // LASTIMPEXCELDIR stores the absolute path of the last chosen file.
            // JFileChooser.setCurrentDirectory uses the parent of a non-directory path, so the
            // dialog reopens in that file's folder.
            Configer conf = new Configer(new File("conf/EXCEL.properties"));
            String lastdir = (String) conf.get("LASTIMPEXCELDIR");
            if (lastdir == null || "".equals(lastdir)) {
                lastdir = "./";
            }
            // The String argument of this constructor is a starting directory path, and
            // setCurrentDirectory replaces it on the next line.
            JFileChooser jfc = new JFileChooser("选择导入文件");
            jfc.setCurrentDirectory(new File(lastdir));
            jfc.setFileFilter(new ExcelFilter());
            // Any result other than APPROVE_OPTION (0), such as cancel or error, ends the import
            // without a message.
            int action = jfc.showOpenDialog(this.frame);
            if (action != 0) {
                return;
            }
            File file = jfc.getSelectedFile();
            conf.put("LASTIMPEXCELDIR", file.getAbsolutePath());
            conf.saveConfigfile();
            HSSFWorkbook wb;
            try {
                // HSSFWorkbook reads only the binary .xls format. Any read failure is replaced by
                // a message that names the file.
                wb = new HSSFWorkbook(new FileInputStream(file));
            }
            catch (Exception ex) {
                throw new Exception("打开文件：" + file.getName() + "失败");
            }
            HSSFSheet firstsheet = wb.getSheetAt(0);
            Vector<DBColumnDisplayInfo> meta = new Vector<DBColumnDisplayInfo> ();
            meta.add(new DBColumnDisplayInfo("sasettledtlid", "number"));
            meta.add(new DBColumnDisplayInfo("invdate", "date"));
            meta.add(new DBColumnDisplayInfo("invno", "varchar"));
            meta.add(new DBColumnDisplayInfo("invcode", "varchar"));
            DBTableModel dbtablemodel = new DBTableModel(meta);
            // Keys are column indexes as strings. A cell past column 3 has no mapping, so it is
            // skipped.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("0", "sasettledtlid");
            map.put("1", "invdate");
            map.put("2", "invno");
            map.put("3", "invcode");

            // invno holds the text of whichever cell is being read, not only the invoice number
            // column.
            String invno = "";

            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            //从第二行开始逐行读取
            for (int i = 1; i <= firstsheet.getLastRowNum(); i++) {
                //行
                HSSFRow row = firstsheet.getRow(i);
                // Row 0 is the header, so reading starts at index 1, and getLastRowNum is
                // inclusive. Missing rows are skipped without appending, but a present row with
                // only empty cells still becomes an empty data row.
                if (row == null) {
                    continue;
                }

                dbtablemodel.appendRow();
                //列
                for (int j = 0; j < row.getLastCellNum(); j++) {
                    HSSFCell cell = row.getCell(j);
                    if (cell == null) {
                        continue;
                    }
                    String column_name = (String) map.get(Integer.toString(j));
                    if ("".equals(column_name) || column_name == null) {
                        continue;
                    }
                    // Numeric cells are turned into text. Date-formatted cells become yyyy-MM-dd.
                    // Whole numbers drop the decimal part, so an id stored as 12345.0 becomes
                    // "12345". Other values keep up to ten decimals, so 1.5 becomes "1.5".
                    if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) { //如果是数字
                        if (HSSFDateUtil.isCellDateFormatted(cell)) { // 如果是日期
                            invno = sd.format(cell.getDateCellValue());
                        }
                        else { //如果是数字类型
                            double number = cell.getNumericCellValue();
                            if ((number % 1) == 0) {
                                //转换成整数
                                DecimalFormat df = new DecimalFormat("#");
                                invno = df.format(number);
                            }
                            else {
                                //数字
                                DecimalFormat df = new DecimalFormat("#.##########");
                                invno = df.format(number);
                            }
                        }
                    }
                    else if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
                        // Formula, blank, error and boolean cells all become an empty string, so a
                        // formula cell is not evaluated.
                        invno = "";
                    }
                    else if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                        HSSFRichTextString strCell = cell.getRichStringCellValue();
                        invno = strCell.getString();
                    }
                    else if (cell.getCellType() == HSSFCell.CELL_TYPE_BLANK) {
                        invno = "";
                    }
                    else if (cell.getCellType() == HSSFCell.CELL_TYPE_ERROR) {
                        invno = "";
                    }
                    else if (cell.getCellType() == HSSFCell.CELL_TYPE_BOOLEAN) {
                        invno = "";
                    }
                    //去掉特殊字符
                    invno = replace(invno);
                    dbtablemodel.setItemValue(dbtablemodel.getRowCount() - 1, column_name, invno);
                }
            }

            // Request order: command name, then the imported rows. The server's command string
            // starting with +OK means success. The local models are not reloaded here.
            ClientRequest clientrequest = new ClientRequest();
            StringCommand comd = new StringCommand("Bms_sa_set_mde.销售发票导入");
            DataCommand dbcomm = new DataCommand();
            dbcomm.setDbmodel(dbtablemodel);
            clientrequest.addCommand(comd);
            clientrequest.addCommand(dbcomm);
            this.setWaitCursor();
            ServerResponse response = null;
            try {
                response = SendHelper.sendRequest(clientrequest);

                String cmd = response.getCommand();
                if (cmd.startsWith("+OK")) {
                    this.infoMessage("提示", "导入成功，请手动刷新！");

                }
                else {
                    this.errorMessage("错误", cmd);
                }
            }
            catch (Exception ex) {
                this.errorMessage("错误", "导入不成功原因:" + ex.getMessage());
                ex.printStackTrace();
                return;
            }
            finally {
                this.setDefaultCursor();
            }

        }
        catch (Exception ex) {
            this.errorMessage("错误", ex.getMessage());
            return;
        }
    }


    /**
     * 去掉特殊字符
     *
     * @param str
     * @return
     */
    public String replace(String str) {
        // A null input gives "" rather than an exception, so callers always get a string.
        if (str == null) {
            return "";
        }
        else {
            // All tabs, carriage returns and line feeds are removed anywhere in the text, and only
            // the ends are trimmed. Example: "  12\t34\r\n " becomes "1234"; a space inside the
            // text would be kept.
            Pattern p = Pattern.compile("\t|\r|\n");
            Matcher m = p.matcher(str);
            String strNoBlank = m.replaceAll("");
            strNoBlank = strNoBlank.trim();
            return strNoBlank;
        }
    }


    /**
     * 创建弹出菜单
     *
     * @param actionListener
     * @param onlypkidflag
     * @return
     */
    public static JPopupMenu createMenu(ActionListener actionListener,
                                        boolean onlypkidflag) {
        // With onlypkidflag false the items are export items sending doc_doImp and dtl_doImp. With
        // true they are clear items sending doc_doClear and dtl_doClear. The listener receives
        // those commands.
        JPopupMenu ppm = new JPopupMenu("操作方式");

        String strTitle = "导出";
        String strAction = "doImp";
        if (onlypkidflag) {
            strTitle = "清空";
            strAction = "doClear";
        }

        JMenuItem jmi = new JMenuItem("按总单" + strTitle);
        jmi.setActionCommand("doc_" + strAction);
        jmi.addActionListener(actionListener);
        ppm.add(jmi);
        jmi = new JMenuItem("按细单" + strTitle);
        jmi.setActionCommand("dtl_" + strAction);
        jmi.addActionListener(actionListener);
        ppm.add(jmi);

        return ppm;
    }


    /**
     * Mode "1" exports whole selected master documents and mode "0" exports selected detail lines.
     * The method validates the selection, resolves one invoice-info id, asks for a .txt target,
     * writes the server's text in GBK and marks the exported detail rows locally with taxflag "1".
     */
    private void exportFile(String exportmode) {
        //判断用户是否勾选记录
        int[] rows = this.getMasterModel().getTable().getSelectedRows();

        if (rows.length <= 0) {
            this.infoMessage("提示", "请选择结算总单导出金穗！");
            return;
        }
        // Detail mode with several masters selected is switched to master mode after OK; OK_OPTION
        // is 0 and any other answer cancels.
        if (rows.length > 1 && exportmode.equals("0")) {
            int n = JOptionPane.showConfirmDialog(this.getParentFrame(),
                                                  "界面多选操作，系统将转换成按总单处理，是否继续?",
                                                  "提示", JOptionPane.OK_CANCEL_OPTION);
            if (n != 0) {
                return;
            }
            exportmode = "1";
        }
        // In master mode, every selected master must be saved and have usestatus "1". The first
        // failing row stops the export.
        if ("1".equals(exportmode)) {
            for (int i = 0; i < rows.length; i++) {
                //检测主单数据是否改变状态
                int statu = this.getMasterModel().getdbStatus(rows[i]);
                if (statu != 0) {
                    this.infoMessage("提示",
                                     "第" + (rows[i] + 1) + "行总单没有保存不能导出金穗");
                    return;
                }

                //非正式状态的单据不能导出金穗
                String usestatus = this.getMasterModel().getItemValue(rows[i], "usestatus");
                if (!"1".equals(usestatus)) {
                    this.infoMessage("提示",
                                     "第" + (rows[i] + 1) + "行总单不是正式状态，不能按总单导出金穗，请重新确定");
                    return;

                }
            }
        }
        else {
            // In detail mode only the first selected master is checked. The value read here is its
            // usestatus, even though the variable is named salesdtlid.
            String salesdtlid = this.getMasterModel().getItemValue(rows[0], "usestatus");
            if (!"1".equals(salesdtlid)) {
                this.infoMessage("提示", "不是正式状态，不能导出金穗，请重新确定");
                return;
            }

        }
        //获取明细勾选的信息
        int[] detailrows = this.getDetailModel().getTable().getSelectedRows();
        // Detail lines are required only in detail mode. In master mode the detail selection is
        // read but not used.
        if ("0".equals(exportmode) && detailrows.length <= 0) {
            this.infoMessage("提示", "请选择结算细单导出金穗！");
            return;
        }
        String customid = "";
        String infoid = "";

        // All selected masters must share one customer, and their non-empty infoid values must
        // agree. Example: infoid 7, "", 7 passes, while 7 and 8 fail. After the loop infoid is the
        // last row's value, so in that example it ends empty and is looked up by customer.
        if ("1".equals(exportmode)) {
            HashSet customSet = new HashSet();
            HashSet infoSet = new HashSet();
            for (int i = 0; i < rows.length; i++) {
                customid = this.getMasterModel().getItemValue(rows[i], "customid");
                customSet.add(customid);
                if (customSet.size() > 1) {
                    this.errorMessage("错误", "多选操作，必须选择相同的客户！");
                    return;
                }
                infoid = this.getMasterModel().getItemValue(rows[i], "infoid");
                if (infoid != null && !"".equals(infoid)) {
                    infoSet.add(infoid);
                    if (infoSet.size() > 1) {
                        this.errorMessage("错误", "多选操作，必须选择相同的客户发票信息！");
                        return;
                    }
                }
            }
        }
        else {
            customid = this.getMasterModel().getItemValue(rows[0], "customid");
            infoid = this.getMasterModel().getItemValue(rows[0], "infoid");
        }

        //infoid 为空时取客户发票信息
        if (infoid == null || infoid.equals("")) {
            String sqlstr = "select count(*) infocount from bms_sa_inv_info where companyid = " + customid + "";
            RemotesqlHelper sqlhelper = new RemotesqlHelper();
            int invinfocount = -1;
            try {
                DBTableModel model = sqlhelper.doSelect(sqlstr, 0, 1);
                invinfocount = Integer.parseInt(model.getItemValue(0, "infocount"));
            }
            catch (Exception e) {
                this.errorMessage("错误", e.getMessage());
                e.printStackTrace();
                return;
            }
            if (invinfocount == 0) {
                this.infoMessage("提示", "客户:" + this.getMasterModel().getItemValue(rows[0], "customname") +
                                 ",没有定义销售发票信息,请定义客户销售发票信息后再导出!");
                return;
            }
            else if (invinfocount == 1) {
                sqlstr = "select infoid from bms_sa_inv_info where companyid = " + customid + "";
                try {
                    DBTableModel model = sqlhelper.doSelect(sqlstr, 0, 1);
                    infoid = model.getItemValue(0, "infoid");
                }
                catch (Exception e) {
                    this.errorMessage("错误", e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
            else {
                //选择客户发票信息
                Bms_sa_inv_info_hov sa_inv_info_hov = new Bms_sa_inv_info_hov();
                DBTableModel model = sa_inv_info_hov.showDialog(null, "选择客户发票", "companyid", customid,
                                                                " companyid = " + customid);
                if (model == null) {
                    return;
                }
                infoid = model.getItemValue(0, "infoid");

            }
        }
        // A name without a case-insensitive .txt ending gets ".txt" appended in the same folder.
        // Example: "out" becomes "out.txt", while "OUT.TXT" is kept as it is.
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(this.getParentFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        //判断选择的文件是否是.txt
        if (!file.getName().toLowerCase().endsWith(".txt")) {
            file = new File(file.getParentFile(), file.getName() + ".txt"); //加上.txt
        }
        // Request order: command name, mode, infoid, the indexed ids (sasettleid_0, sasettleid_1,
        // and so on, or sasettledtlid_0, sasettledtlid_1, and so on), then the first selected
        // master's sasettleid.
        ClientRequest request = new ClientRequest();
        StringCommand command = new StringCommand("Bms_sa_set_mde.导出金穗");
        request.addCommand(command);
        StringCommand mode = new StringCommand(exportmode);
        request.addCommand(mode);
        StringCommand infoidcom = new StringCommand(infoid);
        request.addCommand(infoidcom);
        ParamCommand paramcomd = new ParamCommand();
        if ("1".equals(exportmode)) {
            for (int i = 0; i < rows.length; i++) {
                paramcomd.addParam("sasettleid_" + i,
                                   this.getMasterModel().getItemValue(rows[i], "sasettleid"));
            }
        }
        else if ("0".equals(exportmode)) {
            for (int i = 0; i < detailrows.length; i++) {
                paramcomd.addParam("sasettledtlid_" + i,
                                   this.getDetailModel().getItemValue(detailrows[i], "sasettledtlid"));
            }
        }
        else {
            // Callers in this class pass only "1" or "0", so this branch runs only for some other
            // mode.
            this.errorMessage("提示", "错误的命令标识！");
            return;
        }
        request.addCommand(paramcomd);
        request.addCommand(new StringCommand(this.getMasterModel().getItemValue(rows[0], "sasettleid")));
        try {
            ServerResponse response = SendHelper.sendRequest(request);
            // Response command 0 holds the status, and command 1 holds the full export text when
            // the status starts with +OK.
            StringCommand strcom = (StringCommand) response.commandAt(0);
            String result = strcom.getString();
            if (result.startsWith("+OK")) {
                StringCommand strcom2 = (StringCommand) response.commandAt(1);
                String parameter = strcom2.getString();
                // FileOutputStream replaces any existing file, and the text is encoded as GBK
                // bytes.
                FileOutputStream out = new FileOutputStream(file);
                out.write(parameter.getBytes("GBK"));
                out.close();
                this.infoMessage("提示", "导出金穗成功！");
                // Master mode marks every loaded detail row, which are the current master's lines;
                // detail mode marks only the chosen lines. dbStatus is set back to 0 so the flag
                // change does not count as an unsaved edit.
                if ("1".equals(exportmode)) { //如果是按总单导出，按细单全部
                    int i = this.getDetailModel().getRowCount();
                    int j = 0;
                    for (j = 0; j < i; j++) {
                        this.getDetailModel().setItemValue(j, "taxflag", "1");
                        this.getDetailModel().setdbStatus(j, 0);
                    }
                }
                else {

                    for (int j = 0; j < detailrows.length; j++) {
                        this.getDetailModel().setItemValue(detailrows[j], "taxflag", "1");
                        this.getDetailModel().setdbStatus(detailrows[j], 0);
                    }
                }
            }
            else {
                this.errorMessage("错误", result);
                return;
            }
        }
        catch (Exception ex) {
            this.errorMessage("错误", ex.getMessage());
            ex.printStackTrace();
            return;
        }
    }


    /**
     * 生成发票
     */
    private void generateInvoice() {
        // Validates the current master and the selected details, asks for invoice data in a
        // dialog, and sends one request that applies it to every selected detail line. The dialog
        // values are then copied into those rows. Nothing happens without a current master row or
        // a selected detail row.
        int mrownum = this.getMasterModel().getRow();
        if (mrownum < 0) {
            return;
        }

        int[] selectRows = this.getDetailModel().getTable().getSelectedRows();

        if (selectRows.length <= 0) {
            return;
        }

        // A master with usestatus "0" is refused, and any selected line with invalidflag "1" is
        // refused as well.
        if ("0".equals(this.getMasterModel().getItemValue(mrownum, "usestatus"))) {
            this.infoMessage("提示", "单据是作废状态，不能生成传票！");
            return;
        }

        for (int i = 0; i < selectRows.length; i++) {

            if ("1".equals(this.getDetailModel().getItemValue(selectRows[i], "invalidflag"))) {
                this.infoMessage("提示", "单据是作废状态，不能生成传票！");
                return;
            }

        }

        boolean flag = false;

        //确定细单里面有无发票号存在
        for (int i = 0; i < selectRows.length; i++) {
            String invno = this.getDetailModel().getItemValue(selectRows[i], "invno");
            if (invno != null && !invno.equals("")) {
                flag = true;
            }
        }
        if (flag) {
            int n = JOptionPane.showConfirmDialog(this.getParentFrame(),
                                                  "细单中已有发票号，是否覆盖？");
            if (n != 0) {
                return;
            }
        }

        // 发票对话框
        CreateInvnoDialog invdialog;
        String setid = null;
        // With auto-increment granted, a numbering setting is looked up. Settings bound to
        // employees are tried first, checking whether the user id is in each row's id list.
        // Role-bound settings follow, and the first match wins, giving setid, the current number
        // and the invoice code.
        if ("1".equals(getApvalue("发票号是否自动递增生成"))) {
            String userid = ClientUserManager.getCurrentUser().getUserid();
            String roleid = ClientUserManager.getCurrentUser().getRoleid();
            String empidset = null;
            String invoicelen = null;
            String curinvoiceno = null;
            String invoicecode = null;

            String sql = "select a.empidset,a.setid ,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is not null";
            RemotesqlHelper sqlhelper = new RemotesqlHelper();
            DBTableModel model = null;
            try {
                model = sqlhelper.doSelect(sql, 0, 10000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (model != null && model.getRowCount() > 0) {
                int rc = model.getRowCount();
                for (int i = 0; i < rc; i++) {

                    setid = model.getItemValue(i, "setid");
                    empidset = model.getItemValue(i, "empidset");
                    invoicelen = model.getItemValue(i, "invoicelen");
                    curinvoiceno = model.getItemValue(i, "curinvoiceno");

                    // The current number is padded on the left with zeros to invoicelen. Example:
                    // "123" with length 8 becomes "00000123". Numbers taken from role-bound rows
                    // below are not padded.
                    int curInvoicelen = curinvoiceno.length();
                    if (curinvoiceno.length() < Integer.parseInt(invoicelen)) {
                        for (int j = 0; j < Integer.parseInt(invoicelen) - curInvoicelen; j++) {
                            curinvoiceno = "0" + curinvoiceno;
                        }
                    }
                    invoicecode = model.getItemValue(i, "invoicecode");

                    // Membership is tested in SQL: the user id is placed in front of IN with the
                    // stored list. Example: a list of 12,15 and user 15 gives count 1.
                    String sql2 = "select count(1) count from dual where " + userid + " in(" + empidset + ")";
                    DBTableModel model2 = null;
                    RemotesqlHelper sqlhelper2 = new RemotesqlHelper();
                    try {
                        model2 = sqlhelper2.doSelect(sql2, 0, 10000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        this.errorMessage("错误", e.getMessage());
                        return;
                    }
                    // A match keeps the values read from this row and leaves the loop. A non-match
                    // clears setid, so a null setid after the loop means no employee setting
                    // applies.
                    int count = Integer.parseInt(model2.getItemValue(0, "count"));
                    if (count == 1) {
                        break;
                    }
                    else {
                        setid = null;
                    }
                }

                if (setid == null || "".equals(setid)) {

                    String sql1 = "select a.empidset,a.roleidset,a.setid ,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is null and a.roleidset is not null";
                    try {
                        model = sqlhelper.doSelect(sql1, 0, 10000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (model != null && !"".equals(model)) {
                        int rcount = model.getRowCount();
                        for (int i = 0; i < rcount; i++) {

                            setid = model.getItemValue(i, "setid");
                            String roleidset = model.getItemValue(i, "roleidset");
                            invoicelen = model.getItemValue(i, "invoicelen");
                            curinvoiceno = model.getItemValue(i, "curinvoiceno");
                            invoicecode = model.getItemValue(i, "invoicecode");

                            // Unlike the employee test, the role id is quoted as a string literal
                            // before IN.
                            String sql2 = "select count(1) count from dual where '" + roleid + "' in(" + roleidset + ")";
                            DBTableModel model2 = null;
                            try {
                                model2 = sqlhelper.doSelect(sql2, 0, 10000);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                this.errorMessage("错误", e.getMessage());
                                return;
                            }
                            int count = Integer.parseInt(model2.getItemValue(0, "count"));
                            if (count == 1) {
                                break;
                            }
                            else {
                                setid = null;
                            }
                        }
                        if (setid == null || "".equals(setid)) {
                            this.infoMessage("提示", "没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
                            return;
                        }
                    }
                    else {
                        this.infoMessage("提示", "没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
                    }
                }
            }
            else {
                // When no employee-bound settings exist at all, only role-bound settings are
                // searched, with the same first-match rule.
                try {
                    String sql1 = "select a.empidset,a.roleidset,a.setid,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is null and a.roleidset is not null";
                    model = sqlhelper.doSelect(sql1, 0, 10000);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (model != null && !"".equals(model)) {
                    int rcount = model.getRowCount();
                    for (int i = 0; i < rcount; i++) {

                        setid = model.getItemValue(i, "setid");
                        String roleidset = model.getItemValue(i, "roleidset");
                        invoicelen = model.getItemValue(i, "invoicelen");
                        curinvoiceno = model.getItemValue(i, "curinvoiceno");
                        invoicecode = model.getItemValue(i, "invoicecode");

                        String sql2 = "select count(1) count from dual where '" + roleid + "' in(" + roleidset + ")";
                        DBTableModel model2 = null;
                        try {
                            model2 = sqlhelper.doSelect(sql2, 0, 10000);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            this.errorMessage("错误", e.getMessage());
                            return;
                        }
                        int count = Integer.parseInt(model2.getItemValue(0, "count"));
                        if (count == 1) {
                            break;
                        }
                        else {
                            setid = null;
                        }
                    }
                    if (setid == null || "".equals(setid)) {
                        this.infoMessage("提示", "没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
                        return;
                    }
                }
                else {
                    this.infoMessage("提示", "没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
                }
            }
            //带出来发票号和发票编码
            invdialog = new CreateInvnoDialog(this.frame, "生成销售发票",
                                              null, curinvoiceno, invoicecode);
            // The dialog is prefilled with the number and invoice code found above. Whether the
            // user confirmed is read after setVisible returns.
            invdialog.pack();
            invdialog.setVisible(true);
        }
        else {

            // Without auto-increment the dialog opens empty, and the user types every value.
            invdialog = new CreateInvnoDialog(this.frame, "生成销售发票",
                                              null);
            invdialog.pack();
            invdialog.setVisible(true);
        }
        // Closing the dialog without confirming sends nothing.
        if (!invdialog.isConfirm()) {
            return;
        }

        // 发送保存发票信息命令
        ParamCommand invparam = new ParamCommand();
        // The dialog writes its fields into invparam. invdate, invno and invcode are read back
        // from it after success.
        invdialog.setParamValue(invparam);

        ClientRequest clientrequest = new ClientRequest();
        // Request order: command name, target table name, one filter string per line (ID_0 holds
        // "sasettledtlid = <id>", and so on), the dialog values, and the numbering parameters.
        clientrequest.addCommand(new StringCommand("生成发票信息"));

        ParamCommand sidparam = new ParamCommand();
        ParamCommand setidparam = new ParamCommand();
        clientrequest.addCommand(new StringCommand("bms_sa_settle_dtl"));
        for (int i = 0; i < selectRows.length; i++) {
            // 设置细单ID
            sidparam.addParam("ID_" + i,
                              "sasettledtlid = " + this.getDetailModel().getItemValue(selectRows[i],
                "sasettledtlid"));
        }
        // invflag is written once per selected line under the same key. In auto mode every line
        // also gets setid_i with the same setid. Example: two lines give invflag "1", setid_0 and
        // setid_1.
        for (int i = 0; i < selectRows.length; i++) {
            if ("1".equals(getApvalue("发票号是否自动递增生成"))) {
                setidparam.addParam("invflag", "1");
                setidparam.addParam("setid_" + i, setid);
            }
            else {
                setidparam.addParam("invflag", "0");
            }
        }

        clientrequest.addCommand(sidparam);
        clientrequest.addCommand(invparam);
        clientrequest.addCommand(setidparam);

        ServerResponse serverresponse = null;
        try {
            serverresponse = SendHelper.sendRequest(clientrequest);
        }
        catch (Exception ee) {
            ee.printStackTrace();
            this.errorMessage("错误", "生成销售发票失败!原因为：" + ee.getMessage());
            return;
        }
        StringCommand stringcommand = (StringCommand) serverresponse.commandAt(0);
        // On +OK each selected line takes the dialog's date, number and code. Its status is set
        // back to 0 so these copied values are not saved again.
        if (stringcommand.getString().startsWith("+OK")) {
            for (int i = 0; i < selectRows.length; i++) {
                this.getDetailModel().setItemValue(selectRows[i], "invdate", invparam.getValue("invdate"));
                this.getDetailModel().setItemValue(selectRows[i], "invno", invparam.getValue("invno"));
                this.getDetailModel().setItemValue(selectRows[i], "invcode", invparam.getValue("invcode"));
                this.getDetailModel().setdbStatus(selectRows[i], 0);
            }

            this.infoMessage("提示", "生成销售发票成功!");
        }
        else {
            this.infoMessage("提示", "生成销售发票失败!原因为：" + stringcommand.getString());
        }

    }


    /**
     * 确定
     */
    private void confirmSettle(boolean allowConfirm) {
        //1.非保存状态不能确定，应先保存
        int row = this.getMasterModel().getRow();
        // Confirms the selected temporary master documents. A single non-zero document opens the
        // payment dialog, the rows are sent with the permission flags, and the user may then be
        // led into invoice generation. allowConfirm is sent as the string "true" or "false"; false
        // is used for the retry after the server's price warning.
        if (row < 0) {
            return;
        }
        if (row == this.getMasterModel().getDBtableModel().getRowCount()) {
            return; //没行选中
        }
        // Every master row must be saved, not only the selected ones.
        for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
            if (this.getMasterModel().getdbStatus(i) != 0) {
                this.errorMessage("错误", "没有保存不能确定,请先保存!");
                return;
            }
        }
        //在总单中取选中的位置
        int[] rows = this.getMasterModel().getTable().getSelectedRows();
        if (rows.length <= 0) {
            this.infoMessage("", "请先选择需要确定的结算单！");
            return;
        }

        //不允许现金结账选择的单据中有麻黄碱细单
        for (int i = 0; i < rows.length; i++) {
            if ("1".equals(this.getMasterModel().getItemValue(rows[i], "settletypeid"))) {
                if (hasEphedrine(rows[i])) {
                    this.errorMessage("错误", "细单中有麻黄碱类药品，不允许现金结账！");
                    return;
                }
            }
        }

        // total adds up the selected masters' totals as decimal strings. It decides below whether
        // the payment dialog is shown.
        String total = "0";
        DBTableModel dbtable = this.buildSettleModel();
        for (int j = 0; j < rows.length; j++) {
            // Only usestatus "2" can be confirmed. Each row carries its sasettleid plus the three
            // permission values that govern stock handling after confirmation.
            if (!"2".equals(this.getMasterModel().getItemValue(rows[j], "usestatus"))) {
                this.errorMessage("错误", "该销售结算单已确定或已被作废！");
                return;
            }
            dbtable.appendRow();
            dbtable.setItemValue(dbtable.getRowCount() - 1, "sasettleid",
                                 this.getMasterModel().getItemValue(rows[j], "sasettleid"));
            dbtable.setItemValue(dbtable.getRowCount() - 1, "allowfix", this.getApvalue("确定后准许出库配货"));
            dbtable.setItemValue(dbtable.getRowCount() - 1, "autofix", this.getApvalue("确定后自动出库配货"));
            dbtable.setItemValue(dbtable.getRowCount() - 1, "autokeep", this.getApvalue("确定后自动记保管账"));
            total = DecimalHelper.add(total, this.getMasterModel().getItemValue(rows[j], "total"), 2);

        }
        String retval = total;
        DataCommand salesdbcomd = new DataCommand();
        String salerids = "";
        HashSet salerIds = null;

        // Distinct salerid values from all loaded detail rows are joined with a trailing comma,
        // for example "5,9,". HashSet iteration order decides their order.
        salerIds = new HashSet();
        for (int i = 0; i < getDetailModel().getRowCount(); i++) {
            salerIds.add((getDetailModel().getItemValue(i, "salerid")));
        }
        Iterator it = salerIds.iterator();

        while (it.hasNext()) {
            salerids += (String) it.next() + ",";
        }

        boolean group = false; //是否是批量确定，批量确定不支持现生成发票和现结
        // More than one row is a batch. After YES the payment step and the later invoice prompt
        // are skipped, and an empty table is sent as the payment data.
        if (dbtable != null && dbtable.getRowCount() > 1) {
            int n = JOptionPane.showConfirmDialog(this.frame,
                                                  "您现在进行的是批量确定操作，批量确定不支持现生成发票和现结，是否继续?",
                                                  "提示", JOptionPane.YES_NO_OPTION);
            if (n != 0) {
                return;
            }
            group = true;
        }

        if (!group) {
            // For a single document with a non-zero total, the payment dialog must be completed;
            // cancelling it aborts the confirm. A zero total sends an empty settle-layout table
            // instead.
            if (DecimalHelper.toDec(retval).compareTo(BigDecimal.ZERO) != 0) {

                Bms_sa_set_confirm_hov hov = new Bms_sa_set_confirm_hov();
                hov.setHaveEphedirne(hasEphedrine(mastermodel.getRow()));
                hov.setMoney(retval);
                hov.setSalerids(salerids);
                String customid = this.getMasterModel().getItemValue(row, "customid");
                String agentid = this.getMasterModel().getItemValue(row, "agentid");
                if (agentid.equals("") || agentid == null) {
                    agentid = "-1";
                }
                String cwwdeptid = this.getMasterModel().getItemValue(row, "entryid");
                String fmid = this.getMasterModel().getItemValue(row, "fmid");
                // The dialog is filtered by the document's customer, its own entry id and agent.
                // An agent of -1 matches rows whose agentid is null through nvl, and fmid is added
                // only when present.
                String qrystr = "customid = " + customid + " and entryid = " + cwwdeptid + " and nvl(agentid,-1)=" +
                                agentid;
                if (fmid.length() > 0) {
                    qrystr += " and fmid = " + fmid;
                }
                //调出收款界面
                DBTableModel tablemodel = hov.showDialog(frame, "立即收款", "settletypeid", "%", qrystr);
                if (tablemodel == null) {
                    return;
                }
                // The payment data comes from the dialog's internal table model, not from the
                // model returned by showDialog.
                salesdbcomd.setDbmodel(hov.getTablemodel());

            }
            else {
                salesdbcomd.setDbmodel(buildSettleModel());
            }
        }
        else {
            salesdbcomd.setDbmodel(new DBTableModel());
        }

        // Request order: command name, settle rows, payment data, entry id, allowConfirm string.
        ClientRequest clientrequest = new ClientRequest();
        StringCommand comd_1 = new StringCommand("Bms_sa_set_mde.销售结算单确定");
        DataCommand dbcomm = new DataCommand();
        dbcomm.setDbmodel(dbtable);
        clientrequest.addCommand(comd_1);
        clientrequest.addCommand(dbcomm);
        clientrequest.addCommand(salesdbcomd);
        this.setWaitCursor();
        clientrequest.addCommand(new StringCommand(this.getEntryid()));
        clientrequest.addCommand(new StringCommand(String.valueOf(allowConfirm)));
        ServerResponse serverresponse = null;
        try {
            serverresponse = SendHelper.sendRequest(clientrequest);
            // applySaveResults returns "1" for +OK or Again and "0" otherwise. After an Again
            // answer the nested confirmSettle(false) has already finished inside that call, and
            // this call still goes on to the invoice prompt.
            String ret = this.applySaveResults(serverresponse, "确定", 2, 5, 1);
            if (!ret.equals("1")) {
                return;
            }
        }
        catch (Exception e) {
            this.errorMessage("错误", "确定不成功原因:" + e.getMessage());
            e.printStackTrace();
            return;
        }
        finally {
            this.setDefaultCursor();
        }

        // After a single confirm, any detail row without an invoice number triggers the prompt.
        // YES selects rows from 0 up to the row count and runs generateInvoice on the selection.
        if (!group) {
            //自动生成发票
            int orinull = 0;
            int rcount = this.getDetailModel().getRowCount();

            for (int i = 0; i < this.getDetailModel().getRowCount(); i++) {
                String invno = this.getDetailModel().getItemValue(i, "invno");
                if (invno == null || invno.equals("")) {
                    orinull = 1;
                }
            }
            if (orinull == 1) {
                int n = JOptionPane.showConfirmDialog(this.getParentFrame(),
                                                      "细单中没有发票号，是否生成发票号？");
                if (n != 0) {
                    return;
                }

                this.getDetailModel().getTable().setRowSelectionInterval(0,
                    rcount);
                generateInvoice();
            }
        }

    }


    /**
     * 生成处理结果表
     *
     * @return
     */
    private static DBTableModel buildSettleModel() {
        // Indices 2 to 5 of this layout are usestatus, confirmmanid, confirmmanname and
        // confirmdate, the range that confirm and roll back pass to applySaveResults. Confirm also
        // sends an empty table of this layout as payment data when the total is zero.
        Vector<DBColumnDisplayInfo> meta = new Vector<DBColumnDisplayInfo> ();
        meta.add(new DBColumnDisplayInfo("sasettleid", "number"));
        meta.add(new DBColumnDisplayInfo("message", "varchar"));
        meta.add(new DBColumnDisplayInfo("usestatus", "number"));
        meta.add(new DBColumnDisplayInfo("confirmmanid", "number"));
        meta.add(new DBColumnDisplayInfo("confirmmanname", "varchar"));
        meta.add(new DBColumnDisplayInfo("confirmdate", "date"));
        meta.add(new DBColumnDisplayInfo("allowfix", "number"));
        meta.add(new DBColumnDisplayInfo("autofix", "number"));
        meta.add(new DBColumnDisplayInfo("autokeep", "number"));
        return new DBTableModel(meta);
    }


    /**
     * 清空导出标志
     *
     * @param exportmode
     */
    private void clearExportFlag(String exportmode) {
        //判断用户是否勾选记录
        int[] rows = this.getMasterModel().getTable().getSelectedRows();

        // Uses the same selection rules as exportFile, including switching to master mode for
        // several masters, but it checks no saved or use status.
        if (rows.length <= 0) {
            this.infoMessage("提示", "请选择结算总单清空标志！");
            return;
        }
        if (rows.length > 1 && exportmode.equals("0")) {
            int n = JOptionPane.showConfirmDialog(this.getParentFrame(),
                                                  "界面多选操作，系统将转换成按总单处理，是否继续?",
                                                  "提示", JOptionPane.OK_CANCEL_OPTION);
            if (n != 0) {
                return;
            }
            exportmode = "1";
        }
        int[] detailrows = this.getDetailModel().getTable().getSelectedRows();
        if ("0".equals(exportmode) && detailrows.length <= 0) {
            this.infoMessage("提示", "请选择结算细单");
            return;
        }

        ParamCommand paramcomd = new ParamCommand();

        if ("1".equals(exportmode)) {
            String sasettleid = null;
            for (int i = 0; i < rows.length; i++) {
                sasettleid = this.getMasterModel().getItemValue(rows[i],
                    "sasettleid");
                paramcomd.addParam("sasettleid_" + i, sasettleid);
            }

        }
        else if ("0".equals(exportmode)) {
            // Detail ids go under keys sasetdtlid_0, sasetdtlid_1, and so on, a different prefix
            // from the one exportFile uses for detail ids.
            String sasettledtlid = null;
            for (int i = 0; i < detailrows.length; i++) {
                sasettledtlid = this.getDetailModel().getItemValue(detailrows[i],
                    "sasettledtlid");
                paramcomd.addParam("sasetdtlid_" + i, sasettledtlid);
            }
        }
        else {
            this.errorMessage("错误", "错误的命令标识");
            return;
        }

        //发送请求
        ClientRequest sendreq = new ClientRequest();
        StringCommand comd = new StringCommand("Bms_sa_set_mde.清除导出标志");
        StringCommand mode = new StringCommand(exportmode);
        sendreq.addCommand(comd);
        sendreq.addCommand(mode);
        sendreq.addCommand(paramcomd);
        ServerResponse response = null;
        try {
            response = SendHelper.sendRequest(sendreq);

            StringCommand strcom = (StringCommand) response.commandAt(0);
            String result = strcom.getString();
            if (result.startsWith("+OK")) {
                // On +OK the local taxflag is set back to "0", on all loaded detail rows in master
                // mode or on the chosen lines in detail mode. Status 0 keeps these changes from
                // counting as edits.
                if ("1".equals(exportmode)) {
                    for (int i = 0; i < this.getDetailModel().getRowCount(); i++) {
                        this.getDetailModel().setItemValue(i, "taxflag", "0");
                        this.getDetailModel().setdbStatus(i, 0);
                    }
                }
                else {
                    for (int j = 0; j < detailrows.length; j++) {
                        this.getDetailModel().setItemValue(detailrows[j], "taxflag", "0");
                        this.getDetailModel().setdbStatus(detailrows[j], 0);
                    }
                }
                this.infoMessage("提示", "清除导出标志成功！");
            }
            else {
                this.infoMessage("提示", "清除导出标志失败！" + strcom.getString());
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // A send failure shows a fixed warning that names the command, not the exception text.
            this.infoMessage("警告", "发送服务器命令：Bms_sa_set_mde.清除导出标志  错误");

        }
    }


    /**
     * 应用保存结果
     *
     * @param serverresponse
     * @param actionname
     * @param colmincol  复制结果列的起始序号
     * @param colmaxcol  复制结果列的结束序号
     * @param type       0 写入细单，其它写入总单
     */
    private String applySaveResults(ServerResponse serverresponse, String actionname, int colmincol, int colmaxcol, int type) {
        // Only a response starting with +OK or exactly equal to Again is applied; anything else is
        // shown as an error and returns "0". Data command 1 holds one result row per id. Each row
        // is matched to the first local row with the same id, and result ids with no local match
        // are ignored.
        String commandstr = serverresponse.getCommand();
        if (!commandstr.startsWith("+OK") && !commandstr.equals("Again")) {
            this.errorMessage("错误", commandstr);
            return "0";
        }
        DataCommand dbcom = (DataCommand) serverresponse.commandAt(1);
        DBTableModel resultmodel = (DBTableModel) dbcom.getDbmodel();
        DBTableModel todetail = this.getMasterModel().getDBtableModel();
        String mainId = "sasettleid";
        if (type == 0) {
            todetail = this.getDetailModel().getDBtableModel();
            mainId = "sasettledtlid";
        }
        for (int row = 0; row < resultmodel.getRowCount(); row++) {
            String impsasetsdtlid = resultmodel.getItemValue(row, mainId);
            String message = resultmodel.getItemValue(row, "message");
            for (int i = 0; i < todetail.getRowCount(); i++) {
                String impid = todetail.getItemValue(i, mainId);
                if (impid.equals(impsasetsdtlid)) {
                    // For a +OK row, the columns at positions colmincol to colmaxcol of the result
                    // model are copied by name. Example: result sasettleid 101 with range 2 to 5
                    // updates usestatus through confirmdate on local row 101 and marks it saved. A
                    // failing row keeps its data and records the message as save result 1.
                    if (message.startsWith("+OK")) { //如果没有错误，对数据表对应记录更新
                        for (int j = colmincol; j <= colmaxcol; j++) {
                            String columname = resultmodel.getColumnDBName(j);
                            String value = resultmodel.getItemValue(row, columname);
                            todetail.setItemValue(i, columname, value);
                        }
                        todetail.setdbStatus(i, 0);
                        todetail.getRecordThunk(i).setSaveresult(0, actionname + "成功");
                    }
                    else {
                        todetail.getRecordThunk(i).setSaveresult(1, message);
                    }
                    break;
                }
            }
        }
        this.getMasterModel().tableChanged();
        this.getDetailModel().tableChanged();
        // Again is the server's price-range warning. After the user answers YES, confirmSettle
        // reruns with allowConfirm false for the current selection.
        if (commandstr.equals("Again")) {
            int n = JOptionPane.showConfirmDialog(this.frame,
                                                  "结算价格应高于批发最低限价，低于国家零售价\n是否继续？");
            if (n == 0) {

                confirmSettle(false);
            }
        }
        return "1";
    }


    /**
     * 应用作废结果，并刷新总单状态
     */
    private void applyConfirmResponse(ServerResponse serverresponse, String actionname) {
        // Used by voidSettle. Unlike applySaveResults it accepts only +OK. Result columns 4 to 13
        // are written into matching detail rows, invalidflag through shoulesettlemoney in
        // voidSettle's layout. The last result row then refreshes the master's usestatus, line
        // count and total, provided its message is also +OK.
        String commandstr = serverresponse.getCommand();
        if (!commandstr.startsWith("+OK")) {
            this.errorMessage("错误", commandstr);
            return;
        }
        this.applySaveResults(serverresponse, actionname, 4, 13, 0);
        DataCommand dbcom = (DataCommand) serverresponse.commandAt(1);
        DBTableModel resultmodel = (DBTableModel) dbcom.getDbmodel();
        // Only the last result row is used for the master update. Example: three voided lines give
        // n = 2.
        int n = resultmodel.getRowCount() - 1;
        String impsasetsdtlid = resultmodel.getItemValue(n, "sasettleid");
        String message = resultmodel.getItemValue(n, "message");
        DBTableModel todetail = this.getMasterModel().getDBtableModel();
        for (int i = 0; i < todetail.getRowCount(); i++) {
            String impid = todetail.getItemValue(i, "sasettleid");
            if (impid.equals(impsasetsdtlid) && message.startsWith("+OK")) {
                todetail.setItemValue(i, "usestatus", resultmodel.getItemValue(n, "usestatus"));
                todetail.setItemValue(i, "dtl_lines", resultmodel.getItemValue(n, "dtl_lines"));
                todetail.setItemValue(i, "total", resultmodel.getItemValue(n, "total"));
                todetail.setdbStatus(i, 0);
                this.getMasterModel().tableChanged();
                return;
            }
        }
    }


    /**
     * 作废
     */
    private void voidSettle() {
        //1.非保存状态不能作废，应先保存
        int row = this.getMasterModel().getRow();
        // Voids the selected detail lines of the current master. It applies the same saved-state,
        // past-the-end and correction-flag checks as roll back, and also refuses lines that
        // already have a receipt. Nothing is sent when no line qualifies.
        if (row < 0) {
            return;
        }
        if (row == this.getMasterModel().getDBtableModel().getRowCount()) {
            return; //没行选中
        }
        for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
            if (this.getMasterModel().getdbStatus(i) != 0) {
                this.errorMessage("错误", "没有保存不能作废,请先保存!");
                return;
            }
        }

        //2.细单处理
        int i;
        if (this.getDetailModel().getRow() < 0) {
            return;
        }
        if (this.getDetailModel().getRow() == this.getDetailModel().getDBtableModel().getRowCount()) {
            return;
        }

        int[] rows = this.getDetailModel().getTable().getSelectedRows();
        int rowlen = rows.length;
        if (this.getDetailModel().getTable().getSelectedRow()
            == this.getDetailModel().getTable().getRowCount() - 1) {
            this.errorMessage("错误", "选中行错误,请重新选择!");
            return;
        }
        if (rows[rows.length - 1] == this.getDetailModel().getRowCount()) {
            rowlen--;
        }

        // Every sent row carries the current master's sasettleid, and the server reports the
        // master totals back through it.
        String sasettleid = this.getMasterModel().getItemValue(row, "sasettleid");

        // The column order must line up with the 4 to 13 range in applyConfirmResponse, and
        // indices 14 and 15 carry dtl_lines and total for the master update.
        Vector<DBColumnDisplayInfo> meta = new Vector<DBColumnDisplayInfo> ();
        meta.add(new DBColumnDisplayInfo("sasettledtlid", "number"));
        meta.add(new DBColumnDisplayInfo("message", "varchar"));
        meta.add(new DBColumnDisplayInfo("sasettleid", "number"));
        meta.add(new DBColumnDisplayInfo("usestatus", "number"));
        meta.add(new DBColumnDisplayInfo("invalidflag", "number"));
        meta.add(new DBColumnDisplayInfo("invalidmanid", "number"));
        meta.add(new DBColumnDisplayInfo("invalidmanname", "varchar"));
        meta.add(new DBColumnDisplayInfo("invalidtime", "date"));
        meta.add(new DBColumnDisplayInfo("goodsqty", "date"));
        meta.add(new DBColumnDisplayInfo("unitprice", "date"));
        meta.add(new DBColumnDisplayInfo("total_line", "date"));
        meta.add(new DBColumnDisplayInfo("taxmoney", "date"));
        meta.add(new DBColumnDisplayInfo("notaxmoney", "date"));
        meta.add(new DBColumnDisplayInfo("shoulesettlemoney", "date"));
        meta.add(new DBColumnDisplayInfo("dtl_lines", "number"));
        meta.add(new DBColumnDisplayInfo("total", "number"));
        DBTableModel dbtable = new DBTableModel(meta);
        for (i = 0; i < rowlen; i++) {
            if (this.getDetailModel().getdbStatus(rows[i]) != 0) {
                this.errorMessage("错误", "第" + (rows[i] + 1) + "行细单没有保存不能作废,请先保存!");
                return;
            }
            String correctflag;
            correctflag = this.getDetailModel().getItemValue(rows[i], "correctflag");
            if ("".equals(correctflag)) {
                correctflag = "0";
            }
            if (!correctflag.equals("0")) {
                this.errorMessage("错误", "原单、冲单、新单不允许作废，请检查第" + (rows[i] + 1) + "行细单！");
                return;
            }
            String sasettledtlid = this.getDetailModel().getItemValue(rows[i], "sasettledtlid");
            try {

                // A line that already has a receipt stops the void. A failed check shows an
                // information message and also stops.
                if (NpSaDbHelper.setHaveBeenRec(sasettledtlid)) {
                    this.errorMessage("错误", "第" + (rows[i] + 1) + "行细单已收款,不能作废！");
                    return;
                }
            }
            catch (Exception e) {
                this.infoMessage("提示", e.getMessage());
                e.printStackTrace();
                return;

            }
            // tn is read before appendRow, so it is the index of the row just appended.
            int tn = dbtable.getRowCount();
            dbtable.appendRow();
            dbtable.setItemValue(tn, "sasettleid", sasettleid);
            dbtable.setItemValue(tn, "sasettledtlid", sasettledtlid);
        }
        if (dbtable.getRowCount() <= 0) {
            return;
        }
        ClientRequest clientrequest = new ClientRequest();
        DataCommand dbcomm = new DataCommand();
        dbcomm.setDbmodel(dbtable);
        clientrequest.addCommand(new StringCommand("Bms_sa_set_mde.销售结算单作废"));
        clientrequest.addCommand(dbcomm);
        this.setWaitCursor();

        try {
            ServerResponse serverresponse = SendHelper.sendRequest(clientrequest);
            this.applyConfirmResponse(serverresponse, "作废");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.errorMessage("错误", "作废不成功,原因:" + ex.getMessage());
            return;
        }
        finally {
            this.setDefaultCursor();
        }
    }

    /**
     * Holds the last opened tick dialog. on_actionPerformed casts it according to result.mde,
     * which matches because each doTick call replaces it before returning its result.
     */
    private CHovBase tickHov = null;

    /**
     * Opens a new simple tick dialog with the current master's fmid and exchange. The query keeps
     * the customer, sales mode, user entry and agent (-1 matches a null agent), and only lines not
     * yet fully settled. Example: goodsqty -10 with settleqty -4 is listed, since 4 < 10. mde
     * stays false.
     */
    protected TickResult doTickSte(int row, String customid, String sa_mode) {
        this.tickHov = new Bms_sa_tick_hov();
        //向帮助传入FMID
        ((Bms_sa_tick_hov)this.tickHov).setFmid(this.getMasterModel().getItemValue(this.getMasterModel().getRow(),
            "fmid"));
        ((Bms_sa_tick_hov)this.tickHov).setExchange(this.getMasterModel().getItemValue(this.getMasterModel().getRow(),
            "exchange"));
        String cwwdeptid = this.getEntryid();
        String agentid = this.getMasterModel().getItemValue(row, "agentid");
        if (agentid.equals("") || agentid == null) {
            agentid = "-1";
        }
        String qrystr = "customid = " + customid + " and sa_mode = " + sa_mode +
                        " and entryid = " + cwwdeptid +
                        " and abs(settleqty) < abs(goodsqty)  and nvl(agentid,-1)=" + agentid;
        DBTableModel model = this.tickHov.showDialog(this.frame, "由销售发货单生成", "settletypeid", "%", qrystr);
        //是否进行了扩展
        TickResult tr = new TickResult();
        tr.model = model;
        tr.ext = ((Bms_sa_tick_hov)this.tickHov).isext;
        return tr;
    }

    /**
     * Builds the matching-mode dialog the same way but drops the settled-quantity condition. It
     * marks the result with mde true so the caller reads the dialog's own master/detail model.
     */
    protected TickResult doTickMde(int row, String customid, String sa_mode) {
        //勾兑
        this.tickHov = new Bms_sa_tick_mde_hov();
        ((Bms_sa_tick_mde_hov)this.tickHov).setFmid(this.getMasterModel().getItemValue(this.getMasterModel().getRow(),
            "fmid"));
        ((Bms_sa_tick_mde_hov)this.tickHov).setExchange(this.getMasterModel().getItemValue(this.
            getMasterModel().getRow(),
            "exchange"));
        String qrystr = "";
        String cwwdeptid = this.getEntryid();
        String agentid = this.getMasterModel().getItemValue(row, "agentid");
        if (agentid.equals("") || agentid == null) {
            agentid = "-1";
        }
        qrystr = "customid = " + customid + " and sa_mode = " + sa_mode +
                 " and entryid = " + cwwdeptid + " and nvl(agentid,-1)=" +
                 agentid;
        DBTableModel model = this.tickHov.showDialog(this.frame, "由销售发货单生成", "settletypeid", "%", qrystr);

        //是否进行了扩展
        TickResult tr = new TickResult();
        tr.model = model;
        tr.ext = ((Bms_sa_tick_mde_hov)this.tickHov).isext;
        tr.mde = true;
        return tr;
    }

    /**
     * model null means the dialog was cancelled. ext asks the caller to open the other dialog, and
     * mde records which dialog produced the result.
     */
    final class TickResult {
        DBTableModel model;
        boolean ext = false;
        boolean mde = false;
    }

    @Override
    protected int on_beforesave() {
        // Any detail row with status 3 sets detailDirty before the base save runs. The flag is
        // cleared only in on_save.
        for (int i = 0; i < getDetailModel().getRowCount(); i++) {
            if (getDetailModel().getdbStatus(i) == 3) {
                detailDirty = true;
            }
        }

        return super.on_beforesave();
    }

    @Override
    protected void on_save() {
        // After the base save, a set flag is cleared and the invoice prompt is skipped for this
        // save. Otherwise any detail row without an invoice number leads to the same prompt and
        // generateInvoice call as after a confirm.
        super.on_save();
        if (detailDirty) {
            detailDirty = false;
            return;
        }
        int orinull = 0;
        int rcount = this.getDetailModel().getRowCount();

        for (int i = 0; i < this.getDetailModel().getRowCount(); i++) {
            String invno = this.getDetailModel().getItemValue(i, "invno");
            if (invno == null || invno.equals("")) {
                orinull = 1;
            }
        }
        if (orinull == 1) {
            int n = JOptionPane.showConfirmDialog(this.getParentFrame(),
                                                  "细单中没有发票号，是否生成发票号？");
            if (n != 0) {
                return;
            }

            this.getDetailModel().getTable().setRowSelectionInterval(0,
                    rcount);
            generateInvoice();
        }
    }

    private boolean hasEphedrine(int row) {
        // Reads the detail model of the given master row and reports whether any line has
        // ephedrine "1". A missing detail model counts as true, so cash settlement is refused and
        // the payment dialog is told ephedrine is present.
        boolean haveephedrine = false;
        DBTableModel dbmodel = this.getDetaildbmodel(row);
        if (dbmodel == null) {
            return true;
        }
        int nc = dbmodel.getRowCount();
        for (int i = 0; i < nc; i++) {
            if ("1".equals(dbmodel.getItemValue(i, "ephedrine"))) {
                haveephedrine = true;
                break;
            }
        }
        return haveephedrine;
    }

}
