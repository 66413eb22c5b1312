/*
 * Client screen for sales orders, built from a master model and a detail model linked on conid,
 * that handles the order toolbar actions: submit, approve, confirm, revert confirm, void, send to
 * workflow, receipt, and creating orders from web orders. Each action checks status columns on the
 * current or selected master rows, such as usestatus, approveflag and wfusestatus, and stops at
 * the first failed check with a message. It then packs the order keys into a DBTableModel, sends
 * it in a ClientRequest under a named server command, and treats a reply beginning with "+OK" as
 * success. updateRowsFromResponse and refreshAfterAction copy returned columns back into the
 * on-screen rows by key, and the function parameters from getParamapinfos, read through
 * getApvalue, decide which actions the user may run.
 */
package com.callebex.npbusi.sacon.bms_sa_con;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.datacheck.checkprice.Npbusicheckprice;
import com.callebex.npbusi.sacon.bms_sa_con.weborder.Web_sa_con_mde;
import com.callebex.npbusi.sacon.bms_sa_con.weborder.Weborder_sa_con_hov;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.ApproveDialog;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.NptrDBHelper;
import com.callebex.pubsrv.bms_wf_instance_qry.Bms_wf_instance_qry_hov;
import com.callebex.pubsrv.mpcsprodHelper;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * <p>Description: 销售订单</p>
 */

public class Bms_sa_con_mde extends CMdeModelAp{
  /**
   * Set only in showApproveDialog once the server accepts the pre-approval request;
   * actionPerformed and approveOrder then read its radio buttons and text areas.
   */
  private ApproveDialog approveDialog;
  /**
   * Starts as the logged-in user's entry and is refreshed after 切换独立单元; confirmOrder and 送审 use it
   * to look up the wf1067 workflow switch.
   */
  private String entryid = "";
  private String entryname = "";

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
  protected String nosapriceinfo = "";
  /**
   * Built anew each time 勾兑网上订单 runs; its mde model later supplies the web order detail rows that
   * were picked.
   */
  private CHovBase webOrderHov = null;//网购订单Hov

  /**
   * Copies the current user's entry id and name before any action can read them.
   */
  public Bms_sa_con_mde(CFrame frame, String title) {
    super(frame, title);
    this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
    this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
  }

  protected CMasterModel createMastermodel(){

      return new Bms_sa_con_master(frame, this);
  }
  protected CDetailModel createDetailmodel(){
      return new Bms_sa_con_detail(frame,this);
  }
  /**
   * Both sides use conid as the link column, so the detail rows shown belong to the master row
   * with the same conid.
   */
  public String getMasterRelatecolname(){return "conid";}
  public String getDetailRelatecolname(){ return "conid";}

  public String getSaveCommandString(){
    return "Bms_sa_con_mde.保存销售订单";
  }
  protected int on_beforemodifymaster(int row){
    return 0;
  }

