/*
 * Drives the header row of a sales receipt entry screen on the master-detail framework, reading
 * rows from the bms_sa_rec_doc_v view and limiting the record list and most lookups to the entry
 * unit held by the Bms_sa_rec_mde parent. New rows get user, entry, date and receipt-method
 * defaults, and field edits flow through on_itemvaluechange, which recomputes amounts, fills
 * salesperson and settlement data by remote SQL and clears dependent fields. The receipt method in
 * recmethod ("1" advance receipt, "3" collecting arrears, "2" refused) and usestatus together
 * decide which columns are editable, which lookups may open and which checks on_checkrow applies
 * before saving. The overridden setItemValue routes premoney writes through on_itemvaluechange so
 * total follows those writes as well.
 */
package com.callebex.npbusi.saset.bms_sa_rec;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.dataimport.ImpHelper;
import com.callebex.npbusi.saset.bms_sa_rec.notes.Pub_notes_hov;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.UsemmHelper;
import com.callebex.pubsrv.hov.pub_custom_to_saler_hov.Pub_custom_to_saler_hov;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JPanel;

public class Bms_sa_rec_master extends CMasterModel {

    public Bms_sa_rec_master(CFrame frame,CMdeModel md) {
        super(frame,"销售收款总单",md);
    }

    public String getTablename() {
       return "bms_sa_rec_doc_v";
    }

    public String getSaveCommandString() {
        return null;
    }



    /**
     * Refuses to start a new receipt when the parent model has no entry unit; returning -1 stops
     * creation, otherwise the framework's own pre-new check decides.
     */
    protected int on_beforeNew(){
        String entryid=((Bms_sa_rec_mde)mdemodel).getEntryid();

        if (entryid==null || entryid.equals("")){
            errorMessage("错误","您当前登录的角色没有指定独立单元，不能录入订单！");
            return -1;
        }else{
            return super.on_beforeNew();
        }
    }
    //新建销售收款总单时，填入默认属性
    protected int on_new(int row){
        // Fills the new row with defaults: the logged-in user as both input person and receiver,
        // the parent's entry unit, usestatus "2" (the only status getEditablecolumns leaves
        // editable), initflag "0" and the server date from NpbusiDBHelper as creation date.
        Userruninfo userinfo =ClientUserManager.getCurrentUser();
        setItemValue(row,"inputmanid",userinfo.getUserid());
        setItemValue(row,"inputmanname",userinfo.getUsername());
        setItemValue(row,"entryid",((Bms_sa_rec_mde)mdemodel).getEntryid());
        setItemValue(row,"entryname",((Bms_sa_rec_mde)mdemodel).getEntryname());
        setItemValue(row,"usestatus","2");
        setItemValue(row,"recmethod","3");//默认是收欠款
        setItemValue(row,"initflag","0");
        setItemValue(row,"recman",userinfo.getUsername());//默认收款人为当前登录人
        setItemValue(row,"recmanid",userinfo.getUserid());
        String curdate = NpbusiDBHelper.getSysdate();
        setItemValue(row,"credate",curdate);
        // The receiver's operator code lookup may fail; the exception is only printed, so
        // recmanopcode stays unset and creation goes on.
        try{
            setItemValue(row,"recmanopcode",ImpHelper.getOpcode(userinfo.getUsername()));
        }catch(Exception e){
            e.printStackTrace();
        }

        //处理列的只读状况
        if (!"3".equals(getItemValue(row,"recmethod"))){
                 getDBColumnDisplayInfo("presaleropcode").setReadonly(false);
        }else {
                 getDBColumnDisplayInfo("presaleropcode").setReadonly(true);
        }
        return super.on_new(row);
    }

