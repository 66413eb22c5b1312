/*
 * Table model for forbidden and restricted-sales documents, each pairing a customer set with a
 * goods set. New rows start in usestatus "2", the only status in which rows can be edited or
 * deleted. The extra toolbar's 确定 and 作废 buttons send the forbidid values of the selected saved
 * rows to the server. updateResults then writes the returned status back into the matching rows.
 * Choosing a customer or goods set checks by query that the set's usestatus is "1". Saving rejects
 * a customer and goods set pair that another record already holds.
 */
package com.callebex.npbusi.sacon.bms_forbid_sales;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Category;

public class Bms_forbid_sales_ste
    extends CSteModelAp {

  public Bms_forbid_sales_ste(CFrame frame) {
    super(frame, "禁销限销单");
    Category.getInstance(Bms_forbid_sales_ste.class);
  }
  public String getTablename() {
    return "bms_forbid_sales_v";
  }

  public String getSaveCommandString() {
    return "Bms_forbid_sales_ste.禁销限销管理";
  }

  /**
   * Sets the defaults before the base handler runs: temporary status "2", plus the current user's
   * entry id and name.
   */
  protected int on_new(int row) {
    //为字段初始值
    this.setItemValue(row, "usestatus", "2");

    //为字段填录入信息
    String entryid = ClientUserManager.getCurrentUser().getEntryid();
    String entryname = ClientUserManager.getCurrentUser().getEntryname();
    this.setItemValue(row, "entryid", entryid);
    this.setItemValue(row, "entryname", entryname);

    return super.on_new(row);
  }

  /**
   * Both buttons reach on_actionPerformed through their action command strings, which must match
   * the literals tested there. setFocusable(false) keeps a click on them from taking keyboard
   * focus.
   */
  protected JPanel createSecondtoolbar() {
    CToolbar toolbar = new CToolbar();
    JPanel toolbarPanel = new JPanel();
    toolbarPanel.setLayout(new BorderLayout());

    //"确定"按钮
    JButton confirm = new JButton("确定");
    confirm.setToolTipText("确定");
    confirm.setActionCommand("确定");
    confirm.addActionListener(this);
    confirm.setFocusable(false);
    toolbar.add(confirm);
    toolbar.addSeparator(new Dimension(20, 0));

    //"作废"按钮
    JButton invalid = new JButton("作废");
    invalid.setToolTipText("作废");
    invalid.setActionCommand("作废");
    invalid.addActionListener(this);
    invalid.setFocusable(false);
    toolbar.add(invalid);

    toolbarPanel.add(toolbar);
    return toolbarPanel;
  }

  /**
   * The base handler is still called for every command, including these two.
   */
  protected int on_actionPerformed(String command) {
    if(command.equals("确定")){
      this.confirm();
    }else if(command.equals("作废")){
      this.invalid();
    }
    return super.on_actionPerformed(command);
  }

  // 确定
  public void confirm() {
    // Collects the forbidid of each selected row into a result model and asks the server to
    // confirm them. Any row that is unsaved (db status not 0) or already in status "1" stops the
    // whole action before anything is sent. Rows in status "0" or "2" pass. Messages show 1-based
    // row numbers, so index 4 is reported as row 5.
    int rows[] = table.getSelectedRows();
    int row = rows.length;
    if (row <= 0) {
      warnMessage("警告", "请选择单据进行确定!");
      return;
    }
    //判断最后一行是否为非空行
    if (rows[rows.length - 1] == table.getRowCount()) {
      // Drops the last selected index from the loop when it equals the table's row count.
      row = row - 1;
    }
    // Built fresh on each call with forbidid, message and usestatus columns. Only forbidid is
    // filled here.
    DBTableModel backmodel = this.createResultModel();
    for (int i = 0; i < row; i++) {
      if (this.getdbStatus(rows[i]) != 0) {
        warnMessage("警告", "您选择的第" + (rows[i] + 1) + "行单据没有保存不能确定,请先保存!");
        return;
      }
      String status = this.getItemValue(rows[i], "usestatus");
      if ("1".equals(status)) {
        warnMessage("警告", "您选择的第" + (rows[i] + 1) + "行单据已经确定,请重新选择！");
        return;
      }
      int returnmodelcount = backmodel.getRowCount();
      // appendRow adds at the end, so the count read just before it is the new row's index.
      backmodel.appendRow();
      backmodel.setItemValue(returnmodelcount, "forbidid",this.getItemValue(rows[i],"forbidid"));
    }
    ClientRequest request = new ClientRequest("Bms_forbid_sales_ste.禁销限销确定");
    DataCommand command = new DataCommand();
    command.setDbmodel(backmodel);
    request.addCommand(command);
    setWaitCursor();
    try {

      // A failed send shows the exception text and returns. The finally block restores the cursor
      // either way.
      ServerResponse response = SendHelper.sendRequest(request);
      this.updateResults(response, "确定", 2, 2);
    }
    catch (Exception exp) {
      this.errorMessage("错误", exp.getMessage());
      return;
    }
    finally {
      setDefaultCursor();
    }

  }

  // 作废
  public void invalid() {
    // Follows the same flow as confirm, but refuses rows already voided ("0") or still temporary
    // ("2"). Only saved rows in other statuses, such as confirmed "1", are sent for voiding.
    int rows[] = table.getSelectedRows();
    int row = rows.length;
    if (row <= 0) {
      warnMessage("警告", "请选择单据进行作废!");
      return;
    }
    //判断最后一行是否为非空行
    if (rows[rows.length - 1] == table.getRowCount()) {
      row = row - 1;
    }
    DBTableModel backmodel = this.createResultModel();
    for (int i = 0; i < row; i++) {
      if (this.getdbStatus(rows[i]) != 0) {
        warnMessage("警告", "您选择的第" + (rows[i] + 1) + "行单据没有保存不能作废,请先保存!");
        return;
      }
      String status = this.getItemValue(rows[i], "usestatus");
      if ("0".equals(status)) {
        warnMessage("警告", "您选择的第" + (rows[i] + 1) + "行单据已经作废,请重新选择！");
        return;
      }
      if ("2".equals(status)) {
        warnMessage("警告", "您选择的第" + (rows[i] + 1) + "行单据是临时状态不能作废,请重新选择！");
        return;
      }
      int returnmodelcount = backmodel.getRowCount();
      backmodel.appendRow();
      backmodel.setItemValue(returnmodelcount, "forbidid",this.getItemValue(rows[i],"forbidid"));
    }
    ClientRequest request = new ClientRequest("Bms_forbid_sales_ste.禁销限销作废");
    DataCommand command = new DataCommand();
    command.setDbmodel(backmodel);
    request.addCommand(command);
    setWaitCursor();
    try {
      ServerResponse response = SendHelper.sendRequest(request);
      this.updateResults(response, "作废", 2, 2);
    }
    catch (Exception exp) {
      this.errorMessage("错误", exp.getMessage());
      return;
    }
    finally {
      setDefaultCursor();
    }
  }

  /**
   * When a customer or goods set id is chosen, reads that set's usestatus with a one-row query. A
   * status other than "1" warns, clears the matching opcode column and returns without calling the
   * base handler. A query failure also returns early. An empty id skips the check.
   */
  protected void on_itemvaluechange(int row, String columnname,
                                    String itemvalue) {
    //所选客户集合、货品集合须为启用状态

    DBTableModel tablemodel = null;
    RemotesqlHelper sqlHelper = new RemotesqlHelper();
    if ("customsetid".equals(columnname)) {
      if(!"".equals(itemvalue)){
        String sql = "select usestatus from pub_custom_set where  setid = " +
            sqlLiteral(itemvalue);
        try {
          tablemodel = sqlHelper.doSelect(sql, 0, 1);
        }
        catch (Exception ex) {
          ex.printStackTrace();
          errorMessage("错误", ex.getMessage());
          return;
        }
        String customusestatus = tablemodel.getItemValue(0, "usestatus");
        if (!"1".equals(customusestatus)) {
          warnMessage("警告","该客户集合已停用,请重新选择");
          this.setItemValue(row,"customsetopcode","");
          return;
        }
        this.setItemValue(row, "customsetusestatus", customusestatus);
      }
    }
    if ("goodssetid".equals(columnname)) {
      if(!"".equals(itemvalue)){
        String sql = "select usestatus from pub_goods_set where  setid = " +
            sqlLiteral(itemvalue);
        try {
          tablemodel = sqlHelper.doSelect(sql, 0, 1);
        }
        catch (Exception ex) {
          ex.printStackTrace();
          errorMessage("错误", ex.getMessage());
          return;
        }
        String goodsusestatus = tablemodel.getItemValue(0, "usestatus");
        if (!"1".equals(goodsusestatus)) {
          warnMessage("警告","该货品集合已停用,请重新选择");
          this.setItemValue(row,"goodssetopcode","");
          return;
        }
        this.setItemValue(row, "goodssetusestatus", goodsusestatus);
      }
    }
    super.on_itemvaluechange(row, columnname, itemvalue);
  }

  /**
   * 根据服务器的返回结果修改记录状态
   * @param response ServerResponse
   * @param actionName String
   * @param successStatus int
   * @param failureStatus int
   */
  private void updateResults(ServerResponse response, String actionName,
                             int successStatus, int failureStatus) {
    // The overall response must start with +OK. Otherwise its text is shown and no row is touched.
    String message = response.getCommand();
    if (!message.startsWith("+OK")) {
      errorMessage("错误", message);
      return;
    }
    DBTableModel dbmodel = getDBtableModel();

    String keyColumn = "forbidid"; //关键字列
    // The per-document results are read from the response's second command.
    DataCommand pageGetCommand = (DataCommand) response.commandAt(1);
    //获取单据结果集
    DBTableModel resultSet = pageGetCommand.getDbmodel();
    int columnCount = resultSet.getColumnCount();
    //更新记录结果
    for (int i = 0; i < resultSet.getRowCount(); i++) //服务器返回结果记录
    {
      // Each result row is matched to the first table row with the same forbidid. Any later row
      // with that id is not updated.
      String goodsId = resultSet.getItemValue(i, keyColumn);
      message = resultSet.getItemValue(i, "message");

      for (int j = 0; j < dbmodel.getRowCount(); j++) {
        String goodsId2 = dbmodel.getItemValue(j, keyColumn);
        //找到同样的关键字段内容
        if (goodsId2.equals(goodsId)) {

          if (message.startsWith("+OK")) { //操作成功
            // The bounds fix k at 2, so only the result's third column is copied. Nothing is
            // copied when the result has fewer than three columns.
            for (int k = 2;
                 k <= 2 && k < columnCount; k++) { //这里不要修改关键字段的内容
              //resultSet中的列名和dbmodel中的列名应该是一致的
              String columnname = resultSet.getColumnDBName(2);
              String newvalue = resultSet.getItemValue(i, columnname);
              dbmodel.setItemValue(j, columnname, newvalue);
            }
            // A success resets the row's db status to 0 and records the action name plus 成功 as its
            // save result. A failure records the server's message with code 1.
            dbmodel.setdbStatus(j, 0);
            dbmodel.getRecordThunk(j).setSaveresult(0, actionName + "成功");
          }
          else { //更新失败
            dbmodel.getRecordThunk(j).setSaveresult(1, message);
          }
          break;
        }
      }
    }
    // Refreshes the table once, after all rows are updated.
    tableChanged();
  }

  /**
   * Uses the same quoting as the goods model: single quotes are doubled, so a'b becomes 'a''b',
   * and null maps to the bare word null.
   */
  private static String sqlLiteral(String value) {
    if (value == null) {
      return "null";
    }
    return "'" + value.replaceAll("'", "''") + "'";
  }

  /**
   * Column layout of the request that confirm and invalid send.
   */
  private static DBTableModel createResultModel() {
    Vector metaData = new Vector();
    metaData.add(new DBColumnDisplayInfo("forbidid", "number")); //关键字段
    metaData.add(new DBColumnDisplayInfo("message", "varchar")); //结果信息字段
    metaData.add(new DBColumnDisplayInfo("usestatus", "number")); //使用状态

    return new DBTableModel(metaData);
  }

  public void on_doubleclick(int row, int col) {
    // Moves focus to the customer set code before the base double-click handling.
    this.setFocus("customsetopcode");
    super.on_doubleclick(row,col);
  }

  protected int on_beforemodify(int row) {
    // Entering edit mode also starts on the customer set code.
    this.setFocus("customsetopcode");
    return super.on_beforemodify(row);
  }

  /**
   * Temporary rows get a fixed list of editable columns. Other statuses use the base rule.
   */
  protected String getEditablecolumns(int row) {
    String usestatus = this.getItemValue(row,"usestatus");
    if ("2".equals(usestatus)) {
      return "customsetopcode,goodssetopcode,forbidflag,memo,entryid";
    } else {
      return super.getEditablecolumns(row);
    }
  }

  /**
   * Only temporary rows ("2") can be deleted.
   */
  protected int on_beforedel(int row) {
    String usestatus = this.getItemValue(row,"usestatus");
    if (!"2".equals(usestatus)) {
      this.infoMessage("提示", "不是临时状态不能删除");
      return -1;
    }
    return super.on_beforedel(row);
  }

  /**
   * 新增和修改时判断客户集合和货品集合的对应单据是否存在，不存在能保存，存在下不允许保存
   * @return int
   */
  public int on_beforesave() {
    // Checks every row whose db status is not 3 for a duplicate customer and goods set pair in
    // bms_forbid_sales. For example, customsetid 7 and goodssetid 9 give customsetid = '7' and
    // goodssetid = '9'. At status 2 the row's own forbidid is excluded, so the row does not match
    // itself. A false result from getSameDataFlag is treated as a duplicate and blocks the save.
    if (this.getdbStatus(this.getRow())!=3) {
      String customsetid = this.getItemValue(this.getRow(),"customsetid");
      String goodssetid = this.getItemValue(this.getRow(),"goodssetid");
      String wherestr = " customsetid = "+sqlLiteral(customsetid)+" and goodssetid = "+sqlLiteral(goodssetid);
      if(this.getdbStatus(this.getRow())==2){
        String forbidid = this.getItemValue(this.getRow(),"forbidid");
        wherestr+=" and forbidid <> "+sqlLiteral(forbidid);
      }
      boolean sameflag = NpbusiDBHelper.getSameDataFlag("bms_forbid_sales",wherestr);
      if(!sameflag){
        this.infoMessage("提示","客户集合ID为:"+customsetid+",货品集合ID为:"+goodssetid+",已经存在不能保存！");
        return -1;
      }

    }
    return super.on_beforesave();
  }

}