  /**
   * 功能参数
   * @return
   */
  public Vector<Apinfo> getParamapinfos(){
    // Each Apinfo pairs a parameter name with a default value. The three 禁止 entries default to
    // "1", and on_actionPerformed refuses 确定, 回退确定 and 作废 with -1 whenever getApvalue yields "1"
    // for them.
    Vector<Apinfo> v = new Vector<Apinfo>();
    v.add(new Apinfo("销售模式",""));
    v.add(new Apinfo("结算方式",""));
    v.add(new Apinfo("配货模式",""));
    v.add(new Apinfo("审批权限",""));
    v.add(new Apinfo("禁止确定","1"));
    v.add(new Apinfo("禁止回退确定","1"));
    v.add(new Apinfo("禁止作废","1"));
    v.add(new Apinfo("是否业务员开票",""));
    v.add(new Apinfo("大库保管账",""));
    v.add(new Apinfo("勾兑网上订单",""));
    // The two receipt parameters are offered only when the prod202004 product switch for the
    // user's entry is "1", so 回执确认 and 取消回执 have no permission to grant otherwise.
    String prodswitch = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(), "prod202004");
    if (prodswitch.equals("1")) {
      v.add(new Apinfo("回执确认",""));
      v.add(new Apinfo("取消回执",""));

    }
    return v;
  }

  protected int on_actionPerformed(String actionstring){
      // Submit checks every selected master row in order and aborts the whole batch at the first
      // row that fails. Only after all rows pass is one request sent, carrying one conid per row
      // with isCommit "1".
      if(actionstring.equals("提交订单")){
          /**提交前逐行检查保存状态、使用状态和审批状态，不符合时进行提示*/
          CTable tbl = getMasterModel().getTable();
          int[] rows = tbl.getSelectedRows();

          if(rows.length<=0){
              warnMessage("提示", "请多选销售订单进行提交！");
              return 0;
          }

          // This check looks at the detail table currently loaded, once, and not at the details of
          // each selected row.
          if(getDetailModel().getDBtableModel().getRowCount()<=0){
              warnMessage("提示", "无细单，不能提交！");
              return 0;
          }

          // The reply is read through updateRowsFromResponse with columns 2 to 2, and in this
          // layout index 2 is approveflag.
          Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
          cols.add(new DBColumnDisplayInfo("conid", "number"));
          cols.add(new DBColumnDisplayInfo("message", "varchar"));
          cols.add(new DBColumnDisplayInfo("approveflag", "number"));
          cols.add(new DBColumnDisplayInfo("isCommit", "varchar"));
          DBTableModel resultmodel = new DBTableModel(cols);

          for(int i=0; i<rows.length; i++){
              int row = rows[i];
              String conid = getMasterModel().getItemValue(row, "conid");
              //检查订单状态，不是临时状态不能提交
              int tvdbstatus = getMasterModel().getdbStatus(row);
              // A dbStatus other than 0 marks an unsaved row, so an edited but unsaved order
              // cannot be submitted.
              if(tvdbstatus != 0){
                  warnMessage("提示", "第"+(row+1)+"行销售订单没有保存，不能提交！");
                  return 0;
              }

              String usestatus = getMasterModel().getItemValue(row, "usestatus");
              // Only usestatus "1" (temporary) with approveflag "0" (initial) can be submitted.
              if(!usestatus.equals("1")){
                  warnMessage("提示", "第"+(row+1)+"行销售订单不是临时状态，不能提交！");
                  return 0;
              }

              String approveflag = getMasterModel().getItemValue(row, "approveflag");
              if(!approveflag.equals("0")){
                  warnMessage("提示", "第"+(row+1)+"行销售订单审批状态不是初始状态，不能提交！");
                  return 0;
              }
              String entryid = getMasterModel().getItemValue(row, "entryid");
              String storageid = getMasterModel().getItemValue(row, "storageid");
              String targetposid = getMasterModel().getItemValue(row, "targetposid");
              // When the storage book is flagged by checkWmsflag, which the message calls a
              // logistics book, a delivery place (targetposid) becomes mandatory. Orders with no
              // storageid skip this check.
              if(storageid != null && storageid.trim().length()>0){
                  boolean isLogisticsBook = NptrDBHelper.checkWmsflag(storageid, entryid);
                  if(isLogisticsBook && (targetposid == null || targetposid.trim().length()<=0)){
                      infoMessage("提示", "第"+(row+1)+"销售订单的保管帐为物流保管帐，需要维护送货地点");
                      return 0;
                  }
              }

              //销售订单价格检查...
              DBTableModel detmodel = getDetaildbmodel(row);
              if(detmodel!=null){
                  for(int j=0;j<detmodel.getRowCount();j++){
                    boolean is_correctprice = Npbusicheckprice.fitPrice(detmodel.getItemValue(j, "goodsid"), detmodel.getItemValue(j, "unitprice"), 2, entryid );
                    if(!is_correctprice){
                      // showConfirmDialog offers Yes/No/Cancel, and OK_OPTION equals YES_OPTION,
                      // so only Yes continues. No, Cancel or closing the dialog ends the submit,
                      // leaving the line marked with result -1.
                      int choice = JOptionPane.showConfirmDialog(frame, "销售价格必须高于批发最低限价，低于国家零售价\n是否继续？");
                      detmodel.getRecordThunk(j).setSaveresult(-1, "价格必须高于批发最低限价，低于国家零售价");
                      this.detailmodel.tableChanged();
                      if(choice != JOptionPane.OK_OPTION) return 0;
                    }
                    // This clears the mark, including the -1 just set on a line the user chose to
                    // keep, so only lines that stopped the submit stay flagged.
                    detmodel.getRecordThunk(j).setSaveresult(0, "");
                  }
              }

              // A row is added only after all its checks pass, so the request never carries a row
              // that failed.
              int resultrow = resultmodel.getRowCount();
              resultmodel.appendRow();
              resultmodel.setItemValue(resultrow, "conid", conid);
              resultmodel.setItemValue(resultrow, "isCommit", "1");
          }

          ClientRequest req = new ClientRequest("Bms_sa_con_mde.销售订单提交");
          DataCommand databcmd = new DataCommand();
          databcmd.setDbmodel(resultmodel);
          req.addCommand(databcmd);

          this.setWaitCursor();
          try{
              ServerResponse sr = SendHelper.sendRequest(req);
              // The arguments mean: label 提交, copy reply columns 2 through 2 (approveflag), and
              // match against the master table by conid.
              this.updateRowsFromResponse(sr, "提交", 2, 2, 1);
          }catch(Exception ex){
              errorMessage("错误", ex.getMessage());
          }finally{
              this.setDefaultCursor();
          }

          return 0;
      }
      else if(actionstring.equals("审批")){
          // Approval needs the 审批权限 parameter to be exactly "1"; an empty value counts as no
          // permission.
          if ("1".equals(getApvalue("审批权限")))//有审核权限
              showApproveDialog();
          else
              infoMessage("提示", "没有审批权限不能审批！");
          return 0;
      }
      else if(actionstring.equals("确定")){
        // A refused permission returns -1, while a handled action returns 0.
        if ("1".equals(getApvalue("禁止确定"))){
          infoMessage("提示", "对不起，您没有执行此操作的权限！");
          return -1;
        }else{
          confirmOrder();
          return 0;
        }
      }else if(actionstring.equals("回退确定")){
        if ("1".equals(getApvalue("禁止回退确定"))){
          infoMessage("提示", "对不起，您没有执行此操作的权限！");
          return -1;
        }else{
          revertConfirm();
          return 0;
        }
      }else if(actionstring.equals("作废")){
        if ("1".equals(getApvalue("禁止作废"))){
          infoMessage("提示", "对不起，您没有执行此操作的权限！");
          return -1;
        }else{
          abandonOrder();
          return 0;
        }
      }else if(actionstring.equals("切换独立单元")){
        // Switching entry reloads the list, so any pending master edits would be lost; unsaved
        // rows therefore block the switch.
        if(mastermodel.getModifiedDbmodel().getRowCount()>0){
          infoMessage("提示","有尚未保存的数据，请先作保存！");
           return -1;
        }

        // The list is cleared with the where clause 1=2, which matches no row, only when the
        // switch succeeds and the entry id and name have been reread.
        if (Entrychose.setUserEntryInfo(frame)) {
          this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
          this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());

          getMasterModel().doRetrieve("1=2");
        }

        return 0;

       }else if(actionstring.equals("送审")){
        // If the lookup throws, wfconfig stays "" and sending is refused, the same as when the
        // workflow switch is off.
        String wfconfig = "";
        try {
          wfconfig = com.callebex.pubsrv.NpbusiDBHelper.getSysParaConfig(this.
              getEntryid(), "wf1067");
        }
        catch (Exception e1) {
          e1.printStackTrace();
        }
        if (!wfconfig.equals("1")) {
          this.infoMessage("提示！", "请启动审批流再送审！");
          return 0;
        }

        // After sendToApprove this branch has no return, so control goes on through the later
        // checks to super.on_actionPerformed.
        sendToApprove();

     }
     // The following checks are plain if statements rather than else-if, so each is tested in
     // turn. Only one can match a given action string.
     if (actionstring.equals("查看审批流")) {
       if(this.getMasterModel().getRowCount()<=0){
            this.infoMessage("提示", "请选中数据行！");
       }else{
         // The workflow query uses the current master row, and its conid is appended to the where
         // clause as a bare number.
         int newrow = this.getMasterModel().getRow();

         Bms_wf_instance_qry_hov bms_wf_instance_qry_hov = new
             Bms_wf_instance_qry_hov();
         String conid = this.getMasterModel().getItemValue(newrow, "conid");

         StringBuffer buffer = new StringBuffer();
         buffer.append(" TABLENAME LIKE 'BMS_SA_CON_DOC'   AND PKCOLNAME LIKE 'CONID' and PKVALUE =")
             .append(conid);
         String whereclause = buffer.toString();

         bms_wf_instance_qry_hov.showDialog(frame,
                                            "查看审批流",
                                            "TABLENAME",
                                            "%",
                                            whereclause);
       }

     }
     // The receipt permission must be "1"; receiptCon then works on the current master row only.
     if (actionstring.equals("回执确认")) {
       if (!"1".equals(getApvalue("回执确认")))
       {
         infoMessage("提示", "对不起，您没有执行此操作的权限！");
         return -1;
       }
       receiptCon();
     }
     if (actionstring.equals("取消回执")) {
       if (!"1".equals(getApvalue("取消回执")))
       {
         infoMessage("提示", "对不起，您没有执行此操作的权限！");
         return -1;
       }
       // Cancelling resets receiptstatus to "0" and blanks the receipt user and date only when the
       // receipt was confirmed. The silent save below runs in either case.
       int row = this.getMasterModel().getRow();
       String receiptstatus = this.getMasterModel().getItemValue(row,
           "receiptstatus");
       if (receiptstatus.equals("1")) {
         this.getMasterModel().setItemValue(row, "receiptstatus", "0");
         this.getMasterModel().setItemValue(row, "receiptmanid", "");
         this.getMasterModel().setItemValue(row, "receiptdate", "");
       }
       this.doSaveSlient();
     }
     actionstring.equals("多选有库存货品");
     if (actionstring.equals("勾兑网上订单")){
       if (!"1".equals(getApvalue("勾兑网上订单"))) {
         infoMessage("提示", "对不起，您没有执行此操作的权限！");
         return -1;
       }
       // The detail filter keeps lines whose shipped quantity differs from the ordered quantity,
       // whose creflag is not 1 and whose usestatus is null (nvl gives -1).
       webOrderHov = new Weborder_sa_con_hov();
       ( (Weborder_sa_con_hov) webOrderHov).setDetailOtherWhere(
           " nvl(fhgoodsqty,0)<>nvl(goodsqty,0) and nvl(creflag,0) <>1 and nvl(usestatus,-1)=-1");
       // The header filter keeps web orders of ddtype 1 or 2, in usestatus 4, 7, 12 or 13, that
       // have detail lines, at least one of them with a null usestatus, and belong to the user's
       // entry.
       String wherestr = " ddtype in(1,2) and usestatus in(4,7,12,13) and dtlcount>0 and "+
      		" exists (select 1 from web_sa_con_dtl m where m.websacondocid=websacondocid and m.usestatus is null ) "+
           "and entryid=" +
           ClientUserManager.getCurrentUser().getEntryid();
       // A null result means nothing was returned from the dialog, and the action does nothing
       // further.
       DBTableModel retmodel = webOrderHov.showDialog(this.frame, "由网购订单生成", "zdid", "", wherestr);

       if (retmodel != null) {
          Web_sa_con_mde webmde = (Web_sa_con_mde) ( (Weborder_sa_con_hov)
          webOrderHov).getMdemodel();
          // echoRecord returns the detail rows the user picked in the web order screen; they are
          // grouped into one future sales order per group.
          DBTableModel detailmodel = webmde.echoRecord();
          Map<String, List<String>> map = groupWebDetails(detailmodel);

          // An empty map covers three cases: no rows picked, any row lacking storageid, or every
          // row lacking goodsdtlid.
          if (map.size() == 0) {
            infoMessage("提示", "没有选中的行或总单不存在保管帐信息或细单没有指定货品明细,\n不需要生成“销售订单数据”");
          } else {
            createSaleOrders(map);

            // 重绘master detail
            this.getDetailModel().tableChanged();
            this.getMasterModel().tableChanged();
          }
       }
     }
     
     

    // Actions that returned earlier never reach the base class. The rest, including 送审, 查看审批流, the
    // receipt actions and 勾兑网上订单, are passed on here.
    return super.on_actionPerformed(actionstring);
  }

  private static Map<String, List<String>> groupWebDetails(DBTableModel detailmodel){
    List<String> li = new ArrayList<String>();
    List<String> customeridli = null;
    Map<String , List<String>> mainmap = new HashMap<String, List<String>>();
    for (int i = 0; i < detailmodel.getRowCount(); i++) {
      String storgeid = detailmodel.getItemValue(i, "storageid");
      String goodsdtlid = detailmodel.getItemValue(i, "goodsdtlid");

      // A single line without storageid discards every group built so far and returns an empty
      // map.
      if (storgeid == null || storgeid.trim().length() == 0) {
       return new HashMap<String, List<String>>(); 
      }

      // Lines with no goods detail are skipped and do not stop the others.
      if (goodsdtlid == null || goodsdtlid.trim().length() == 0) {
        continue;
      }

      String customerid = detailmodel.getItemValue(i, "customerid");//分组条件客户ID...
      String entryid = detailmodel.getItemValue(i, "entryid");
      String ddtype = detailmodel.getItemValue(i, "ddtype");
      String tranposid = detailmodel.getItemValue(i, "tranposid");
      // A null field becomes the text "null" in the key through string concatenation, so lines
      // with the field missing still group together.
      String groupstring = customerid + "_" + storgeid + "_" + entryid + "_" + tranposid + "_" + ddtype;//分类条件
      
       if (mainmap.containsKey(groupstring)) {
           customeridli = mainmap.get(groupstring);
       } else {
         customeridli = new ArrayList<String>();
         mainmap.put(groupstring, customeridli);
       }
      String websacondtlid = detailmodel.getItemValue(i, "websacondtlid");
      customeridli.add( new StringBuilder().append(websacondtlid).append("@").append(goodsdtlid).toString());
     if(customeridli.size()==0){
       mainmap.remove(groupstring);
     }
    }

   return mainmap;
    
  
  }
  
  
  
  
  
  
  /**
   * Serialises the groups as key__member,member,; for each group, with a comma after every member
   * and a semicolon after every group. The map {"5_3_1_9_1": ["101@7", "102@8"]} becomes
   * "5_3_1_9_1__101@7,102@8,;". Group order follows HashMap iteration, which has no defined order.
   */
  private void createSaleOrders(Map<String , List<String>> map) { 
    StringBuffer param = new StringBuffer();
    String pointSp="__";
    String spilt=";";
    String commaSp=",";
    
    Set<String> keys = map.keySet();
    Iterator<String> it = keys.iterator();
    String key = null;
    while (it.hasNext()) {
      key = it.next();
      param.append(key);
      param.append(pointSp);
      List<String> li = map.get(key);
    
      for (int i = 0; i < li.size(); i++) {
        param.append(li.get(i));
        param.append(commaSp);
      }
       param.append(spilt);
    }
    

      // The command name travels as the first StringCommand and the payload as the second. The
      // reply carries status in command 0 and the new order ids in command 1.
      ClientRequest clientRequest = new ClientRequest();

      clientRequest.addCommand(new StringCommand("Web_sa_con.创建销售订单"));
      clientRequest.addCommand(new StringCommand(param.toString()));
      ServerResponse serverResponse = null;

      try {
        serverResponse = SendHelper.sendRequest(clientRequest);
        String result = ( (StringCommand) serverResponse.commandAt(0)).
            getString();
        if (result.trim().startsWith("+OK")) {
          String message = ( (StringCommand) serverResponse.commandAt(1)).
              getString();

          // The count shown is the number of groups sent, not a count taken from the reply.
          String msg = String.format("创建%s条销售订单单据", map.size());
          infoMessage("提示",msg+"；单据ID："+message+"。");
          // The returned ids are used directly inside "conid in (...)", so the reply must be a
          // comma-separated id list for the new orders to be loaded.
          mastermodel.doQuery(new StringBuilder("conid in (").append(message).append(")").toString());
        }
        else {
          errorMessage("错误", result);
        }

      }
      catch (Exception ex) {
        ex.printStackTrace();

        errorMessage("错误", ex.getMessage());
      }

  
  
  }
  

  /**
   * Marks the current master row as receipted by the current user, with today's date in yyyy-MM-dd
   * form, unless it already is. It then saves silently in either case.
   */
  public void receiptCon() {//回执确认...
    int row = this.getMasterModel().getRow();
    String receiptstatus = this.getMasterModel().getItemValue(row,
        "receiptstatus");
    String userid = ClientUserManager.getCurrentUser().getUserid();
    Date d = new Date();
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    String receiptdate = sf.format(d);
    if (!receiptstatus.equals("1")) {
      this.getMasterModel().setItemValue(row, "receiptstatus", "1");
      this.getMasterModel().setItemValue(row, "receiptmanid", userid);
      this.getMasterModel().setItemValue(row, "receiptdate", receiptdate);
    }
    this.doSaveSlient();
  }

  /**
   * 显示审核对话框
   */
  private void showApproveDialog() {
    // A row index equal to the row count points past the last data row, at the table's trailing
    // blank row, so it is rejected like a negative index.
    if (getMasterModel().getRow() < 0) {
      warnMessage("警告", "请选择正确的单据进行审批!");
      return;
    }
    if (getMasterModel().getRow() == getMasterModel().getDBtableModel().getRowCount()) {
      warnMessage("警告", "请选择正确的单据进行审批!");
      return;
    }
    // Every master row, not only the selected one, must be saved before approval can start.
    for (int m = 0; m < getMasterModel().getRowCount(); m++) {
      if (getMasterModel().getdbStatus(m) != 0) {
        warnMessage("警告", "没有保存不能审批,请先保存!");
        return;
      }
    }
    String approveflag = getMasterModel().getItemValue(getMasterModel().getRow(), "approveflag");
    if ("0".equals(approveflag))
    {
      warnMessage("警告", "请先提交订单，再进行审批！");
      return;
    }
    // approveflag "1" or "3" falls to the final else (not awaiting approval). Any other value, for
    // example "2" set by a submit that needs approval, proceeds only if usestatus is "1".
    if (!"1".equals(approveflag) && !"3".equals(approveflag)) {
      if (!"1".equals(getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus")))
      {
        warnMessage("警告", "选中行虽然是待审批状态，但是使用状态不是临时，因此不能审批！");
        return;
      }
    String orderid = getMasterModel().getItemValue(getMasterModel().getRow(), "conid");
    String savememo = "";
    DBTableModel approvememodbmodel = null;
    // Reads the note saved at submit time for this order (comefrom = 1). Only row 0 of the result
    // is used, and a failed query leaves savememo empty.
    String selectsql =" select savememo from bms_sa_approve_memo where sourceid= " + orderid + " and comefrom = 1";
    RemotesqlHelper us = new RemotesqlHelper();
    try{
      approvememodbmodel = us.doSelect(selectsql,0,1);
    }catch(Exception ex){
      ex.printStackTrace();
    }
    if(approvememodbmodel != null && approvememodbmodel.getRowCount()>0)
    savememo = approvememodbmodel.getItemValue(0,"savememo");

    ClientRequest cr = new ClientRequest();
    // This reuses the submit command with isCommit "0", unlike the real submit, which sends "1".
    // The reply's approvememo fills the dialog.
    StringCommand sc = new StringCommand("Bms_sa_con_mde.销售订单提交");
    Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
              cols.add(new DBColumnDisplayInfo("conid", "number"));
              cols.add(new DBColumnDisplayInfo("message", "varchar"));
              cols.add(new DBColumnDisplayInfo("approvememo", "varchar"));
              cols.add(new DBColumnDisplayInfo("isCommit", "varchar"));
    DBTableModel tvdbmodel = new DBTableModel(cols);

    tvdbmodel.appendRow();
    tvdbmodel.setItemValue(0, "conid", orderid);
    tvdbmodel.setItemValue(0,"isCommit","0");

    DataCommand dc = new DataCommand();
    dc.setDbmodel(tvdbmodel);
    cr.addCommand(sc);
    cr.addCommand(dc);

    ServerResponse response = null;
    try{
      response = SendHelper.sendRequest(cr);
      StringCommand strcmd = (StringCommand)response.commandAt(0);
      if(strcmd.getString().startsWith("+OK")){
        DataCommand dcmd = (DataCommand)response.commandAt(1);
        DBTableModel respdbmodel = dcmd.getDbmodel();
        String approvememo = respdbmodel.getItemValue(0, "approvememo");
        //弹出审批对话框
        if(approveDialog != null && approveDialog.isVisible())
        {
          return ;
        }
        approveDialog = new ApproveDialog(frame,"销售发货单审批",this);
        approveDialog.pack();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog is centred on the screen; a 1920-pixel-wide screen and a 600-pixel dialog
        // give x = (1920 - 600) / 2 = 660.
        approveDialog.setLocation((int)((d.getWidth()-approveDialog.getWidth())/2),(int)((d.getHeight()-approveDialog.getHeight())/2));
        approveDialog.setVisible(true);
        approveDialog.setAlwaysOnTop(true);
        approveDialog.getappcheckarea().setText(approvememo);
        approveDialog.getcommitcheckarea().setText(savememo);
      }else{
        errorMessage("错误", "审批不成功原因:"+strcmd.getString());
      }
    }catch(Exception e){
      errorMessage("错误", "审批不成功原因:"+e.getMessage());
      e.printStackTrace();
    }


    } else {
      warnMessage("警告", "选中行不是待审批状态，不需审批！");
    }

   }

  /**
   * 确定订单
   */
  private void confirmOrder() {
    // Confirm runs on the current master row. With the workflow on, wfusestatus must be "2"; in
    // all cases usestatus must be "1" and approveflag neither "0" (not submitted) nor "2" (not
    // approved). Detail prices are checked as in submit before 销售订单确定 is sent.
    if (getMasterModel().getRow() < 0) {
      warnMessage("警告", "请选择正确的单据进行确定!");
      return;
    }
    if (getMasterModel().getRow() == getMasterModel().getDBtableModel().getRowCount()) {
      warnMessage("警告", "请选择正确的单据进行确定!");
      return;
    }
    for (int m = 0; m < getMasterModel().getRowCount(); m++) {
      if (getMasterModel().getdbStatus(m) != 0) {
        warnMessage("警告", "没有保存不能确定,请先保存!");
        return;
      }
    }
    String wfconfig = "";
    try {
      wfconfig = NpbusiDBHelper.getSysParaConfig(this.
          getEntryid(), "wf1067");
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
    // With the workflow switch off, or the lookup failing, wfusestatus is not consulted at all.
    if (wfconfig.equals("1")) {
      String wfusestatus = this.getMasterModel().getItemValue(this.getMasterModel().
          getRow(),
          "wfusestatus");
      if (wfusestatus == null) {
        wfusestatus = "";
      }
      if (!"2".equals(wfusestatus)) { //已送审但是还未审批完成，不能确定
        this.warnMessage("警告", "已启动审批流，没有审批完成，不能确定！");
        return;
      }
    }


    String approveflag = getMasterModel().getItemValue(getMasterModel().getRow(), "approveflag");
    String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
    if (!"1".equals(usestatus))
    {
       warnMessage("警告", "不是临时状态，不能确定！");
       return;
    }
    if ("0".equals(approveflag))
    {
      warnMessage("警告", "请先提交订单，再进行确定操作！");
      return;
    }
    if ("2".equals(approveflag))
    {
      warnMessage("警告", "没有审批，不能确定！");
      return;
    }
    String entryid = mastermodel.getItemValue(mastermodel.getRow(), "entryid");
    // The price check loops over the detail table now on screen, which holds the lines of the
    // current master row.
    for (int i = 0; i < detailmodel.getRowCount(); i++) {
      String goodsid = detailmodel.getItemValue(i, "goodsid");
      String ealprice = detailmodel.getItemValue(i, "unitprice");
      boolean is_correctprice = Npbusicheckprice.fitPrice(goodsid,ealprice,2,entryid );
      if(!is_correctprice){
        int choice = JOptionPane.showConfirmDialog(frame, "销售价格必须高于批发最低限价，低于国家零售价\n是否继续？");
        detailmodel.getDBtableModel().getRecordThunk(i).setSaveresult(-1, "价格必须高于批发最低限价，低于国家零售价");
        this.detailmodel.tableChanged();
        if(choice != JOptionPane.OK_OPTION) return;
      }

     // Lines that pass, or that the user chose to keep, have their earlier mark cleared.
     detailmodel.getDBtableModel().getRecordThunk(i).setSaveresult(0, "");
    }

    ClientRequest cr = new ClientRequest();
    StringCommand strcmd = new StringCommand("Bms_sa_con_mde.销售订单确定");
    DBTableModel condbmodel = newConfirmModel();
    condbmodel.appendRow();
    condbmodel.setItemValue(0, "conid", getMasterModel().getItemValue(getMasterModel().getRow(), "conid"));
    DataCommand dc = new DataCommand();
    dc.setDbmodel(condbmodel);
    cr.addCommand(strcmd);
    cr.addCommand(dc);

    // The agreement line parameters let the server adjust agreement quantities along with the
    // confirm.
    ParamCommand affixparams = new ParamCommand();
    this.addDetailParams(cr, affixparams);

    this.setWaitCursor();
    try{
      ServerResponse sr = SendHelper.sendRequest(cr);
      // Columns 2 to 5 of the confirm layout are usestatus, confirmanid, confirmanname and
      // confirmdate; approveflag at index 6 is not copied back here.
      this.updateRowsFromResponse(sr, "确定", 2, 5, 1);
    }catch(Exception e){

      errorMessage("错误", "确定不成功原因:"+e.getMessage());
      e.printStackTrace();
    }finally{
      this.setDefaultCursor();
    }
  }


  /**
   * Numbers only the detail lines that have an agrcondtlid, from 0 upward without gaps, and adds
   * dtlcount. For example, lines with agrcondtlid "", "88" (qty empty) and "90" (qty 5) give
   * agrcondtlid@0=88, goodsqty@0=0, agrcondtlid@1=90, goodsqty@1=5 and dtlcount=2. No command is
   * added when the detail table is empty.
   */
  private void addDetailParams(ClientRequest cr, ParamCommand affixparams) {
        int detrcount = this.getDetailModel().getRowCount();
        if(detrcount>0)
        {
            int incount = 0;
            for(int j=0;j<detrcount;j++)
            {
                  String agrcondtlid = this.getDetailModel().getItemValue(j, "agrcondtlid");
                  String goodsqty = this.getDetailModel().getItemValue(j, "goodsqty");
                  if(agrcondtlid == null || "".equals(agrcondtlid))
                    continue;
                  if(goodsqty == null || "".equals(goodsqty))
                    goodsqty = "0";
                  incount += 1;
                  affixparams.addParam("agrcondtlid@"+Integer.toString(incount-1),agrcondtlid);
                  affixparams.addParam("goodsqty@"+Integer.toString(incount-1),goodsqty);
            }
            affixparams.addParam("dtlcount",Integer.toString(incount));
            cr.addCommand(affixparams);
        }
    }

  /**
   * 回退确定
   */
  private void revertConfirm() {
    if (getMasterModel().getRow() < 0) {
      warnMessage("警告", "请选择正确的单据进行回退确定!");
      return;
    }
    if (getMasterModel().getRow() == getMasterModel().getDBtableModel().getRowCount()) {
      warnMessage("警告", "请选择正确的单据进行回退确定!");
      return;
    }
    for (int m = 0; m < getMasterModel().getRowCount(); m++) {
      if (getMasterModel().getdbStatus(m) != 0) {
        warnMessage("警告", "没有保存不能回退确定,请先保存!");
        return;
      }
    }
    String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
    // Only a formal order (usestatus "2") can be reverted. Unlike confirm, no workflow or price
    // check is made.
    if (!"2".equals(usestatus))
    {
      warnMessage("警告", "不是正式状态，不能回退确定！");
      return;
    }

    ClientRequest cr = new ClientRequest();
    StringCommand strcmd = new StringCommand("Bms_sa_con_mde.销售订单回退确定");
    DBTableModel condbmodel = newConfirmModel();
    condbmodel.appendRow();
    condbmodel.setItemValue(0, "conid", getMasterModel().getItemValue(getMasterModel().getRow(), "conid"));
    DataCommand dc = new DataCommand();
    dc.setDbmodel(condbmodel);
    cr.addCommand(strcmd);
    cr.addCommand(dc);

    ParamCommand affixparams = new ParamCommand();
    this.addDetailParams(cr, affixparams);

    try{
      ServerResponse sr = SendHelper.sendRequest(cr);
      // Columns 2 to 6 also include approveflag, so reverting copies back the approval state as
      // well as the confirm fields.
      this.updateRowsFromResponse(sr, "回退确定", 2, 6, 1);
    }catch(Exception ex){
      errorMessage("错误", "回退确定不成功原因:"+ex.getMessage());
      ex.printStackTrace();
    }finally{
      this.setDefaultCursor();
    }
  }

  /**
   * 作废订单
   */
  private void abandonOrder() {
    // Void works on selected detail lines of a formal master order, with all master rows saved and
    // the order not sent to workflow (wfusestatus "1"). Lines already voided are skipped, and any
    // unsaved line aborts the whole action.
    int masterrow = getMasterModel().getRow();
    if (masterrow < 0 || masterrow == getMasterModel().getDBtableModel().getRowCount()) {
      warnMessage("警告", "请选择正确的单据进行作废!");
      return;
    }

    for (int m = 0; m < getMasterModel().getRowCount(); m++) {
      if (getMasterModel().getdbStatus(m) != 0) {
        warnMessage("警告", "没有保存不能作废,请先保存!");
        return;
      }
    }

    String wfconfig = "";
    wfconfig = this.getMasterModel().getItemValue(masterrow, "wfusestatus");
    if (wfconfig == null) {
      wfconfig = "";
    }
    if ("1".equals(wfconfig)) { //已送审
      this.warnMessage("警告", "已送审，不能进行此操作！");
      return;
    }

    if (getDetailModel().getRow() < 0) {
      warnMessage("警告", "请选择正确的单据进行作废!");
      return;
    }
    if (getDetailModel().getRow() == getDetailModel().getDBtableModel().getRowCount()) { //No data record
      warnMessage("警告", "请选择正确的单据进行作废!");
      return;
    }

    String usestatus = getMasterModel().getItemValue(masterrow, "usestatus");
    if(!"2".equals(usestatus)){
        warnMessage("警告", "只有正式状态可以作废！");
        return;
    }

    int[] detailrow = null;
    int selnumber = this.getDetailModel().getTable().getSelectedRows().length;
    detailrow = this.getDetailModel().getTable().getSelectedRows();

    // Choosing the table's last row means choosing the trailing blank row, which is refused.
    if (this.getDetailModel().getTable().getSelectedRow() == this.getDetailModel().getTable().getRowCount() -
        1) { //在最后空白行选中
      warnMessage("警告", "选中行错误,请重新选择!!!");
      return;
    }
    // JTable returns selected indices in ascending order, so a blank row can only be last. For
    // selection [1, 2, 5] with 5 model rows, selnumber drops to 2 and only rows 1 and 2 are sent.
    if (detailrow[detailrow.length - 1] == this.getDetailModel().getRowCount()) //选中行中含有空行时不处理空行
    {
      selnumber -= 1;
    }

    String conid = this.getMasterModel().getItemValue(masterrow, "conid");
    // In this layout invalidflag to invalidtime sit at indices 4 to 7, and refreshAfterAction
    // copies exactly that range.
    Vector<DBColumnDisplayInfo> resultvec = new Vector<DBColumnDisplayInfo> ();
    DBColumnDisplayInfo onecol = new DBColumnDisplayInfo("condtlid", "number");
    resultvec.add(onecol);
    resultvec.add(new DBColumnDisplayInfo("message", "varchar"));
    resultvec.add(new DBColumnDisplayInfo("conid", "number"));

    resultvec.add(new DBColumnDisplayInfo("usestatus", "number"));
    resultvec.add(new DBColumnDisplayInfo("invalidflag", "number"));
    resultvec.add(new DBColumnDisplayInfo("invalidmanid","number"));
    resultvec.add(new DBColumnDisplayInfo("invalidmanname","varchar"));
    resultvec.add(new DBColumnDisplayInfo("invalidtime", "date"));
    resultvec.add(new DBColumnDisplayInfo("dtl_lines", "number"));
    resultvec.add(new DBColumnDisplayInfo("total", "number"));

    DBTableModel resultmodel = new DBTableModel(resultvec);

      for (int i = 0; i < selnumber; i++){
        String invalidflag = getDetailModel().getItemValue(detailrow[i],
                                                           "invalidflag");
        if ("1".equals(invalidflag)) { //已作废不能再进行作废操作
          continue;
        }

        if (getDetailModel().getdbStatus(detailrow[i]) !=
            0) {
          warnMessage("警告", "第" + (detailrow[i] + 1) + "行细单没有保存不能作废,请先保存!");
          return;
        }
        String condtlid = getDetailModel().getItemValue(detailrow[i], "condtlid");

        int newrowindex = resultmodel.getRowCount();
        resultmodel.appendRow();
        resultmodel.setItemValue(newrowindex, "conid", conid);
        resultmodel.setItemValue(newrowindex, "condtlid", condtlid);
      }

    // When every selected line was already voided, no request is sent.
    if (resultmodel.getRowCount() <= 0) return;

    ClientRequest cr = new ClientRequest();
    DataCommand dc = new DataCommand();
    dc.setDbmodel(resultmodel);
    cr.addCommand(new StringCommand("Bms_sa_con_mde.销售订单作废"));
    cr.addCommand(dc);
    ParamCommand affixparams = new ParamCommand();

    // The extra parameters come from the detail table's current row, not from each selected line.
    // A line tied to an agreement sends its agrcondtlid and quantity (empty becomes "0");
    // otherwise the master usestatus is sent.
    int detailrow1 = this.getDetailModel().getRow();
    int mainrow1 = this.getMasterModel().getRow();
    String usestatus2 = this.getMasterModel().getItemValue(mainrow1,"usestatus");
    if(usestatus2.equals("1")){
        affixparams.addParam("usestatus","1");
        cr.addCommand(affixparams);
    }else{
        String agrcondtlid = this.getDetailModel().getItemValue(detailrow1, "agrcondtlid");
        String goodsqty = this.getDetailModel().getItemValue(detailrow1, "goodsqty");
        if(agrcondtlid == null || "".equals(agrcondtlid)){
            affixparams.addParam("usestatus",usestatus2);
            cr.addCommand(affixparams);
        }else{
          if(goodsqty == null || "".equals(goodsqty)){
            goodsqty = "0";
          }
          affixparams.addParam("agrcondtlid",agrcondtlid);
          affixparams.addParam("goodsqty",goodsqty);
          cr.addCommand(affixparams);
        }
    }
    this.setWaitCursor();
    try{
      ServerResponse sr = SendHelper.sendRequest(cr);
      this.refreshAfterAction(sr, "作废");
    }catch(Exception ex){
      ex.printStackTrace();
      this.errorMessage("错误", "作废不成功,原因:"+ex.getMessage());
    }finally{
      this.setDefaultCursor();
    }

  }

  /**
   * "diglog-ok" is the approval dialog's confirm action. The pass choice approves and the
   * return-to-submit choice rejects, and the event is always passed on to the base class.
   */
  public void actionPerformed(ActionEvent e) {
    if(e.getActionCommand().equals("diglog-ok")){
      if(approveDialog.getappacross().isSelected()){//审核通过
        approveOrder(true);
      }
      if(approveDialog.getbackcommit().isSelected()){//回退到提交状态
        approveOrder(false);
      }
      approveDialog.getnoapp().isSelected();
    }

    super.actionPerformed(e);
  }

  /**
   * Sends the approval verdict for the current master row: approve "1" passes, "0" does not. Both
   * memo texts are sent along with it. Reply columns 4 to 8 are approveflag, approvemanname,
   * approvemanid, approvedate and approvememo.
   */
  private void approveOrder(boolean b){
    String checkmemo = approveDialog.getappmemoarea().getText();
    String appcheckinfo = approveDialog.getappcheckarea().getText();
    String conid = getMasterModel().getItemValue(getMasterModel().getRow(), "conid");
    String approveresult = "0";//0表示未通过
    if(b){//通过
      approveresult = "1";
    }
    StringCommand strcmd = new StringCommand("Bms_sa_con_mde.销售订单审批");
    ClientRequest cr = new ClientRequest();
    Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
              cols.add(new DBColumnDisplayInfo("conid", "number"));
              cols.add(new DBColumnDisplayInfo("message", "varchar"));
              cols.add(new DBColumnDisplayInfo("approve", "number"));
              cols.add(new DBColumnDisplayInfo("appcheckinfo", "number"));
              cols.add(new DBColumnDisplayInfo("approveflag", "number"));
              cols.add(new DBColumnDisplayInfo("approvemanname", "varchar"));
              cols.add(new DBColumnDisplayInfo("approvemanid", "number"));
              cols.add(new DBColumnDisplayInfo("approvedate", "date"));
              cols.add(new DBColumnDisplayInfo("approvememo", "varchar"));

    DBTableModel tvdbmodel = new DBTableModel(cols);

    tvdbmodel.appendRow();
    tvdbmodel.setItemValue(0, "conid", conid);
    tvdbmodel.setItemValue(0, "approve", approveresult);
    tvdbmodel.setItemValue(0, "approvememo", checkmemo);
    tvdbmodel.setItemValue(0, "appcheckinfo", appcheckinfo);

    DataCommand dc = new DataCommand();
    dc.setDbmodel(tvdbmodel);
    cr.addCommand(strcmd);
    cr.addCommand(dc);


    this.setWaitCursor();
    try{
      ServerResponse sr = SendHelper.sendRequest(cr);
      this.updateRowsFromResponse(sr, "审批", 4, 8, 1);
    }catch(Exception ex){
      errorMessage("错误", "审批不成功原因:"+ex.getMessage());
      ex.printStackTrace();
    }finally{
      this.setDefaultCursor();
    }
  }

  /**
   * Returns a new empty model each call. Its indices are conid 0, message 1, usestatus 2,
   * confirmanid 3, confirmanname 4, confirmdate 5 and approveflag 6, which the b and e ranges used
   * by confirm and revert refer to.
   */
  private static DBTableModel newConfirmModel(){
    Vector<DBColumnDisplayInfo> vdbcolinfo = new Vector<DBColumnDisplayInfo> ();
    vdbcolinfo.add(new DBColumnDisplayInfo("conid", "number"));
    vdbcolinfo.add(new DBColumnDisplayInfo("message", "varchar"));
    vdbcolinfo.add(new DBColumnDisplayInfo("usestatus", "number"));
    vdbcolinfo.add(new DBColumnDisplayInfo("confirmanid", "number"));
    vdbcolinfo.add(new DBColumnDisplayInfo("confirmanname", "varchar"));
    vdbcolinfo.add(new DBColumnDisplayInfo("confirmdate", "date"));
    vdbcolinfo.add(new DBColumnDisplayInfo("approveflag", "number"));

    DBTableModel newmodel = new DBTableModel(vdbcolinfo);
    return newmodel;
  }

  /**
   * Copies reply columns b through e, inclusive and by their DB names, into the local row whose
   * key (conid for the master, condtlid for the detail) matches each reply row. A reply row whose
   * message starts with "+OK" marks its local row saved with a success note; any other message is
   * stored as result 1. Only the first matching local row is updated, and reply rows with no match
   * are ignored.
   */
  private void updateRowsFromResponse(ServerResponse sr, String operator,
                                      int b, int e, int ismaster) {

        String command = sr.getCommand();
        if(command.startsWith("+OK")){
            DBTableModel tvdbmodel = this.getMasterModel().getDBtableModel();
            String rowkeyfield = "conid";
            if(ismaster == 0){
                tvdbmodel = this.getDetailModel().getDBtableModel();
                rowkeyfield = "condtlid";
            }

            // The returned rows are expected in the reply's second command.
            DataCommand dr = (DataCommand) sr.commandAt(1);
            DBTableModel respondbmodel = dr.getDbmodel();
            for(int i=0; i<respondbmodel.getRowCount(); i++){
                String respconappyardcusid = respondbmodel.getItemValue(i, rowkeyfield);
                String respmessage = respondbmodel.getItemValue(i, "message");
                for(int ii=0; ii<tvdbmodel.getRowCount(); ii++){
                    String tvconappyardcusid = tvdbmodel.getItemValue(ii, rowkeyfield);
                    if(!tvconappyardcusid.equals(respconappyardcusid)) continue;
                    if(respmessage.startsWith("+OK")){
                        // For submit with b = e = 2, only approveflag is copied; for approval with
                        // 4 to 8, five columns are copied.
                        for(int iii=b; iii<=e; iii++){
                            String columnname = respondbmodel.getColumnDBName(iii);
                            tvdbmodel.setItemValue(ii, columnname, respondbmodel.getItemValue(i, columnname));
                        }
                        tvdbmodel.setdbStatus(ii, 0);
                        // The submit note is chosen from approveflag after the copy, so a value of
                        // "2" from the server reports that approval is still needed.
                        if(operator.equals("提交")){
                            if(tvdbmodel.getItemValue(ii, "approveflag").equals("2"))
                                tvdbmodel.getRecordThunk(ii).setSaveresult(0, operator+"成功且需要审批!");
                            else
                                tvdbmodel.getRecordThunk(ii).setSaveresult(0, operator+"成功且不需审批!");
                        }
                        else
                            tvdbmodel.getRecordThunk(ii).setSaveresult(0, operator+"成功!");

                    }else{
                        tvdbmodel.getRecordThunk(ii).setSaveresult(1, respmessage);
                    }
                    break;
                }
            }

            // Both tables are repainted whichever side was updated, because master and detail
            // values shown together may both have changed.
            if(ismaster == 1){
                getMasterModel().tableChanged();
                getDetailModel().tableChanged();
            }else if(ismaster == 0){
                getMasterModel().tableChanged();
                getDetailModel().tableChanged();
            }
        }else{
            errorMessage("错误", command);
        }
    }

  /**
   * 更新主表数据，如操作成功要遍历数据返写过来的行，更新表格上相应的行
   */
  private void refreshAfterAction(ServerResponse sr, String optstr) {
    String command = sr.getCommand();
    if (command.startsWith("+OK")) {
      this.updateRowsFromResponse(sr, optstr, 4, 7, 0);// 更新细单表格数据
      DataCommand dcmd = (DataCommand) sr.commandAt(1);
      DBTableModel detailModel = dcmd.getDbmodel();
      // The last reply row is taken as the source for the master fields; this relies on the void
      // request carrying a single conid, which abandonOrder ensures.
      int row = detailModel.getRowCount() - 1;
      String conid = detailModel.getItemValue(row, "conid");
      // update main
      DBTableModel tvdbmodel = this.getMasterModel().getDBtableModel();
      for(int i=0;i<tvdbmodel.getRowCount();i++){
        String shipment_conid = tvdbmodel.getItemValue(i, "conid");
        if(shipment_conid.equals(conid)){  
          tvdbmodel.setItemValue(i, "usestatus", detailModel.getItemValue(row, "usestatus"));
          tvdbmodel.setItemValue(i, "dtl_lines", detailModel.getItemValue(row, "dtl_lines"));
          tvdbmodel.setItemValue(i, "total", detailModel.getItemValue(row, "total"));
          tvdbmodel.setdbStatus(i, 0);
          getMasterModel().tableChanged();
          break;
        }
      }
    }
    else {
      errorMessage("错误", command);
    }
  }

	/**
	 * Sends every selected master row to the workflow in one request. A row with approveflag "0"
	 * or "2", a usestatus other than "1", or a non-empty wfusestatus stops the whole send. On
	 * success the sent rows get wfusestatus "1" locally.
	 */
	private void sendToApprove()
	{
		if( getMasterModel().getRow()<0)
		{
			warnMessage("警告","请选择正确的单据!");
			return;
		}
		if( getMasterModel().getRow()==getMasterModel().getDBtableModel().getRowCount() )
		{
			warnMessage("警告","请选择正确的单据!");
			return;
		}
		for(int m=0;m<getMasterModel().getRowCount();m++)
		{
			if(getMasterModel().getdbStatus(m)!=0)
			{
				warnMessage("警告","没有保存,请先保存!");
				return;
			}
		}
		Vector<DBColumnDisplayInfo> resultvec = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo onecol = new DBColumnDisplayInfo("seqid", "number");
		resultvec.add(onecol);
		onecol = new DBColumnDisplayInfo("tablename", "varchar");
		resultvec.add(onecol);
		onecol = new DBColumnDisplayInfo("pkname", "varchar");
		resultvec.add(onecol);
		DBTableModel resultmodel = new DBTableModel(resultvec);

		int[] selectrow = getMasterModel().getTable().getSelectedRows();

		for (int i = 0; i < selectrow.length; i++)
		{
			String approveflag = getMasterModel().getItemValue(selectrow[i], "approveflag");
			String usestatus =  getMasterModel().getItemValue(selectrow[i], "usestatus");
			// An unsubmitted order ("0") or one still awaiting approval ("2") cannot be sent.
			if("2".equals(approveflag) || "0".equals(approveflag))
			{
				warnMessage("警告","没有审批，不能送审！");
				return;
			}
			if(!"1".equals(usestatus))
			{
				warnMessage("警告","不是临时状态，不能送审！");
				return;
			}
			String wfusestatus = this.getMasterModel().getItemValue(selectrow[i],
				  "wfusestatus");
			if (wfusestatus == null)
			{
				wfusestatus = "";
			}
			// A null wfusestatus was turned into "" above, so only a blank value counts as not yet
			// sent.
			if (!"".equals(wfusestatus))
			{
				warnMessage("警告", "不能选择已送审的单据进行送审!");
				return;
			}
			int newrowindex = resultmodel.getRowCount();
			resultmodel.appendRow();
			// The workflow rows identify each order by table BMS_SA_CON_DOC, key column conid and
			// the conid value in seqid.
			resultmodel.setItemValue(newrowindex, "seqid", getMasterModel().getItemValue(selectrow[i], "conid"));
			resultmodel.setItemValue(newrowindex, "tablename", "BMS_SA_CON_DOC");
			resultmodel.setItemValue(newrowindex, "pkname", "conid");

		}

		if (resultmodel.getRowCount() > 0)
		{
			int iResult = JOptionPane.showConfirmDialog(this.getParentFrame(),
						  "是否要送审选中单据？",
						  "提示", JOptionPane.OK_CANCEL_OPTION);
			if (iResult != JOptionPane.OK_OPTION)
			{
				return;
			}
			else
			{
				ClientRequest cr = new ClientRequest();
				StringCommand strcmd = new StringCommand("Bms_wfappr.审批流送审");
				DataCommand dc = new DataCommand();
				dc.setDbmodel(resultmodel);
				cr.addCommand(strcmd);

				cr.addCommand(dc);

				ServerResponse sr = null;

				try
				{
					sr = SendHelper.sendRequest(cr);

				}
				catch (Exception ex)
				{
					errorMessage("错误", ex.getMessage());
					ex.printStackTrace();
					return;
				}

				String command = "";
				// Here the status is read from the first command's text, while
				// updateRowsFromResponse uses sr.getCommand().
				command = ((StringCommand) sr.commandAt(0)).getString();

				if (command.startsWith("+OK"))
				{
					for (int j = 0; j < resultmodel.getRowCount(); j++)
					{
						String conid = resultmodel.getItemValue(j, "seqid");
						DBTableModel dbmodel = getMasterModel().getDBtableModel();
						for (int k = 0; k < dbmodel.getRowCount(); k++)
						{
							String tvconid = dbmodel.getItemValue(k, "conid");
							// Only the first master row with the sent conid is marked; setdbStatus
							// 0 keeps that local change from showing as unsaved.
							if (tvconid.equals(conid))
							{
								dbmodel.setItemValue(k, "wfusestatus", "1");
								dbmodel.setdbStatus(k, 0);
								break;
							}
						}
					}
					this.getMasterModel().tableChanged();
					this.infoMessage("提示！","送审成功！");
					return;
				}
				else
				{
					infoMessage("错误", command);
					return;
				}
			}

		}
		else
		{
			warnMessage("警告", "请选择正确单据进行送审");
			return;

		}
	}

    /**
     * Asks the server to check licence dates for a company, and optionally a goods item, with the
     * allowed overdue days and warning days. A message in the reply is shown. A returned flag of
     * "0" gives false and clears the rejected pick; a non-OK reply leaves flag null, so the result
     * is true.
     */
    protected boolean chkCompanyLicense(String customopcode,String goodsid,String licenseLevel,String customWarnDays,int masterRow){
        ClientRequest req = new ClientRequest();
        StringCommand sc = new StringCommand("证照管理:证照期限检查");
        ParamCommand pc = new ParamCommand();
        boolean ret = true;
        String flag = null;
        ServerResponse rsp;
        String message;

        pc.addParam("companyid",customopcode);
        pc.addParam("goodsid",goodsid);
        pc.addParam("permitoverdays",licenseLevel);
        pc.addParam("warndays",customWarnDays);

        req.addCommand(sc);
        req.addCommand(pc);

        rsp = SendHelper.sendRequest(req);

        String retCode = ((StringCommand) rsp.commandAt(0)).getString();
        if (retCode.startsWith("+OK")){
            pc = (ParamCommand) rsp.commandAt(1);
            message = pc.getValue("message");
            flag = pc.getValue("flag");

            if (message!=null && message.length()>0) this.infoMessage("提示",message);
        }

        if (flag!=null && flag.equals("0")) ret = false;

        if (!ret){
            // With no goodsid the check was for the customer, so the customer columns are cleared
            // on the master row.
            if (goodsid==null || goodsid.length()==0) {
                mastermodel.setItemValue(masterRow,"customopcode","");
                mastermodel.setItemValue(masterRow,"customid","");
                mastermodel.setItemValue(masterRow,"customno","");
                mastermodel.setItemValue(masterRow,"customname","");
            }else{
                // In the goods case the same row index is applied to the detail model, clearing
                // the goods fields of that detail line.
                detailmodel.setItemValue(masterRow,"opcode","");
                detailmodel.setItemValue(masterRow,"goodsid","");
                detailmodel.setItemValue(masterRow,"goodsname","");
                detailmodel.setItemValue(masterRow,"goodsno","");
                detailmodel.setItemValue(masterRow,"goodsunit","");
                detailmodel.setItemValue(masterRow,"goodsdtlid","");
                detailmodel.setItemValue(masterRow,"currencyname","");
                detailmodel.setItemValue(masterRow,"factoryname","");
                detailmodel.setItemValue(masterRow,"prodarea","");
                detailmodel.setItemValue(masterRow,"packsize","");
                detailmodel.setItemValue(masterRow,"packname","");
                detailmodel.setItemValue(masterRow,"goodstype","");
            }
        }

        return ret;
    }

}
