/*
 * A master-detail editing screen for sales return documents, with master and detail models joined
 * on the salesid column. It routes toolbar actions to five jobs: filling detail lines from chosen
 * sales lines, confirming, reverting a confirmation, voiding selected detail lines, and switching
 * the working entry. Confirm, revert and void each check that the master row index is in range and
 * that every master row is saved (dbStatus 0). They then send a command string and a small
 * DBTableModel through SendHelper. Confirm and revert write the reply back into the master table
 * through applyResponse. The entryid field holds the current user's entry; it feeds the sales-line
 * picker's filter and the confirm request.
 */
package com.callebex.npbusi.sales.bms_sales_back;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.sales.bms_tr_fetch.tickhov.Bms_fetch_dtl_tick_hov;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.Entrychose;

import java.util.Vector;

public class Bms_sales_back_mde extends CMdeModelAp{
    /**
     * Field initializers run only after super returns, so the entry id and name from the logged-in
     * user are set here, after the superclass constructor has finished.
     */
    public Bms_sales_back_mde(CFrame frame,String title)
    {
      super(frame,title);
      setEntryid(ClientUserManager.getCurrentUser().getEntryid());
      setEntryname(ClientUserManager.getCurrentUser().getEntryname());

     }
    /**
     * Paired with createDetailmodel; the detail model is later cast to Bms_sales_back_detail to
     * call gensabackdtl, so both factories must keep returning these concrete types.
     */
    protected CMasterModel createMastermodel(){
          return new Bms_sales_back_master(frame,this);
      }
    protected CDetailModel createDetailmodel(){
      return new Bms_sales_back_detail(frame,this);
    }
    /**
     * Master and detail both return salesid, so detail rows are linked to the master row with the
     * same salesid value.
     */
    @Override
    public String getMasterRelatecolname(){
    return "salesid";
    }
    @Override
    public String getDetailRelatecolname(){
    return "salesid";
    }
    /**
     * Command key sent for saves, named alongside the "确定", "回退确定" and "作废" keys built below.
     */
    public String getSaveCommandString()
   {
    return "Bms_sales_back_mde.销售退货单管理";
   }
  /**
   * Parameter definitions read later through getApvalue; for the 禁止确定, 禁止回退确定 and 禁止作废 flags, only
   * the value "1" blocks the matching action in on_actionPerformed.
   */
  public Vector<Apinfo> getParamapinfos()
  {
    Vector<Apinfo> apinfos=new Vector<Apinfo>();
    apinfos.add(new Apinfo("自动记保管账标志","1"));
    apinfos.add(new Apinfo("缺省结算方式","1"));
    apinfos.add(new Apinfo("缺省发票类型","1"));
    apinfos.add(new Apinfo("缺省货品状态","1"));
    apinfos.add(new Apinfo("销售模式","param","普通销售"));
    apinfos.add(new Apinfo("是否必须勾原单","1"));
    apinfos.add(new Apinfo("禁止确定","1"));
    apinfos.add(new Apinfo("禁止回退确定","1"));
    apinfos.add(new Apinfo("禁止作废","1"));
    apinfos.add(new Apinfo("禁止生成新批号",""));
    return  apinfos;
  }
    /**
     * Returns 0 when an action is handled and -1 when a 禁止 flag or unsaved data refuses it; any
     * other action string goes to the superclass.
     */
    @Override
    protected int on_actionPerformed(String actionstring)
    {
        if("由销售单生成".equals(actionstring))
        {
           Bms_sales_back_mde bms_sales_back_mde=this;

           // An index equal to the master row count is one past the last data row, so it is
           // rejected just like a negative index.
           int currow=getMasterModel().getRow();

           if(currow<0)
            {
               bms_sales_back_mde.warnMessage("警告","请选择正确的单据!");
               return 0 ;
            }
          else if(currow==bms_sales_back_mde.getMasterModel().getDBtableModel().getRowCount())
          {
              bms_sales_back_mde.warnMessage("警告","请选择正确的单据!");
               return 0 ;
          }
           else
           {
               Bms_sales_back_master mast=(Bms_sales_back_master)bms_sales_back_mde.getMasterModel();
               // When on_checkrow returns -1, nothing happens and no message is shown here.
               int i = mast.on_checkrow(currow,bms_sales_back_mde.getMasterModel().getDBtableModel());
             if(i != -1)
             {
                 // Only master rows with usestatus "2" (called temporary in the message) may take
                 // lines from sales documents.
                 if(!"2".equals(bms_sales_back_mde.getMasterModel().getItemValue(currow,"usestatus")))
                 {
                      bms_sales_back_mde.warnMessage("警告","请选择一条临时的单据进行勾兑！");
                }
                 else
                 {
                     String customid=bms_sales_back_mde.getMasterModel().getItemValue(currow,"customid");
                     if((customid==null)||("".equals(customid)))
                     {
                        bms_sales_back_mde.warnMessage("警告","请先录入客户！");
                        return 0;
                     }
                     String agentid=bms_sales_back_mde.getMasterModel().getItemValue(currow,"agentid");
                     // A missing agent becomes "-1" so that the filter nvl(agentid,-1)=-1 matches
                     // sales lines with no agent; for example, a blank agentid gives the clause
                     // "nvl(agentid,-1)=-1".
                     if(agentid==null||agentid.equals(""))
                     agentid="-1";

                     Bms_fetch_dtl_tick_hov bms_fetch_dtl_tick_hov=new Bms_fetch_dtl_tick_hov();
                     String entryid=bms_sales_back_mde.getEntryid();
                      // Limits candidate lines to storages that bms_st_def lists for the current
                      // entry.
                      String sql1 = " exists (select storageid from bms_st_def where entryid =  "+entryid+" and  bms_st_def.storageid=bms_fetch_tick_v.storageid ) " ;
                     // Candidate lines must allow returns (nvl(allowbackflag,1)=1) and match the
                     // customer, agent and entry, with satypeid 1 and goodsqty still above
                     // backQty, so lines already fully returned drop out.
                     String sql = " nvl(allowbackflag,1) = 1 and customid = "+customid+" and nvl(agentid,-1)="+agentid+" and satypeid = 1  and entryid="+entryid+ " and nvl(goodsqty, 0) > backQty and" + sql1;
                      // A non-null result means the dialog returned rows; the rows actually used
                      // are read from the dialog's table selection below, not from this returned
                      // model.
                      DBTableModel dbtmodel=bms_fetch_dtl_tick_hov.showDialog(bms_sales_back_mde.frame,"选择销售细单","settletypeid","%",sql);
                     if(dbtmodel!= null)
                     {
                         CTable billTable = bms_fetch_dtl_tick_hov.getTable();
                         // Selected view indices and the dialog's table model go to the detail
                         // model together, so the indices must refer to that same model.
                         int[] needprocessRows = billTable.getSelectedRows();                   //选择行
                         DBTableModel billTableModel = (DBTableModel)billTable.getModel();

                         if(needprocessRows.length > 0)
                          ((Bms_sales_back_detail)bms_sales_back_mde.getDetailModel()).gensabackdtl(needprocessRows,billTableModel);
                      }
                    }
              }
            }

           return 0;
        }
        else if("确定".equals(actionstring))
        {
             // Each of the three server actions is refused up front when its 禁止 parameter is "1",
             // before any row checks are made.
             if("1".equals(getApvalue("禁止确定")))
             {
                 infoMessage("提示","对不起，您没有执行此操作的权限！");
                 return -1;
             }
             confirm();
             return 0;
        }
        else if("回退确定".equals(actionstring))
        {
            if("1".equals(getApvalue("禁止回退确定")))
            {
                infoMessage("提示","对不起，您没有执行此操作的权限！");
                return -1;
            }
            confirmReturn();
            return 0;
        }
        else if("作废".equals(actionstring))
        {
            if("1".equals(getApvalue("禁止作废")))
            {
                infoMessage("提示","对不起，您没有执行此操作的权限！");
                return -1;
            }
            cancelSales();
            return 0;
        }
        else if(actionstring.equals("切换独立单元"))
        {
            // Switching entry is refused while any master row is modified, because the retrieve
            // below would drop those edits.
            if(mastermodel.getModifiedDbmodel().getRowCount()>0)
            {
                infoMessage("提示","有尚未保存的数据，请先作保存！");
                return -1;
            }
            // After a new entry is chosen, the fields are refreshed and the master is retrieved
            // with "1=2". That condition matches no rows, so documents from the previous entry are
            // cleared from the screen.
            if(Entrychose.setUserEntryInfo(frame))
            {
                setEntryid(ClientUserManager.getCurrentUser().getEntryid());
                setEntryname(ClientUserManager.getCurrentUser().getEntryname());
                getMasterModel().doRetrieve("1=2");
            }
               return 0;
        }
      return super.on_actionPerformed(actionstring);
    }
    private void confirm()
    {
        int currow = getMasterModel().getRow();
        if(currow < 0){
            warnMessage("警告", "请选择正确的单据进行确定!");
            return;
        }else if(currow == getMasterModel().getDBtableModel().getRowCount()){
            warnMessage("警告", "请选择正确的单据进行确定!");
            return;
        }
        // Any master row that is not saved blocks the action, not just the selected row.
        for(int i=0; i<getMasterModel().getRowCount(); i++){
            if(getMasterModel().getdbStatus(i)!=0){
                warnMessage("警告", "没有保存不能确定,请先保存!");
                return;
            }
       }
        // Confirmation applies only to usestatus "2"; confirmReturn later needs "1", the state a
        // successful confirmation is expected to write back.
        if(!"2".equals(getMasterModel().getItemValue(currow,"usestatus")))
        {
            warnMessage("警告", "请选择一条临时的销退进行确定！");
            return;
        }
        //构建客户请求
        ClientRequest creq = new ClientRequest();
        StringCommand strcmd = new StringCommand("Bms_sales_back_mde.销售退货单确定");
        String selectedsalesid = getMasterModel().getItemValue(getMasterModel().getRow(),"salesid");
        //销售单表
        Vector colinfo = new Vector();
        // Column order matters: applyResponse copies reply columns 3 to 6 by index. In this layout
        // those are usestatus, confirmaname, confirmdate and confirmanid.
        colinfo.add(new DBColumnDisplayInfo("salesid","number"));
        colinfo.add(new DBColumnDisplayInfo("message","varchar"));
        colinfo.add(new DBColumnDisplayInfo("autokeep","varchar"));
        colinfo.add(new DBColumnDisplayInfo("usestatus","number"));
        colinfo.add(new DBColumnDisplayInfo("confirmaname","varchar"));
        colinfo.add(new DBColumnDisplayInfo("confirmdate","date"));
        colinfo.add(new DBColumnDisplayInfo("confirmanid","number"));

        DBTableModel salesmodel = new DBTableModel(colinfo);
        salesmodel.appendRow();
        salesmodel.setItemValue(0,"salesid",selectedsalesid);
        // The 自动记保管账标志 parameter is passed to the server in the autokeep column of the single
        // request row.
        salesmodel.setItemValue(0,"autokeep",getApvalue("自动记保管账标志"));
        //取更新表数据
        DataCommand salescmd = new DataCommand();
        salescmd.setDbmodel(salesmodel);

        creq.addCommand(strcmd);
        creq.addCommand(salescmd);
        // The confirm request carries the entry id as a third command; the revert request sends
        // only the command string and the data.
        creq.addCommand(new StringCommand(getEntryid()));

        ServerResponse sresp = null;//反馈单据信息的初始化

        // The wait cursor is reset in finally, so it is restored even when sending or applying the
        // reply throws.
        setWaitCursor();
        try
        {
           sresp = SendHelper.sendRequest(creq);
           applyResponse(sresp,"确定",3,6);//调用sendRequest后处理后台数据，将操作结果反映到前台
           // Refreshes the detail view after the master rows have been updated from the reply.
           detailmodel.tableChanged();
        }catch (Exception ex)
        {
            errorMessage("错误","确定不成功原因:"+ex.getMessage());
            ex.printStackTrace();
            return;
        }
        finally
       {
           setDefaultCursor();
       }

    }

