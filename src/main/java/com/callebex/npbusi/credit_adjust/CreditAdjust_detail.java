/*
 * Drives the detail grid of a credit adjustment document inside a master/detail model. The master
 * row supplies entryid, adjusttype, the default begin and end dates, and inputmanid. Only the user
 * who entered the document may edit it. Which columns are editable and which fields are required
 * depend on the row's credit_level and adjustItem. The saler and customer lookups are filtered
 * through pub_custom_to_saler. Current credit and days, voiding and executing are all requested
 * from the server service "sa.CreditAdjust.后台服务", and each call counts as a success only when its
 * first response command is a string starting with "+". Workflow commit hooks move rows from
 * usestatus 1 to usestatus 2.
 */
package com.callebex.npbusi.credit_adjust;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.pubsrv.entryChoose.EntryChoosable;
import com.callebex.pubsrv.work_flow.CDetailModel_WorkFlow;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Vector;

/**
 * Several methods cast this.mdemodel to CMdeModelAp, so the model passed to the constructor must
 * be of that type or those casts throw ClassCastException.
 */
public class CreditAdjust_detail extends CDetailModel_WorkFlow {
  public CreditAdjust_detail(CFrame cframe, CMdeModel cmdemodel) {
    super(cframe, "信誉额度调整细单", cmdemodel);
  }
  
  @Override
  public String getTablename() {
    // Rows are read from this view, while getCommitParam updates the base table
    // bms_Credit_adjust_dtl directly.
    return "bms_Credit_adjust_dtl_v";
  }
  
