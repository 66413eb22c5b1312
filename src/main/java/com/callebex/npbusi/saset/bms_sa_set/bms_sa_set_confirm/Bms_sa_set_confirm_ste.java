/*
 * Shows, for the allocation dialog, confirmed advance receipts from bms_sa_rec_doc that still have
 * a positive unused balance, optionally limited to the dialog's salesmen. Its second toolbar holds
 * two read-only amount fields. After retrieval, the active settlement types are bound to the table
 * model. Money edits recompute the unallocated amount, and row checks enforce the sign and balance
 * limits.
 */
package com.callebex.npbusi.saset.bms_sa_set.bms_sa_set_confirm;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Bms_sa_set_confirm_ste extends CSteModel
{
  /**
   * Set by the dialog's createStemodel; getOtherWheres and buildSelectSql dereference it.
   */
  public static Bms_sa_set_confirm_hov hov=null;
  /**
   * When true, rows with cashflag 1 get a read-only money column in on_beforemodify.
   */
  private boolean haveEphedirne = false;
  public boolean isHaveEphedirne()
  {
    return haveEphedirne;
  }
  public void setHaveEphedirne(boolean haveEphedirne)
  {
    this.haveEphedirne = haveEphedirne;
  }
  public Bms_sa_set_confirm_ste(CFrame a_frame)
  {
    super(a_frame, "勾兑");
  }
  public String getTablename() {
    return "bms_sa_rec_doc";
  }
  
  public String getSaveCommandString() {
    return "Bms_sa_set_confirm_ste.勾兑";
  } 

   protected String getOtherWheres()
   {
     if (hov.getOtherwheres()!=null)
       return hov.getOtherwheres();
  
     return super.getOtherWheres();
   }
   
   public void on_doubleclick(int row, int column) {
   }
   
  /**
   * Builds its own query and ignores whereclause. The balance is total minus premoney minus
   * recexpmoney, with nulls taken as 0. For example, 1000 − 300 − 50 gives 650, so the row is
   * listed, newest confirmation first.
   */
  public String buildSelectSql(String whereclause)
  {
    String money = settleMoney.getText();
    String salerids = hov.getSalerids();
    String salerids1 = "";
    if(salerids != null && !"".equals(salerids)){
        salerids = salerids.substring(0, salerids.length()-1);
        salerids1 = " and presalerid in ("+salerids+")";
    }
    String sql1="select '预收款/'||to_char(confirmdate,'yyyy-mm-dd')||'/'||to_char(sarecid) settletype, "+
                " nvl(total,0) - nvl(premoney,0) - nvl(recexpmoney,0) premoney,customid,entryid,fmid,sarecid,confirmdate  from bms_sa_rec_doc where usestatus = 1 and recmethod = 1"+
                "  and nvl(total,0) - nvl(premoney,0) - nvl(recexpmoney,0) > 0  "+ salerids1 +" order by confirmdate desc ";
    // A negative settlement amount swaps in an always-false query (1 > 1), so no advance receipts
    // are offered.
    if(DecimalHelper.toDec(money).compareTo(DecimalHelper.toDec("0")) < 0){     
        sql1="select '预收款/'||to_char(confirmdate,'yyyy-mm-dd')||'/'||to_char(sarecid) settletype, "+
                " nvl(total,0) - nvl(premoney,0) - nvl(recexpmoney,0) premoney,customid,entryid,fmid,sarecid,confirmdate  from bms_sa_rec_doc where 1 > 1 ";
    }
    return  sql1;
  }
    /**
     * Bank bill number and bank code are editable only for cashflag 2. Money is locked for
     * cashflag 1 when haveEphedirne is set.
     */
    protected int on_beforemodify(int row) {
        String cashflag = this.getItemValue(row, "cashflag");
        if ("2".equals(cashflag)) {
            DBColumnDisplayInfo bills = this.getDBColumnDisplayInfo("bankbillno");
            bills.setReadonly(false);
            DBColumnDisplayInfo bankopcode = this.getDBColumnDisplayInfo("bankopcode");
            bankopcode.setReadonly(false);
        } else {
            DBColumnDisplayInfo bills = this.getDBColumnDisplayInfo("bankbillno");
            bills.setReadonly(true);
            DBColumnDisplayInfo bankopcode = this.getDBColumnDisplayInfo("bankopcode");
            bankopcode.setReadonly(true);
        }
        if ("1".equals(cashflag)&&haveEphedirne) {
            DBColumnDisplayInfo money = this.getDBColumnDisplayInfo("money");
            money.setReadonly(true);
        } else {
            DBColumnDisplayInfo money = this.getDBColumnDisplayInfo("money");
            money.setReadonly(false);
        }
        return super.on_beforemodify(row);
    }
  
  protected CStetoolbar createToolbar()
  {

    return null;   
  } 

  /**
   * Unallocated is the settlement amount minus the column sum: for example, 500.00 − 320.00 shows
   * 180.00. The row's db status is reset to 0 after every change.
   */
  protected void on_itemvaluechange(int row, String columnName, String newValue){
      super.on_itemvaluechange(row, columnName, newValue);
      if(columnName.equals("money")){
          String money = settleMoney.getText();
          String nowRowMoney = sumdbmodel.sum("money").toString();
          unconfirmedMoney.setText(DecimalHelper.sub(money, nowRowMoney, 2));
      } 
      setdbStatus(row, 0);
  }
    /**
     * Two-decimal, read-only fields filled by hov.setMoney; on_itemvaluechange updates the second
     * one.
     */
    CNumberTextField settleMoney = new CNumberTextField(2);
    CNumberTextField unconfirmedMoney = new CNumberTextField(2);
    protected JPanel createSecondtoolbar()
  {
    JPanel panel = new JPanel();
    panel.add(new JLabel("结算金额:"));
    settleMoney.setPreferredSize(new Dimension(100,27));
    settleMoney.setEditable(false);
    panel.add(settleMoney);
    panel.add(new JLabel("未勾兑金额:"));
    unconfirmedMoney.setPreferredSize(new Dimension(100,27));
    unconfirmedMoney.setEditable(false);
    panel.add(unconfirmedMoney);
      return panel;
  }  
    /**
     * A failed settlement-type query shows an error and binds nothing, but the base on_retrieved
     * still runs.
     */
    protected void on_retrieved() {
            RemotesqlHelper selectThread=new RemotesqlHelper();
            DBTableModel tbMod=null; 
            StringBuilder sb1 = new StringBuilder();
            sb1.append(" select settletypeid,settletype,settleflag,cashflag,null moneytmp from pub_settletype_ddl where settleflag = 1 ");
            try {
                 tbMod=selectThread.doSelect(sb1.toString(), 0, 1000);
            } catch (Exception e) {
                    e.printStackTrace();
                    this.errorMessage("错误", "查询结算方式失败:" + e.getMessage());
            }            
            if (tbMod != null) {
                this.getDBtableModel().bindMemds(tbMod);
            }
            super.on_retrieved();
    }
    /**
     * A positive settlement amount rejects negative money and a negative one rejects positive
     * money; zero on either side passes. Money may not exceed a premoney that is not blank or
     * 0.00: for example, 700.00 against 650.00 fails. Row numbers in messages count from 1.
     */
    protected int on_checkrow(int row, DBTableModel tm){
        String settleMoneytmp = settleMoney.getText();
        String moneytmp = this.getItemValue(row, "money");
        BigDecimal bMoney = DecimalHelper.toDec(moneytmp);
        BigDecimal bSMoney = DecimalHelper.toDec(settleMoneytmp);
        BigDecimal bZero = DecimalHelper.toDec("0");
        int iSMCompare = bSMoney.compareTo(bZero);
        int iMCompare = bMoney.compareTo(bZero);
        if(iSMCompare>0 && iMCompare<0){
            this.errorMessage("错误", "第"+(row+1)+"行,收款金额只能为正数！");
            return -1;
        }else if(iSMCompare<0 && iMCompare>0){
            this.errorMessage("错误", "第"+(row+1)+"行,收款金额只能为负数！");
            return -1;
        }
        String premoney = this.getItemValue(row, "premoney");
        if(premoney != null && !premoney.equals("") && !premoney.equals("0.00")){
            if(DecimalHelper.toDec(moneytmp).compareTo(DecimalHelper.toDec(premoney)) > 0){
              this.errorMessage("错误", "第"+(row+1)+"行,收款金额不能大于预收款金额！");
              return -1;                 
            }
        }
        return super.on_checkrow(row, tm);
    }
}