        private void confirmReturn()
    {
        int currow = getMasterModel().getRow();
        if(currow < 0){
            warnMessage("警告", "请选择正确的单据进行回退确定!");
            return;
        }else if(currow == getMasterModel().getDBtableModel().getRowCount()){
            warnMessage("警告", "请选择正确的单据进行回退确定!");
            return;
        }
        for(int i=0; i<getMasterModel().getRowCount(); i++){
            if(getMasterModel().getdbStatus(i)!=0){
                warnMessage("警告", "没有保存不能回退确定,请先保存!");
                return;
            }
       }
        // Reverting needs usestatus "1" (the formal state in the message), which is the opposite
        // of confirm's check for "2".
        if(!"1".equals(getMasterModel().getItemValue(currow,"usestatus")))
        {
            warnMessage("警告", "销售退货单不是正式状态，不能回退确定！");
            return;
        }
        // A non-empty rgid marks a return produced by "销退业务处理", and such documents cannot be
        // reverted here.
        String rgid = getMasterModel().getItemValue(currow,"rgid");
        if(rgid != null && rgid.length()>0)
        {
            warnMessage("警告", "该销售退货单是由\"销退业务处理\"生成，不能回退确定！");
            return;
        }
        //构建客户请求
        ClientRequest creq = new ClientRequest();
        StringCommand strcmd = new StringCommand("Bms_sales_back_mde.销售退货单回退确定");
        String selectedsalesid = getMasterModel().getItemValue(getMasterModel().getRow(),"salesid");
        //销售单表
        Vector colinfo = new Vector();
        // This layout has no autokeep column, so columns 2 to 5 passed to applyResponse cover
        // usestatus through confirmanid.
        colinfo.add(new DBColumnDisplayInfo("salesid","number"));
        colinfo.add(new DBColumnDisplayInfo("message","varchar"));
        colinfo.add(new DBColumnDisplayInfo("usestatus","number"));
        colinfo.add(new DBColumnDisplayInfo("confirmaname","varchar"));
        colinfo.add(new DBColumnDisplayInfo("confirmdate","date"));
        colinfo.add(new DBColumnDisplayInfo("confirmanid","number"));

        DBTableModel salesmodel = new DBTableModel(colinfo);
        salesmodel.appendRow();
        salesmodel.setItemValue(0,"salesid",selectedsalesid);
        //取更新表数据
        DataCommand salescmd = new DataCommand();
        salescmd.setDbmodel(salesmodel);

        creq.addCommand(strcmd);
        creq.addCommand(salescmd);

        ServerResponse sresp = null;//反馈单据信息的初始化

        setWaitCursor();
        try
        {
           sresp = SendHelper.sendRequest(creq);
           // Reverting copies the same four status columns as confirm, but shifted one index down.
           applyResponse(sresp,"回退确定",2,5);//调用sendRequest后处理后台数据，将操作结果反映到前台
           detailmodel.tableChanged();
        }catch (Exception ex)
        {
            errorMessage("错误","回退确定不成功原因:"+ex.getMessage());
            ex.printStackTrace();
            return;
        }
        finally
       {
           setDefaultCursor();
       }
    }