    /**
     * 做保存前的业务校验
     * @param row
     * @param model
     * @return
     */
    protected int on_checkrow(int row, DBTableModel model){
        //进行逻辑月管理
        String scredate=getItemValue(row, "credate");
        // A creation date is mandatory; a value whose first ten characters are 0000-00-00 counts
        // as empty, and returning -1 blocks the save.
        if( scredate ==null || scredate.equals("") || scredate.substring(0,10).equals("0000-00-00")){
            errorMessage("错误", "建立日期不能为空!");
            return -1;
        }

        // Unless usestatus is "1", the creation date must lie in a logical month that UsemmHelper
        // still reports as open; a date in a month already closed makes checkBusidate return false
        // and the save is refused. Any exception from the check is shown as an error and also
        // blocks the save. The status here is read from the model argument, not from this model.
        UsemmHelper sg=new UsemmHelper();
        try {
            String usetus=model.getItemValue(row,"usestatus");
            if(!usetus.equals("1")){
                boolean bo=sg.checkBusidate(scredate);
                if( bo == false ) {
                    warnMessage("警告", "日期"+scredate+"所在逻辑月已经结帐！");
                    return -1;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            errorMessage("错误", e.getMessage());
            return -1;
        }

        // Only advance receipts ("1") get the extra checks below; "2" is refused outright and "3"
        // goes straight on to the currency default.
        String recmethod=getItemValue(row, "recmethod");

        //预收款处理
        if ("1".equals(recmethod)) {
          String presalerid = getItemValue(row,"presalerid");
          String presadeptid = getItemValue(row,"presadeptid");
          String total = getItemValue(row,"total");
          if(presalerid==null || presalerid.equals("")){
               errorMessage("错误","预收款业务员ID不能为空!");
               return -1;
          }
          if(presadeptid==null || presadeptid.equals("")){
               errorMessage("错误","预收款业务部门ID不能为空!");
               return -1;
          }
          // With no original advance receipt to offset, this is a new advance: total must be
          // present and above zero, which also means new BigDecimal(total) below always receives a
          // non-empty string; premoney must not be negative and may not exceed total minus
          // expense. Example: total 100 and recexpmoney 5 give c = 95, so premoney 95 passes and
          // 96 is refused.
          String oldprerecid = getItemValue(row,"oldprerecid");

          if(oldprerecid==null || "".equals(oldprerecid)){
                if(total==null || "".equals(total) || DecimalHelper.toDec(total).compareTo(new BigDecimal("0"))<=0){
                    infoMessage("提示","预收款为负数的时候,请选择勾兑原预收款单！");
                    return -1;
                }
                String premoney = getItemValue(row,"premoney");//预收款总核销金额
                if(DecimalHelper.toDec(premoney).compareTo(new BigDecimal("0"))<0){
                    infoMessage("提示","您在进行预收款核销，细单金额不能是负数！");
                    return -1;
                }

                String recexpmoney = getItemValue(row,"recexpmoney");
                //总单的收款金额
                String recdoctotal = total;

                BigDecimal c = new BigDecimal(recdoctotal).subtract(DecimalHelper.toDec(recexpmoney));
                //比较预收款核销金额与收款金额－费用金额
                if(DecimalHelper.toDec(premoney).compareTo(c)>0){
                         infoMessage("提示","您在进行预收款核销，细单金额不能大于收款额！");
                         return -1;
                }
          }else {
            // With an original advance receipt chosen, the row reverses it, so total must be
            // negative; an empty or positive total is refused while exactly zero passes.
            if(total == null || "".equals(total) || DecimalHelper.toDec(total).compareTo(new BigDecimal("0"))>0){
                infoMessage("提示","您选择了原预收款单，收款额必须为负数！");
                return -1;
          }
      }
      //进行预收款核销校验
      String recdocsubtotal = mdemodel.getDetailModel().getSumdbmodel().sum("total_line").toString();
           if(DecimalHelper.toDec(recdocsubtotal).compareTo(new BigDecimal("0")) < 0){
               infoMessage("提示","您在进行预收款核销，细单的收款金额之和必须是正数！");
               return -1;
           }

      }else if ("2".equals(recmethod)) {
          errorMessage("错误","收款类别不允许为现收，只能为预收款或收欠款");
          return -1;
      }

      // A header without a currency defaults to fmid "0" with exchange "1" before the framework's
      // own row check runs.
      String fmid = getItemValue(row,"fmid");
      if(fmid==null || fmid.equals("")){
        setItemValue(row,"fmid","0");
        setItemValue(row,"exchange","1");
      }
      return super.on_checkrow(row, model);
    }

    protected void on_itemvaluechange( int row,String name, String value ) {
        // On customer change the default settlement type is read from pub_company_to_definfo;
        // sorting by nvl(entryid,-1) descending puts an entry-specific row ahead of the generic
        // row with no entry, and only the first row is fetched. With rows for no entry and for
        // entry 5 while the current entry is 5, the entry 5 row wins. Query errors are only
        // printed.
        if (name.equals("customid")) {
            String entryid = ((Bms_sa_rec_mde) mdemodel).getEntryid();
            String sql = "select settletypeid from pub_company_to_definfo where companyid=" +
                         value + " and (entryid is null or entryid=" + entryid +
                         ") order by nvl(entryid,-1) desc";
            RemotesqlHelper sh = new RemotesqlHelper();
            try {
                DBTableModel data = sh.doSelect(sql, 0, 1);
                setItemValue(row, "rectypeid",
                             data.getItemValue(0, "settletypeid"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //更换客户后清空代付客户

            String agentid = getItemValue(row, "agentid"); //代付客户
            if (agentid != null && !agentid.equals("")) {
                setItemValue(row, "agentid", "");
                setItemValue(row, "agentopcode", "");
                setItemValue(row, "agentname", "");
            }
            // For advance receipts the customer's salespeople in this entry are fetched, at most
            // ten rows: one row is copied straight into the five presaler fields, several open a
            // picker dialog, and none shows a message and clears the fields.
            String recmethod = getItemValue(row, "recmethod"); //收款方式
            if (recmethod != null && recmethod.equals("1")) {
                try {
                    String customid = value; //客户
                    String entryids = entryid;
                    RemotesqlHelper sq = new RemotesqlHelper();
                    String sqlstr =
                            "select * from pub_custom_to_saler_v where customid=" +
                            customid + " and entryid=" + entryids;
                    DBTableModel data = sq.doSelect(sqlstr, 0, 10);
                    //系统判断该客户觉的有无对应的业务员 无:返回空 一个:直接返回业务员信息 多个:弹出一个
                    if ((data != null) && (data.getRowCount() > 0)) {
                        if (data.getRowCount() == 1) { //一个,直接显示业务员信息
                            String departid =
                                    data.getItemValue(0, "salerdeptid"); //销售部门ID
                            String employeeid = data.getItemValue(0, "salerid"); //销售业务员
                            String opcode = data.getItemValue(0, "saleropcode"); //业务员编号
                            String employeename = data.getItemValue(0,
                                    "salername"); //业务员姓名
                            String deptname = data.getItemValue(0, "salerdeptname"); //销售部门名称
                            // When the mapping row has no department, the employee view supplies
                            // deptid and deptname for that salesperson.
                            if ((departid == null) || "".equals(departid)) {
                                sqlstr =
                                        "select * from pub_employee_v where employeeid=" +
                                        employeeid;
                                data = sq.doSelect(sqlstr, 0, 1);
                                departid = data.getItemValue(0, "deptid");
                                deptname = data.getItemValue(0, "deptname");
                            }
                            setItemValue(row, "presalerid", employeeid);
                            setItemValue(row, "presaleropcode", opcode);
                            setItemValue(row, "presalername", employeename);
                            setItemValue(row, "presadeptname", deptname);
                            setItemValue(row, "presadeptid", departid);
                        } else { //多个弹出对话框
                            Pub_custom_to_saler_hov hov = new Pub_custom_to_saler_hov(
                                    true);
                            hov.setOtherwheres("customid = " + customid +
                                               " and entryid=" + entryids);
                            data = hov.showDialog(frame, "");
                            // A cancelled picker returns null, and all five presaler fields are
                            // emptied rather than keeping the previous customer's salesperson.
                            if (data == null) {
                                setItemValue(row, "presalerid", "");
                                setItemValue(row, "presaleropcode", "");
                                setItemValue(row, "presalername", "");
                                setItemValue(row, "presadeptname", "");
                                setItemValue(row, "presadeptid", "");
                            } else {
                                String employeeid = data.getItemValue(0,
                                        "salerid"); //销售业务员
                                String opcode = data.getItemValue(0,
                                        "saleropcode"); //业务员编号
                                String employeename = data.getItemValue(0,
                                        "salername"); //业务员姓名
                                String deptname = data.getItemValue(0,
                                        "salerdeptname"); //销售部门名称
                                String departid =
                                        data.getItemValue(0, "salerdeptid"); //销售部门ID

                                setItemValue(row, "presalerid", employeeid);
                                setItemValue(row, "presaleropcode", opcode);
                                setItemValue(row, "presalername", employeename);
                                setItemValue(row, "presadeptname", deptname);
                                setItemValue(row, "presadeptid", departid);
                            }
                        }
                    } else {
                        infoMessage("提示", "没有业务员，不可录入总单！");
                        setItemValue(row, "presaleropcode", ""); //业务员编号
                        setItemValue(row, "presalername", ""); //业务员姓名
                        setItemValue(row, "presadeptname", ""); //销售部门名称
                        setItemValue(row, "presalerid", "");
                        setItemValue(row, "presadeptid", "");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (name.equals("recmethod")) {
            // Switching to "1" makes the salesperson editable and clears the expense type and
            // amount; switching to "3" locks the salesperson and clears it together with total and
            // oldprerecid; "2" is refused with an error and recmethod is blanked again.
            if ("1".equals(value)){
                getDBColumnDisplayInfo("presaleropcode").setReadonly(false);
                setItemValue(row,"recexptype","");
                setItemValue(row,"recexpmoney","");
            }else if ("3".equals(value)){
               getDBColumnDisplayInfo("presaleropcode").setReadonly(true);
               setItemValue(row,"presaleropcode","");
               setItemValue(row,"presalername","");
               setItemValue(row,"presadeptname","");
               setItemValue(row,"presalerid","");
               setItemValue(row,"presadeptid","");
               setItemValue(row,"total","");
               setItemValue(row,"oldprerecid","");
            }else if ("2".equals(value)) {
                     errorMessage("错误","您只能选择预收款或者收欠款，不能选择现收类型！");
                    setItemValue(row,name,"");
            }
        } else if ("recexpmoney".equals(name)) {//费用金额

            // Editing the expense recomputes total as premoney minus recexpmoney, so 100 and 5
            // give 95, whatever the receipt method.
            String recdocsumm = DecimalHelper.sub(getItemValue(row,"premoney"),getItemValue(row,"recexpmoney"),2);
            setItemValue(row,"total",recdocsumm);
       }else if ("oldprerecid".equals(name) && !"".equals(value)){
                //按币种取汇率
                String fmid = getItemValue(row,"fmid");
                // Picking an original advance receipt refreshes exchange with the current fmrate
                // of the header's currency; with an empty fmid the exchange is left unchanged, and
                // query errors are only printed.
                if(fmid!=null && !fmid.equals("")){
                    String sqlstr="select fmrate from pub_formoney where fmid = " + fmid;
                    RemotesqlHelper sq = new RemotesqlHelper();
                    DBTableModel data = new DBTableModel();
                    try{
                        data = sq.doSelect(sqlstr,0,1);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    if (data != null && !data.equals("")) {
                        String exchange = data.getItemValue(0, "fmrate");
                        setItemValue(row,"exchange",exchange);
                    }
                }
        } else if ("premoney".equals(name)){
            // Only in arrears mode ("3") does premoney drive total; an empty premoney or expense
            // counts as 0, so premoney 200 with no expense gives total 200.
            String recmethod = getItemValue(row,"recmethod");
            if("3".equals(recmethod)){//收欠款处理
                String premoney = value;
                if ("".equals(premoney)) premoney = "0";
                String recexpmoney = getItemValue(row,"recexpmoney");
                if ("".equals(recexpmoney)) recexpmoney = "0";
                //收款总额 = 预收款金额 - 收款费用
                String recdocsumm = DecimalHelper.sub(premoney,recexpmoney,2);
                setItemValue(row,"total",recdocsumm);
            }
        } else if ("notesno".equals(name)) {
            // The typed text becomes a prefix filter on the bill dialog, with single quotes
            // doubled so it stays inside the SQL string literal; typing AB matches notesno like
            // 'AB%'.
            if (value != null && !"".equals(value)) {
                Pub_notes_hov pup_notes = new Pub_notes_hov();
                pup_notes.setOtherwheres("notestype = 1 and usestatus = 1 and notesno like '" + value.replace("'", "''") + "%'");
                DBTableModel dd = pup_notes.showDialog(frame, "承兑票据管理");
                // Cancelling the dialog returns at once, keeping the typed text and skipping
                // super.on_itemvaluechange for this edit.
                if (dd == null) {
                    return;
                } else {
                    // The chosen bill's seqid becomes notesid and its full number replaces the
                    // typed prefix; tableChanged then refreshes the display.
                    String notesid  = dd.getItemValue(0, "seqid");
                    String notesno  = dd.getItemValue(0, "notesno");
                    setItemValue(row, "notesid", notesid);
                    setItemValue(row, "notesno", notesno);
                    this.tableChanged();
                }
            }
        }else if ("total".equals(name)) {
            // When an original advance receipt is being reversed, premoney mirrors the edited
            // total. That write passes through the overridden setItemValue back into the premoney
            // branch, which only acts for recmethod "3", so the two handlers do not trigger each
            // other endlessly.
            String recmethod = getItemValue(row, "recmethod"); //总单的收款方式
            String oldprerecid = getItemValue(row, "oldprerecid"); //核销的原预收款单id
            if("1".equals(recmethod) && oldprerecid != null && !"".equals(oldprerecid)){
                setItemValue(row, "premoney", value);
            }
        }
        // Every path except a cancelled bill dialog ends here, so the framework's handling runs
        // after the local updates.
        super.on_itemvaluechange(row,name,value);
    }

    protected JPanel createSecondtoolbar() {
        // Each createTButton call takes the current panel, a label with its mnemonic letter, two
        // further strings, the key character and mdemodel, and its returned panel is the one the
        // next button is added to.
        JPanel panel=new JPanel();
        CToolbar jb=new CToolbar();
        panel.setLayout(new BorderLayout());
        panel.add(jb);
        panel=NpbusiDBHelper.createTButton(panel, "由结算单生成(G)", "由结算单生成","由结算单生成", 'G', mdemodel);
        panel=NpbusiDBHelper.createTButton(panel, "自动生成(O)", "自动生成","自动生成", 'O', mdemodel);
        panel=NpbusiDBHelper.createTButton(panel, "确定(C)", "确定","确定", 'C', mdemodel);
        panel=NpbusiDBHelper.createTButton(panel, "回退确定(B)", "回退确定","回退确定", 'B', mdemodel);
        panel=NpbusiDBHelper.createTButton(panel, "预收款作废(X)", "预收款作废","预收款作废", 'X', mdemodel);
        panel=NpbusiDBHelper.createTButton(panel, "收款单作废(I)", "收款单作废","收款单作废", 'I', mdemodel);
        panel= NpbusiDBHelper.createTButton(panel, "切换独立单元(A)", "切换独立单元","切换独立单元", 'A', mdemodel);

        return panel;
      }

    /**
     * 根据单据状态和细单情况返回可编辑的列
     * @return
     */
    protected String getEditablecolumns(int row) {
        //确定后，将不能修改内容
        String usestatus = getItemValue(row, "usestatus");
        // Once usestatus is anything but "2", the framework receives "nothing" as the editable
        // column list.
        if (!"2".equals(usestatus))
            return "nothing";
        //假如总单有了细单，细单客户,收款方式，币种，汇率，预收款单号，预收款金额，收款金额不能修改
        int detailrowcount = mdemodel.getDetailModel().getDBtableModel().getRowCount();
        if (detailrowcount > 0) {
            String recmethod = getItemValue(row, "recmethod");
            if ("3".equals(recmethod))
                return
                        "credate,bankbillno,rectypeid,bankopcode,recexptype,recexpmoney,memo,notesno,draftdate,recmanopcode,presaleropcode";
            if ("1".equals(recmethod)) {
                return
                        "credate,bankbillno,rectypeid,bankopcode,memo,notesno,draftdate,recmanopcode,presaleropcode";
            }
        }
        //总单还没有细单时，允许修改更多的列
        if (getRowCount() > 0 && row < getRowCount() && detailrowcount <= 0 && "2".equals(usestatus)) {
            String recmethod = getItemValue(row, "recmethod");;
            if ("3".equals(recmethod))
                return
                        "customopcode,credate,bankbillno,recmethod,rectypeid,bankopcode,recexptype,recexpmoney,presaleropcode,fmopcode,memo,agentopcode,notesno,draftdate,recmanopcode";
            if ("1".equals(recmethod)) {
                return
                        "customopcode,credate,bankbillno,recmethod,rectypeid,oldprerecid,bankopcode,presaleropcode,total,fmopcode,memo,agentopcode,notesno,draftdate,recmanopcode";
            }
        }
        return super.getEditablecolumns(row);
    }

    public boolean canInvokehov(String name) {
        String customopcode;
        // Works on the current row: customer and currency cannot be picked again once an original
        // advance receipt is chosen, and the salesperson lookup needs a customer first. The local
        // customopcode just holds whichever field is being tested.
        if (name.equals("customopcode")) {
            customopcode = getItemValue(getRow(), "oldprerecid"); //核销的原预收款单id
            if (customopcode != null && !customopcode.equals("")) {
                infoMessage("提示", "您已经选择了原预收款单，不能更改客户！");
                return false;
            }
        }
        if (name.equals("fmopcode")) {
          customopcode = getItemValue(getRow(), "oldprerecid"); //核销的原预收款单id
          if (customopcode != null && !customopcode.equals("")) {
              infoMessage("提示", "您已经选择了原预收款单，不能更改外币！");
              return false;
          }
       }

       if (name.equals("presaleropcode")){
             customopcode = getItemValue(getRow(), "customid"); //客户ID
             if(customopcode==null || customopcode.equals("")){
                  infoMessage("提示", "请先选择客户,才能选择业务员！");
                  return false;
             }
       }
        return super.canInvokehov(name);
    }

     protected int on_beforemodify(int row) {
        // Editing and double-clicking both put focus on credate before the framework handles the
        // event.
        this.setFocus("credate");
        return super.on_beforemodify(row);
    }

    public void on_doubleclick(int row, int column) {
        this.setFocus("credate");
        super.on_doubleclick(row, column);
    }

    public String getHovOtherWheres(int row, String name) {
         // Supplies the extra where-clause for each lookup field; the always-false "1=2" and "
         // 1>2" give an empty lookup when a prerequisite is missing.
         String entryid = ((Bms_sa_rec_mde) mdemodel).getEntryid();
         if(name.equals("presaleropcode")){
             String customid = getItemValue(row,"customid");
             // The salesperson filter uses the row's own entryid, whereas the other branches use
             // the parent's entry unit.
             String entryids = getItemValue(row,"entryid");
             if(entryids==null || entryids.equals("")){
                 errorMessage("提示", "没有独立单元");
                 return "1=2";
             }
             if(customid==null || customid.equals("")){
               errorMessage("提示","请先选择客户");
               return "1=2";
             }
             return "customid = " + customid + " and entryid=" + entryids;
           }else if (name.equals("oldprerecid")){
               String customid = getItemValue(row,"customid");
               // Without a customer this branch shows a message and returns null instead of an
               // always-false clause.
               if (customid == null || customid.length() == 0){
                   infoMessage("提示！","请先确定客户！");
                   return null;
               }
               String agentid = getItemValue(row,"agentid");
               // An empty agent becomes -1 so that nvl(agentid,-1)=-1 matches advance receipts
               // recorded with no agent. The not exists clause hides receipts whose premoney plus
               // recexpmoney already reaches total, so total 100 with premoney 80 and expense 20
               // is no longer offered.
               if (agentid == null || agentid.equals("")) agentid = "-1";
               //排除已经核销完的预收款单
               String myotherwheres = "customid = " + customid + " and entryid = " + ((Bms_sa_rec_mde)mdemodel).getEntryid()
                                        + " and nvl(agentid,-1)=" + agentid
                                        + " and not exists (select * from bms_sa_rec_doc a "
                                        + "  where nvl(a.premoney,0)+nvl(a.recexpmoney,0)>=nvl(total,0) "
                                        + " and bms_sa_rec_doc_hov_v.sarecid = a.sarecid )";

               return myotherwheres;
           }else if (name.equals("agentopcode")) {
                          // Agent lookups list only type=2 companies that are generic or belong to
                          // this entry; agentopcode also needs the customer as company.
                          String customid = getItemValue(row, "customid"); //客户
                          if (customid == null || customid.equals("")) {
                              infoMessage("提示！", "请选择客户！");
                              return " 1>2";
                          }
                          return " type=2 and companyid=" + customid + " and (entryid is null or entryid=" + entryid + ")";
                     } else if (name.equals("agentid")) {
                          return " type=2 and (entryid is null or entryid=" + entryid + ")";
                     }
            else if (name.equals("presalerid")){
                return "entryid=" + entryid;
            }else return super.getHovOtherWheres(row,name);
      }

    protected String getOtherWheres(){
        // The record list is limited to the parent's entry unit, with the framework's clause
        // appended; with no entry unit a message is shown and null is returned.
        String entryid = ((Bms_sa_rec_mde)mdemodel).getEntryid();
        if (entryid==null || entryid.length()==0) {
            infoMessage("提示","您当前登录的角色没有指定独立单元，不能操作！");
            return null;
        }
        String wheres = "entryid = " + entryid;

        wheres += super.getOtherWheres();
        return wheres;
    }

    public void setItemValue(int row,String key,String value){

        // A premoney write first runs the premoney handler, which in arrears mode computes total
        // from the incoming value and the stored expense, and only then stores premoney itself.
        if (key.equals("premoney")){
            on_itemvaluechange(row,"premoney",value);
        }
        super.setItemValue(row,key,value);

    }

}
