/*
 * Backs the header row of the sales settlement screen. Rows are read from bms_sa_settle_doc_v,
 * limited to the current entry unit, and new rows get defaults. A second toolbar of action buttons
 * is wired to the MDE model. Changing the customer looks up invoice info and a settlement type,
 * and clears the agent fields. Lookup dialogs get filters built from the same customer and entry
 * unit. Customer ids pass through toNumericLiteral before going into SQL.
 */
package com.callebex.npbusi.saset.bms_sa_set;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.bms_sa_inv_info_hov.Bms_sa_inv_info_hov;
import com.callebex.pubsrv.mpcsprodHelper;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JPanel;

public class Bms_sa_set_master extends CMasterModel
{
  public Bms_sa_set_master(CFrame a_frame, CMdeModel a_mdemodel)
  {
    super(a_frame, "销售结算单", a_mdemodel);
  }
  public String getTablename(){
    return "bms_sa_settle_doc_v";
  }
   public String getSaveCommandString() {
      return null;
   } 
   
   //工具条

   protected JPanel createSecondtoolbar() {
      JPanel panel = new JPanel();
      CToolbar secoundBar = new CToolbar(); 
      panel.setLayout(new BorderLayout());
      panel.add(secoundBar);
      JPanel p;
      // Each call is chained on the panel the previous call returned, so the buttons build up in
      // this order and the last panel returned is the one handed back.
      p = NpbusiDBHelper.createTButton(panel, "由销售发货单生成(G)", "由销售发货单生成", "由销售发货单生成",'G', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "确定(C)", "确定", "确定",'C', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "回退确定(B)", "回退确定", "回退确定",'B', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "作废(I)", "作废", "作废",'I', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "生成发票(V)", "生成发票", "生成发票",'V', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "导出金穗(O)", "导出金穗", "导出金穗",'O', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "清除导出标志(R)", "清除导出标志", "清除导出标志",'R', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "切换独立单元(A)", "切换独立单元", "切换独立单元",'A', mdemodel);
      p = NpbusiDBHelper.createTButton(p, "发票模板导出(Q)", "发票模板导出", "发票模板导出",'Q', mdemodel);
     p = NpbusiDBHelper.createTButton(p, "发票细单导入(V)", "发票细单导入", "发票细单导入",'V', mdemodel);

     String sysParam = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(),"prod202003");
     if(sysParam.equals("1")){
     }
      return p;
   }
   
   
   /**
    * Refuses a new row (returns -1 after a notice) when the MDE model has no entry unit, because
    * on_new stamps that entry id on every row and getOtherWheres filters on it.
    */
   protected int on_beforeNew() {
      String entryid = ((Bms_sa_set_mde) mdemodel).getEntryid();
      if (entryid == null || entryid.equals("")) {
         infoMessage("提示", "您当前登录的角色没有指定独立单元，不能录入销售结算单！");
         return -1;
      }    
      return super.on_beforeNew();
   }
   
   
   
   
   /**
    * Fills in the current user as input person, the entry unit, fixed codes, and the
    * NpbusiDBHelper.getSysdate() value for both dates, then lets the base class finish the row.
    */
   protected int on_new(int row) {
      Userruninfo ui = ClientUserManager.getCurrentUser();        
         this.setItemValue(row, "inputmanid", ui.getUserid());
         this.setItemValue(row, "inputmanname", ui.getUsername());
      this.setItemValue(row,"entryid",((Bms_sa_set_mde) mdemodel).getEntryid());
      this.setItemValue(row,"entryname",((Bms_sa_set_mde) mdemodel).getEntryname());
      this.setItemValue(row,"sa_mode", "2");//结算模式
      // Status "2" is the value getEditablecolumns checks to narrow the editable columns once
      // detail rows exist.
      this.setItemValue(row,"usestatus", "2");//单据状态
      this.setItemValue(row,"initflag", "0");//期初标记
      this.setItemValue(row,"printflag", "0");//印刷标记
      // initflag 0 and settype 1 match the getOtherWheres filter, so the new row stays visible
      // after a requery.
      this.setItemValue(row,"settype", "1");//销售结算单类型
      this.setItemValue(row,"credate",NpbusiDBHelper.getSysdate());
      this.setItemValue(row,"assessdate",NpbusiDBHelper.getSysdate());
      return super.on_new(row);
   }   
   
   
   
   
   
   protected int on_checkrow(int row, DBTableModel tm) {
      for (int i=0;i<mdemodel.getDetailModel().getRowCount();i++) {
         int rs = mdemodel.getDetailModel().getdbStatus(i);
         if (rs != 0 && rs != 1 && rs != 2) {
            mdemodel.getDetailModel().getdbStatus(i);
         }
      }
      return super.on_checkrow(row, tm);
   }  
   //取其他过滤条件getOtherWheres   其他过滤条件，不加where关键字
   protected String getOtherWheres()
   {
      String entryid = ((Bms_sa_set_mde) mdemodel).getEntryid();
      if (entryid == null || entryid.length() == 0) {
         infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
         return null;
      }
      String wheres = "entryid = "+entryid+" and initflag = 0 and settype = 1";
      wheres += super.getOtherWheres();  //父类
      return wheres;
   } 
   protected void on_itemvaluechange(int row, String columnname, String newvalue){
          if("customid".equals(columnname)){
              // A non-numeric id gives null and skips both lookups, but the agent fields below are
              // still cleared.
              String customid = toNumericLiteral(newvalue);
              if(customid != null){
              RemotesqlHelper remoteHelper = new RemotesqlHelper();
              DBTableModel dm = null;
              String sql = "select infoid from bms_sa_inv_info  where companyfunction = 2 and "
                      +" companyid = "+customid;
              try {
                 dm=remoteHelper.doSelect(sql, 0, 2);
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
              // Exactly one invoice-info row is copied into infoid; more than one opens the
              // chooser dialog; none leaves infoid unchanged.
              int dmRow=dm.getRowCount();
              if(dmRow==1){
                  this.setItemValue(row, "infoid", dm.getItemValue(0, "infoid"));
              }else if(dmRow>1){
                  //打开发票模板选择窗口
                  Bms_sa_inv_info_hov dlg= new Bms_sa_inv_info_hov();
                  dlg.showDialog(frame, "选择客户发票信息");
              }
                 String entryid = ((Bms_sa_set_mde) mdemodel).getEntryid();
              // nvl(entryid,-1) desc puts a row for the current entry unit ahead of the generic
              // row whose entryid is null. For example, entry 15 sorts before -1, and only the
              // first row is used.
              sql="select settletypeid from pub_company_to_definfo where companyid="+customid
                      +" and (entryid is null or entryid="+entryid+") order by nvl(entryid,-1) desc";      
                try {
                  DBTableModel dm_tmp = remoteHelper.doSelect(sql, 0, 1);
                  if(dm_tmp != null && dm_tmp.getRowCount()>0){
                      this.setItemValue(row, "settletypeid", dm_tmp.getItemValue(0, "settletypeid"));
                  }
            } catch (Exception ex) {
              ex.printStackTrace();
            }   
              }
             // The agent lookup filters by customer, so a previously chosen agent's id, code and
             // name are cleared together.
             String custagentid = this.getItemValue(row, "agentid");
             if(custagentid != null && !custagentid.equals("")){
                 this.setItemValue(row, "agentid", "");
                 this.setItemValue(row, "agentopcode", "");
                 this.setItemValue(row, "agentname", "");
             }
          }
          super.on_itemvaluechange(row, columnname, newvalue);
   }
   /**
    * Takes the first row before the last whose thistickqty is nonzero, or row 0 if none is. It
    * copies that row's fm fields and exchange into the current row. For example, quantities "",
    * "0", "5", "8" select row 2.
    */
   protected void gensasettle(CTable table) {
      int row = this.getRow();
      int msrow = 0;  
      DBTableModel master = (DBTableModel)table.getModel();
      int RowCount = table.getRowCount();
      for (int i=0; i<RowCount-1; i++){
          String thistickqty = master.getItemValue(i, "thistickqty");
          if (thistickqty==null||thistickqty.length()<=0)
              continue;
          BigDecimal bTick = DecimalHelper.toDec(thistickqty);
          if (bTick.compareTo(new BigDecimal("0"))!=0){ //有发货数量
             thistickqty = master.getItemValue(i, "thistickqty");
             if (thistickqty!=null&&!thistickqty.equals("")&&!thistickqty.equals("0")) {
                 msrow=i;
                 break;
             }
          }
      }
      this.setItemValue(row, "fmid", master.getItemValue(msrow, "fmid"));
      this.setItemValue(row, "fmopcode", master.getItemValue(msrow, "fmopcode"));
      this.setItemValue(row, "fmname", master.getItemValue(msrow, "fmname"));
      this.setItemValue(row, "exchange", master.getItemValue(msrow, "exchange"));
      this.tableChanged();
   }
   /**
    * " 1>2" is an always-false filter, so the lookup comes back empty until a valid customer is
    * chosen.
    */
   public String getHovOtherWheres(int row, String columnName) {
        String entryid = ((Bms_sa_set_mde) mdemodel).getEntryid();
      if ("infoid".equals(columnName)){
          String customid = toNumericLiteral(this.getItemValue(row, "customid"));
          if(customid == null){
               return " 1>2";
          }
          return " companyid = "+customid+(" and companyfunction = 2 ");        
      }else if(columnName.equals("agentopcode")){
            String custid = toNumericLiteral(this.getItemValue(row, "customid"));
            if(custid == null || custid.equals("")){
                 Bms_sa_set_master.this.infoMessage("提示！","请选择客户！");
                 return " 1>2";
            }
            return " type=2 and companyid="+custid+" and (entryid is null or entryid="+entryid+")";           
       }
      else if (columnName.equals("agentid"))
          return " type=2 and (entryid is null or entryid="+entryid+")";
      return super.getHovOtherWheres(row, columnName);
  }    
  /**
   * Trims and reparses the value, so " 1.50E2 " gives "150". Null, empty or non-numeric text gives
   * null, which callers treat as no customer.
   */
  private static String toNumericLiteral(String value) {
    if (value == null) {
        return null;
    }
    try {
        return new BigDecimal(value.trim()).toPlainString();
    } catch (NumberFormatException e) {
        return null;
    }
  }
  /**
   * With detail rows present and status "2", only these header columns stay editable; otherwise
   * the base class decides.
   */
  protected String getEditablecolumns(int row) {
    int mrowCount = this.mdemodel.getDetailModel().getDBtableModel().getRowCount();
    String mstatus = this.getItemValue(row, "usestatus");
    if (mrowCount>0&&"2".equals(mstatus)) {
        return "credate,sa_mode,settletypeid,invtype,assessdate,memo,infoid";
    }
    return super.getEditablecolumns(row);
  }  
  /**
   * Both this and on_doubleclick move focus to the customer code field before editing starts.
   */
  protected int on_beforemodify(int row) {
      setFocus("customopcode");
      return super.on_beforemodify(row);
  }
    public void on_doubleclick(int row, int column) {
      setFocus("customopcode");
      super.on_doubleclick(row, column);
  }  
}