            private void cancelSales()
    {
        int i=0;
        int currow = getMasterModel().getRow();

        // Uses the same range check as confirm and revert, combined into one condition.
        if(currow < 0 || (currow == getMasterModel().getDBtableModel().getRowCount()))
        {
            warnMessage("警告", "请选择正确的单据进行作废!");
            return;
        }
        for(i = 0; i<getMasterModel().getRowCount(); i++){
            if(getMasterModel().getdbStatus(i)!=0){
                warnMessage("警告", "没有保存不能确定,请先保存!");
                return;
           }
        }
        // Voiding works on the selected detail lines, not the whole document.
        int[] rows = getDetailModel().getTable().getSelectedRows();
        int num = rows.length;
        if(rows.length <= 0){
            warnMessage("警告", "请选择单据进行作废!");
            return;
        }
        // Refused when the table's selected row is its last row.
        if(getDetailModel().getTable().getSelectedRow()==getDetailModel().getTable().getRowCount()-1)
        {
            warnMessage("警告", "选中行错误,请重新选择!!!");
            return;
        }
        // When the last selected index equals the detail row count, that row is left out of the
        // loop. For example, rows {0,1,3} with 3 detail rows gives num 2, so only rows 0 and 1 are
        // sent.
        if(rows[rows.length-1]==getDetailModel().getRowCount())
           num--;
        String selectedsalesid = getMasterModel().getItemValue(currow,"salesid");
        String salesdtlid = null;
        //销售单表
        Vector colinfo = new Vector();
        colinfo.add(new DBColumnDisplayInfo("salesid","number"));
        colinfo.add(new DBColumnDisplayInfo("message","varchar"));
        colinfo.add(new DBColumnDisplayInfo("salesdtlid","number"));

        DBTableModel salesmodel = new DBTableModel(colinfo);
        for(i = 0; i < num; i++)  
        {
            
            // The first unsaved or stock-recorded (stioflag "1") line stops the whole void, so no
            // request is sent for the others.
            if(getDetailModel().getdbStatus(rows[i])!=0){
                warnMessage("警告", "第"+(rows[i]+1)+"行细单没有保存不能作废,请先保存!");
                return;
           }
             if("1".equals(getDetailModel().getItemValue(rows[i],"stioflag"))){
                warnMessage("警告", "第"+(rows[i]+1)+"行细单已记保管账,不能作废！");
                return;
            }
            salesdtlid = getDetailModel().getItemValue(rows[i],"salesdtlid");
            {
                // j is the row count before appendRow, which is the index of the row just added.
                int j = salesmodel.getRowCount();
                salesmodel.appendRow();
                salesmodel.setItemValue(j,"salesid",selectedsalesid);
                salesmodel.setItemValue(j,"salesdtlid",salesdtlid);
            }
        }
        // Sends nothing if no rows were collected.
        if(salesmodel.getRowCount() <=0)
        {
                return;
        }
        //取更新表数据
        DataCommand salescmd = new DataCommand();
        salescmd.setDbmodel(salesmodel);

        //构建客户请求
        ClientRequest creq = new ClientRequest();
        creq.addCommand(new StringCommand("Bms_sales_back_mde.销售退货单作废"));
        creq.addCommand(salescmd);

        ServerResponse sresp = null;//反馈单据信息的初始化

        setWaitCursor();
        try
        {

            sresp = SendHelper.sendRequest(creq);//调用sendRequest后处理后台数据，将操作结果反映到前台
            // The first reply command holds the overall status; the second holds one row per line,
            // whose message starts with "+OK" on success.
            StringCommand strcmd = (StringCommand)sresp.commandAt(0);
            if(strcmd.getString().startsWith("+OK"))
             {
                salescmd = (DataCommand)sresp.commandAt(1);
                DBTableModel mainModel = salescmd.getDbmodel();
                String slesdtlids="";
                // Failed line ids are joined with "、" so they can be reported in one message.
                for(i=0;i<mainModel.getRowCount();i++)
                {
                        String bmtypeid = mainModel.getItemValue(i,"message");
                        if(!(bmtypeid.startsWith("+OK")))
                        slesdtlids=slesdtlids+mainModel.getItemValue(i,"salesdtlid")+"、";
                }
                if("".equals(slesdtlids))
                {
                     infoMessage("提示", "作废成功！");
                }
                else 
                {
                    // Drops the trailing separator; for example, ids 11 and 12 failing gives
                    // "11、12、", which becomes "11、12".
                    slesdtlids= slesdtlids.substring(0, slesdtlids.length()-1);
                    infoMessage("提示", "ID为"+ slesdtlids+"的细单作废失败！");
                }
            }
            else
             {
                errorMessage("错误","作废不成功,原因:"+strcmd.getString());
             }
        }catch(Exception ex)
        {
            ex.printStackTrace();
             errorMessage("错误","作废不成功,原因:"+ex.getMessage());
            return;
        }
       finally
       {
           setDefaultCursor();
       }
       // The master is re-queried after any reply that does not throw, whether or not the status
       // was "+OK"; the catch block returns before this line.
       getMasterModel().doRequery();//刷新主表
    }
        /****
         * 处理响应集中的单据信息
         * @param sresp
         * 应答的单据信息
         * resultname 操作名称
         * from  回写列的起始位
         * to    回写列的结束位
         */
        private void applyResponse(ServerResponse sresp,String resultname,int from,int to)
        {
          // The reply's top-level command decides between writing back row results and showing one
          // error message with the whole text.
          String msg = sresp.getCommand();  //获得返回的命令

          if(msg.startsWith("+OK"))
          {
              DBTableModel rootdbmodel = getMasterModel().getDBtableModel(); //得到主表的dbtablemodel
              DataCommand mobsalescmd = (DataCommand)sresp.commandAt(1);     //读取返回数据
              DBTableModel mainModel = mobsalescmd.getDbmodel();          //得到返回的单据
              int updatesums = mainModel.getColumnCount();//返回的列数


              // Each reply row is matched to a master row by salesid; after the break, j holds the
              // matching index, and reply rows with no match are skipped.
              for(int i=0;i<mainModel.getRowCount();i++)                    //循环比较取出来的每一行的ID
              {
                  String salesid = mainModel.getItemValue(i,"salesid");

                  String message = mainModel.getItemValue(i,"message");
                  int j = 0;
                  boolean nofound = true;
                  for(j=0;j<rootdbmodel.getRowCount();j++)
                  {
                    String rootid = rootdbmodel.getItemValue(j,"salesid");
                    if(rootid.equals(salesid))
                      {
                      nofound = false;
                      break;
                      }
                  }
                  if(nofound)
                      continue;

                  // On success, columns from through to are copied by their DB names. The loop
                  // stops early once k reaches the reply's column count, so a narrower reply
                  // cannot index past its last column.
                  if(message.startsWith("+OK"))
                  {
                       //更新表信息
                       for(int k=from;k<=to;k++)
                       {
                           if(k >= updatesums)
                               break;
                           String updatecolumnname = mainModel.getColumnDBName(k);
                           //回写返回的数据
                           rootdbmodel.setItemValue(j,updatecolumnname,mainModel.getItemValue(i,updatecolumnname));
                       }
                       // Marks the row as saved so that the unsaved-row checks in confirm,
                       // confirmReturn and cancelSales do not block the next action.
                       rootdbmodel.setdbStatus(j, 0);
                       rootdbmodel.getRecordThunk(j).setSaveresult(0,resultname+"成功");
                  }

                  else // 非"+OK" 的返回处理
                  {
                      // A failed row keeps its values and stores the server message with result
                      // code 1.
                      rootdbmodel.getRecordThunk(j).setSaveresult(1,message);
                  }
              }
          // Repaints the master table once, after all reply rows have been applied.
          getMasterModel().tableChanged();
          }

          else
          {
              errorMessage("错误",msg);

          }
        }

    /**
     * Starts empty until the constructor and the entry switch set it; the value is inserted
     * directly into the picker's SQL filter and sent with confirm requests.
     */
    private String entryid="";//当前单元
    private String entryname="";

    public String getEntryid() {
        return entryid;
    }

    /**
     * Called by the constructor and after an entry switch, each time with the current user's entry
     * id.
     */
    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }

    public String getEntryname() {
        return entryname;
    }

    public void setEntryname(String entryname) {
        this.entryname = entryname;
    }
}