  @Override
  public String getHovOtherWheres(int row, String columnname) {
    if (columnname.equalsIgnoreCase("saleropcode")) {
      String entryid = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "entryid");
      String customid = getItemValue(row, "customid");
      String wheres = "employeeid in(select salerid from pub_custom_to_saler" + 
        ((customid.length() > 0) ? (
        " where customid=" + customid + " and entryid=" + entryid) : 
        (" where entryid=" + entryid)) + ")";
      // The saler filter also requires the employee's department to belong to the master's chosen
      // entry, so the master model must implement EntryChoosable or this cast fails.
      wheres = String.valueOf(wheres) + " and get_entryid_by_deptid(deptid)=" + ((EntryChoosable)this.mdemodel.getMasterModel()).getEntry().getEntryid();
      return wheres;
    } 
    // Mirrors the saler filter for customers, narrowed by the chosen salerid, but without the
    // department clause.
    if (columnname.equalsIgnoreCase("customopcode")) {
      String entryid = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "entryid");
      String salerid = getItemValue(row, "salerid");
      String wheres = "customid in(select customid from pub_custom_to_saler" + 
        ((salerid.length() > 0) ? (
        " where salerid=" + salerid + " and entryid=" + entryid) : 
        (" where entryid=" + entryid)) + ")";
      return wheres;
    } 
    return super.getHovOtherWheres(row, columnname);
  }
  
  @Override
  protected String getEditablecolumns(int row) {
    if (on_beforemodify(row) < 0)
      return ""; 
    CMdeModelAp apmdemodel = (CMdeModelAp)this.mdemodel;
    String apvalue = apmdemodel.getApvalue("调整项目");
    String needcolumns = "";
    // adjustItem itself is only editable when the adjust-item setting restricts neither to credit
    // only nor to days only.
    if (!apvalue.equals("只调整额度") && !apvalue.equals("只调整天数"))
      needcolumns = ",adjustItem"; 
    // With an unrestricted setting and adjustItem "2", addcolumns becomes ",adjustItem,days". Any
    // value other than "1" or "2" opens both credit and days.
    String addcolumns = getItemValue(row, "adjustItem");
    if (addcolumns.equals("1")) {
      addcolumns = String.valueOf(needcolumns) + ",credit";
    } else if (addcolumns.equals("2")) {
      addcolumns = String.valueOf(needcolumns) + ",days";
    } else {
      addcolumns = String.valueOf(needcolumns) + ",credit,days";
    } 
    String level = getItemValue(row, "credit_level");
    // Until a level is chosen, the saler and customer columns stay locked.
    if (level.equals(""))
      return "credit_level,begindate,enddate,dtlmemo" + addcolumns; 
    // Levels 1 and 3 need both a saler and a customer, 2 and 4 a saler only, and 5 and 6 a
    // customer only. These pairings match the checks in on_checkrow and loadOriginalValues.
    if (level.equals("1") || level.equals("3")) {
      needcolumns = "credit_level,begindate,enddate,dtlmemo,saleropcode,customopcode" + addcolumns;
    } else if (level.equals("2") || level.equals("4")) {
      needcolumns = "credit_level,begindate,enddate,dtlmemo,saleropcode" + addcolumns;
    } else if (level.equals("5") || level.equals("6")) {
      needcolumns = "credit_level,begindate,enddate,dtlmemo,customopcode" + addcolumns;
    } else {
      // An unknown level falls back to the superclass's column rules.
      return super.getEditablecolumns(row);
    } 
    return needcolumns;
  }
  
  @Override
  protected void on_itemvaluechange(int row, String changedColumn, String changedValue) {
    // A new level changes which identities are required, so the saler and customer fields are
    // cleared before the original values are re-queried, silently.
    if (changedColumn.equalsIgnoreCase("credit_level")) {
      System.err.println("value" + changedValue);
      setItemValue(row, "saleropcode", "");
      setItemValue(row, "salername", "");
      setItemValue(row, "salerid", "");
      setItemValue(row, "customopcode", "");
      setItemValue(row, "customname", "");
      setItemValue(row, "customid", "");
      loadOriginalValues(row, false);
    } else if (changedColumn.equalsIgnoreCase("begindate")) {
      // Keeps the first ten characters, the date part, and pins the time to the start of the day.
      // This requires the value to be at least ten characters long.
      if (!changedValue.equals(""))
        setItemValue(row, changedColumn, String.valueOf(changedValue.substring(0, 10)) + " 00:00:00");
    } else if (changedColumn.equalsIgnoreCase("enddate")) {
      // The end date is pinned to the last second of its day, so the range covers whole days.
      if (!changedValue.equals(""))
        setItemValue(row, changedColumn, String.valueOf(changedValue.substring(0, 10)) + " 23:59:59");
    } else if (changedColumn.equalsIgnoreCase("salerid") || 
      changedColumn.equalsIgnoreCase("customid")) {
      loadOriginalValues(row, false);
    } else if (changedColumn.equalsIgnoreCase("adjustitem")) {
      // Clears whichever value the chosen adjust item does not edit, so a row never keeps a hidden
      // credit or days value. For "3" or anything else, both are cleared.
      if (changedValue.equals("1")) {
        setItemValue(row, "days", "");
      } else if (changedValue.equals("2")) {
        setItemValue(row, "credit", "");
      } else {
        setItemValue(row, "credit", "");
        setItemValue(row, "days", "");
      } 
    } 
    // The superclass runs last, so it sees the values as adjusted above.
    super.on_itemvaluechange(row, changedColumn, changedValue);
  }
  
  @Override
  protected int on_checkrow(int row, DBTableModel dbmodel) {
    int index = this.mdemodel.getMasterModel().getRow();
    String type = this.mdemodel.getMasterModel().getItemValue(index, "adjusttype");
    if (type.equals("2") && 
      (getItemValue(row, "begindate").equals("") || 
      getItemValue(row, "begindate").startsWith("00"))) {
      infoMessage("细单提示", "调整临时额度必须要有开始时间");
      setFocus("begindate");
      return -1;
    } 
    if (type.equals("2") && 
      (getItemValue(row, "enddate").equals("") || 
      getItemValue(row, "enddate").startsWith("00"))) {
      infoMessage("细单提示", "调整临时额度必须要有截止时间");
      setFocus("enddate");
      return -1;
    } 
    String level = getItemValue(row, "credit_level");
    String salerid = getItemValue(row, "salerid");
    String customid = getItemValue(row, "customid");
    // A level outside 1 to 6 passes the identity checks here.
    if (level.equals("")) {
      infoMessage("细单提示", "维度必须要填写！");
      setFocus("credit_level");
      return -1;
    } 
    if (level.equals("1") || level.equals("3")) {
      if (salerid.equals("") || customid.equals("")) {
        infoMessage("细单提示", "业务员和客户必须要填写！");
        setFocus("customid");
        return -1;
      } 
    } else if (level.equals("2") || level.equals("4")) {
      if (salerid.equals("")) {
        infoMessage("细单提示", "业务员必须要填写！");
        setFocus("salerid");
        return -1;
      } 
    } else if (level.equals("5") || level.equals("6")) {
      if (customid.equals("")) {
        infoMessage("细单提示", "客户必须要填写！");
        setFocus("customid");
        return -1;
      } 
    } 
    // For adjust item "3", days are checked before credit, so a days error is reported first.
    String adjustItem = getItemValue(row, "adjustitem");
    if ("1".equals(adjustItem)) {
      if (checkCredit(row) == -1)
        return -1; 
    } else if ("2".equals(adjustItem)) {
      if (checkDays(row) == -1)
        return -1; 
    } else if ("3".equals(adjustItem)) {
      if (checkDays(row) == -1)
        return -1; 
      if (checkCredit(row) == -1)
        return -1; 
    } 
    return super.on_checkrow(row, dbmodel);
  }
  
  /**
   * Returns -1 and focuses credit when the value is empty or when DecimalHelper.comparaDecimal
   * against "0" gives zero or less. The comparison works on the decimal strings, so "0.00" is
   * rejected too.
   */
  private int checkCredit(int row) {
    String credit = getItemValue(row, "credit");
    if ("".equals(credit)) {
      infoMessage("细单提示", "信誉额度不能为空！");
      setFocus("credit");
      return -1;
    } 
    if (DecimalHelper.comparaDecimal(credit, "0") <= 0) {
      infoMessage("细单提示", "信誉额度不能是负数或0！");
      setFocus("credit");
      return -1;
    } 
    return 0;
  }
  
  /**
   * Same rule as checkCredit, applied to the days column.
   */
  private int checkDays(int row) {
    String days = getItemValue(row, "days");
    if ("".equals(days)) {
      infoMessage("细单提示", "信誉天数不能为空！");
      setFocus("days");
      return -1;
    } 
    if (DecimalHelper.comparaDecimal(days, "0") <= 0) {
      infoMessage("细单提示", "信誉天数不能是负数或0！");
      setFocus("days");
      return -1;
    } 
    return 0;
  }
  
  @Override
  protected int on_new(int row) {
    int index = this.mdemodel.getMasterModel().getRow();
    String begindate = this.mdemodel.getMasterModel().getItemValue(index, "begindate");
    setItemValue(row, "begindate", begindate);
    on_itemvaluechange(row, "begindate", begindate);
    String enddate = this.mdemodel.getMasterModel().getItemValue(index, "enddate");
    setItemValue(row, "enddate", enddate);
    on_itemvaluechange(row, "enddate", enddate);
    setItemValue(row, "usestatus", "1");
    CMdeModelAp apmdemodel = (CMdeModelAp)this.mdemodel;
    // The default adjust item follows the setting: credit only gives "1", days only gives "2", and
    // anything else gives "3".
    String apvalue = apmdemodel.getApvalue("调整项目");
    if (apvalue.equals("只调整额度")) {
      setItemValue(row, "adjustitem", "1");
    } else if (apvalue.equals("只调整天数")) {
      setItemValue(row, "adjustitem", "2");
    } else {
      setItemValue(row, "adjustitem", "3");
    } 
    return super.on_new(row);
  }
  
  @Override
  public void actionPerformed(ActionEvent ae) {
    if ("查询当前数据".equals(ae.getActionCommand())) {
      if (!isCurrentUserInput()) {
        infoMessage("细单提示", "不是你录入的单据!");
        return;
      } 
      // Unlike the silent refresh after an item change, this call passes showMsg as true, so
      // missing saler or customer input is reported.
      loadOriginalValues(getRow(), true);
    } else if ("执行全部".equals(ae.getActionCommand())) {
      CMdeModelAp apmdemodel = (CMdeModelAp)this.mdemodel;
      String apvalue = apmdemodel.getApvalue("执行全部");
      // The execute-all setting must be exactly "1". The request carries only the action parameter
      // and no row ids.
      if (!apvalue.equals("1")) {
        infoMessage("细单提示", "没有执行全部权限");
      } else {
        ParamCommand pc = new ParamCommand();
        pc.addParam("action", "执行全部");
        ClientRequest request = new ClientRequest("sa.CreditAdjust.后台服务");
        request.addCommand(pc);
        try {
          ServerResponse response = SendHelper.sendRequest(request);
          StringCommand stringCommand = (StringCommand)response.commandAt(0);
          String msg = stringCommand.getString();
          if (!msg.startsWith("+"))
            throw new Exception(stringCommand.getString()); 
          infoMessage("细单提示", "执行操作完成");
        } catch (Exception ex) {
          infoMessage("执行操作失败", ex.getMessage());
        } 
      } 
    } else if ("作废".equals(ae.getActionCommand())) {
      cancelDetails();
    } else if ("执行".equals(ae.getActionCommand())) {
      executeDetails();
    } 
    super.actionPerformed(ae);
  }
  
  @Override
  protected int on_beforedel(int row) {
    if (super.on_beforedel(row) < 0)
      return -1; 
    if ((getdbStatus(row) != 1) && 
      !getItemValue(row, "usestatus").equals("1"))
      return -1; 
    if (!isCurrentUserInput())
      return -1; 
    return 0;
  }
  
  @Override
  protected int on_beforeNew() {
    if (!isCurrentUserInput())
      return -1; 
    return super.on_beforeNew();
  }
  
  @Override
  protected int on_beforemodify(int row) {
    if (!isCurrentUserInput())
      return -1; 
    if (super.on_beforemodify(row) < 0)
      return -1; 
    if ((getdbStatus(row) != 1) && 
      !getItemValue(row, "usestatus").equals("1"))
      return -1; 
    String adjustType = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "adjusttype");
    if ("1".equals(adjustType)) {
      getDBColumnDisplayInfo("begindate").setReadonly(true);
      getDBColumnDisplayInfo("enddate").setReadonly(true);
    } else {
      getDBColumnDisplayInfo("begindate").setReadonly(false);
      getDBColumnDisplayInfo("enddate").setReadonly(false);
    } 
    return 0;
  }
  
  private void cancelDetails() {
    // Voids the selected rows. Every one must be temporary (usestatus "1") and saved (db status
    // 0), otherwise the method stops at the first failing row, reporting it 1-based, and sends
    // nothing.
    int[] rows = this.table.getSelectedRows();
    if (rows.length == 0) {
      infoMessage("细单提示", "请多选细单");
      return;
    } 
    if (!isCurrentUserInput()) {
      infoMessage("细单提示", "不是你录入的单据，不能作废");
      return;
    } 
    ParamCommand pc = new ParamCommand();
    pc.addParam("action", "作废");
    for (int i = 0; i < rows.length; i++) {
      if (!getItemValue(rows[i], "usestatus").equals("1")) {
        infoMessage("细单提示", "第" + (rows[i] + 1) + "行细单不是临时状态");
        return;
      } 
      if (getdbStatus(rows[i]) != 0) {
        infoMessage("细单提示", "第" + (rows[i] + 1) + "行细单没有保存");
        return;
      } 
      // Row ids travel as parameters i0, i1 and onward, numbered by selection order rather than by
      // grid row.
      pc.addParam(
          "i" + i, 
          getItemValue(rows[i], "credit_adjust_dtl_id"));
    } 
    ClientRequest request = new ClientRequest("sa.CreditAdjust.后台服务");
    request.addCommand(pc);
    try {
      ServerResponse response = SendHelper.sendRequest(request);
      StringCommand stringCommand = (StringCommand)response.commandAt(0);
      String msg = stringCommand.getString();
      if (!msg.startsWith("+"))
        throw new Exception(stringCommand.getString()); 
      // After the server confirms, the rows are marked void locally and reset to db status 0, so
      // the change is not treated as an unsaved edit.
      for (int i = 0; i < rows.length; i++) {
        setItemValue(rows[i], "usestatus", "0");
        setdbStatus(rows[i], 0);
      } 
      infoMessage("细单提示", "作废操作完成");
    } catch (Exception ex) {
      infoMessage("作废操作失败", ex.getMessage());
      return;
    } 
  }
  
  private void executeDetails() {
    // Needs the execute setting to be "1" and every selected row to be saved. An empty selection
    // is not rejected here, and it sends an empty id table.
    CMdeModelAp apmdemodel = (CMdeModelAp)this.mdemodel;
    String apvalue = apmdemodel.getApvalue("执行");
    if (!apvalue.equals("1")) {
      infoMessage("细单提示", "没有执行权限");
      return;
    } 
    int[] rows = this.table.getSelectedRows();
    for (int i = 0; i < rows.length; i++) {
      if (getdbStatus(rows[i]) != 0) {
        infoMessage("细单提示", "第" + (rows[i] + 1) + "行细单没有保存");
        return;
      } 
    } 
    ParamCommand pc = new ParamCommand();
    pc.addParam("action", "执行");
    DataCommand dc = buildExecuteCommand();
    ClientRequest request = new ClientRequest("sa.CreditAdjust.后台服务");
    request.addCommand(pc);
    request.addCommand(dc);
    try {
      ServerResponse response = SendHelper.sendRequest(request);
      StringCommand stringCommand = (StringCommand)response.commandAt(0);
      String msg = stringCommand.getString();
      if (!msg.startsWith("+"))
        throw new Exception(stringCommand.getString()); 
      // The second response command holds one result per executed id. Each result is matched
      // against every grid row by credit_adjust_dtl_id. Status "1" sets useStatus to "4" and save
      // result 0; any other status records save result 1 with the server's message.
      DataCommand dataCommand = (DataCommand)response.commandAt(1);
      DBTableModel resultDbmodel = dataCommand.getDbmodel();
      for (int i = 0; i < resultDbmodel.getRowCount(); i++) {
        String activeId = resultDbmodel.getItemValue(i, "credit_adjust_dtl_id");
        msg = resultDbmodel.getItemValue(i, "msg");
        String resultStatus = resultDbmodel.getItemValue(i, "resultStatus");
        for (int j = 0; j < getRowCount(); j++) {
          if (activeId.equals(getItemValue(j, "credit_adjust_dtl_id"))) {
            if (resultStatus.equals("1"))
              setItemValue(j, "useStatus", "4"); 
            setdbStatus(j, 0);
            getDBtableModel().getRecordThunk(j).setSaveresult(
                resultStatus.equals("1") ? 0 : 1, msg);
          } 
        } 
      } 
    } catch (Exception ex) {
      infoMessage("执行操作失败", ex.getMessage());
      return;
    } 
  }
  
  private DataCommand buildExecuteCommand() {
    // Builds a three-column table but fills only the ids, leaving resultStatus and msg for the
    // server. Index i matches the appended row because the new model starts empty.
    DataCommand dc = new DataCommand();
    Vector columnList = new Vector();
    DBColumnDisplayInfo dcdi = new DBColumnDisplayInfo(
        "credit_adjust_dtl_id", "number");
    columnList.add(dcdi);
    dcdi = new DBColumnDisplayInfo(
        "resultStatus", "varchar");
    columnList.add(dcdi);
    dcdi = new DBColumnDisplayInfo(
        "msg", "varchar");
    columnList.add(dcdi);
    DBTableModel dbmodel = new DBTableModel(columnList);
    int[] rows = getTable().getSelectedRows();
    for (int i = 0; i < rows.length; i++) {
      dbmodel.appendRow();
      dbmodel.setItemValue(i, "credit_adjust_dtl_id", 
          getItemValue(rows[i], "credit_adjust_dtl_id"));
    } 
    dc.setDbmodel(dbmodel);
    return dc;
  }
  
  private boolean isCurrentUserInput() {
    // Returns false when no master row is selected; otherwise it compares inputmanid with the
    // logged-in user's id.
    int index = this.mdemodel.getMasterModel().getRow();
    if (index < 0)
      return false; 
    String inputmanid = this.mdemodel.getMasterModel().getItemValue(index, "inputmanid");
    return inputmanid.equals(ClientUserManager.getCurrentUser().getUserid());
  }
  
  // Fetches the current credit and days for the row's level, saler and customer
  private void loadOriginalValues(int row, boolean showMsg) {
    if (row < 0)
      return; 
    // The db status is saved and restored after the Original_* fields are written, so a lookup
    // alone does not mark the row as modified.
    int oldDbstatus = getdbStatus(row);
    String level = getItemValue(row, "credit_level");
    String salerid = getItemValue(row, "salerid");
    String customid = getItemValue(row, "customid");
    // Missing input clears both original values. The message appears only when showMsg is set,
    // while the error message in the catch block always appears.
    if (level.equals("")) {
      if (showMsg)
        infoMessage("细单提示", "信誉额度级别必须要填写！"); 
      setItemValue(row, "Original_credit", "");
      setItemValue(row, "Original_days", "");
      return;
    } 
    if (level.equals("1") || level.equals("3")) {
      if (salerid.equals("") || customid.equals("")) {
        if (showMsg)
          infoMessage("细单提示", "业务员和客户必须要填写！"); 
        setItemValue(row, "Original_credit", "");
        setItemValue(row, "Original_days", "");
        return;
      } 
    } else if (level.equals("2") || level.equals("4")) {
      if (salerid.equals("")) {
        if (showMsg)
          infoMessage("细单提示", "业务员必须要填写！"); 
        setItemValue(row, "Original_credit", "");
        setItemValue(row, "Original_days", "");
        return;
      } 
    } else if (level.equals("5") || level.equals("6")) {
      if (customid.equals("")) {
        if (showMsg)
          infoMessage("细单提示", "客户必须要填写！"); 
        setItemValue(row, "Original_credit", "");
        setItemValue(row, "Original_days", "");
        return;
      } 
    } 
    int index = this.mdemodel.getMasterModel().getRow();
    String entryid = this.mdemodel.getMasterModel().getItemValue(index, "entryid");
    ParamCommand pc = new ParamCommand();
    pc.addParam("action", "查询当前数据");
    pc.addParam("level", level);
    pc.addParam("salerid", salerid);
    pc.addParam("customid", customid);
    pc.addParam("entryid", entryid);
    pc.addParam("subflag", "0");
    ClientRequest request = new ClientRequest("sa.CreditAdjust.后台服务");
    request.addCommand(pc);
    try {
      ServerResponse response = SendHelper.sendRequest(request);
      StringCommand stringCommand = (StringCommand)response.commandAt(0);
      String msg = stringCommand.getString();
      if (!msg.startsWith("+"))
        throw new Exception(stringCommand.getString()); 
      DataCommand dataCommand = (DataCommand)response.commandAt(1);
      DBTableModel resultDbmodel = dataCommand.getDbmodel();
      // No matching record clears the originals; otherwise columns c and d of the first result row
      // are used.
      if (resultDbmodel.getRowCount() == 0) {
        setItemValue(row, "Original_credit", "");
        setItemValue(row, "Original_days", "");
      } else {
        setItemValue(row, "Original_credit", resultDbmodel.getItemValue(0, "c"));
        setItemValue(row, "Original_days", resultDbmodel.getItemValue(0, "d"));
      } 
      setdbStatus(row, oldDbstatus);
      tableChanged();
    } catch (Exception ex) {
      infoMessage("细单提示", "取原信誉额度出错:\n" + ex.getMessage());
      setItemValue(row, "Original_credit", "");
      setItemValue(row, "Original_days", "");
    } 
  }
  
  public ParamCommand getCommitParam() {
    // Tells the workflow commit to update only rows with usestatus=1 in the base table, setting
    // usestatus 2 and wfusestatus 1.
    ParamCommand pc = new ParamCommand();
    pc.addParam("tablename", "bms_Credit_adjust_dtl");
    pc.addParam("pkcolname", "Credit_adjust_dtl_id");
    pc.addParam("wheres", "usestatus=1");
    pc.addParam("updatecol", "usestatus=2,wfusestatus=1");
    return pc;
  }
  
  public void on_Commit(ParamCommand rp) {
    // Each pair's name is parsed as a grid row index, and a non-numeric name throws
    // NumberFormatException. The server's update is mirrored locally and the row is marked saved.
    Vector nvs = rp.getNvpairs();
    for (Iterator iter = nvs.iterator(); iter.hasNext(); ) {
      NVPair nvPair = (NVPair)iter.next();
      int row = Integer.valueOf(nvPair.getName()).intValue();
      setItemValue(row, "wfusestatus", "1");
      setItemValue(row, "usestatus", "2");
      setdbStatus(row, 0);
    } 
  }
  
  public boolean on_beforeCommit(int row) {
    // Only temporary rows may be committed. A refusal reports the row 1-based.
    if (!getItemValue(row, "usestatus").equals("1")) {
      infoMessage("细单提示", "第" + (row + 1) + "行不是临时状态");
      return false;
    } 
    return true;
  }
}
