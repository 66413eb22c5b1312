/*
 * Provides a dialog for allocating a settlement amount across open advance receipts. It creates a
 * Bms_sa_set_confirm_ste as its grid and stores itself in that class's static hov field, which the
 * grid reads for salesman ids and filters. Callers set the amount through setMoney and the
 * salesmen through setSalerids, since the grid's query reads both. OK accepts only when the
 * allocated total does not exceed the settlement amount in absolute value.
 */
package com.callebex.npbusi.saset.bms_sa_set.bms_sa_set_confirm;

import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.util.DecimalHelper;

import java.util.Vector;

public class Bms_sa_set_confirm_hov extends CStehovEx
{
   private Bms_sa_set_confirm_ste stemodel;
  
   public String getSalerids() {
       return salerids;
   }

   public void setSalerids(String salerids) {
       this.salerids = salerids;
   }

   /**
    * Comma-terminated id list: buildSelectSql drops its last character, so "3,7," becomes
    * "presalerid in (3,7)".
    */
   private String salerids = "";
   public Bms_sa_set_confirm_hov()
   {
   }
  
   protected CSteModel createStemodel() {
     stemodel =  new Bms_sa_set_confirm_ste(null);
     Bms_sa_set_confirm_ste.hov  = this;
     return stemodel;
   }
   public CTable getTable() {
     return stemodel.getTable();
   }
   public Querycond getQuerycond() {
      Querycond rc = new Querycond();
      return rc;
   }
   
   public String[] getColumns() {
      Vector v = stemodel.getFormcolumndisplayinfos();
      int size = v.size();
      String[] columns = new String[size];
      for (int i=0;i<size;i++)
      {
        columns[i] = ((DBColumnDisplayInfo)v.get(i)).getColname();
      }
      return columns;
   }

   public String getDesc()
   {
      return "勾兑";
   }
   
   protected String getOtherwheres()
   {      
      String otherwheres =super.getOtherwheres();
      return otherwheres;
   }
   public static void main(String[] args)
   {
      System.out.println("hov--->start");
      
      Bms_sa_set_confirm_hov dlg = new Bms_sa_set_confirm_hov();
      
      dlg.showDialog(null, "勾兑", "settletypeid", "%", "");

   }
   
  /**
   * Both fields start at the same value; the grid lowers the unallocated one as money is entered.
   */
  public void setMoney(String money){
    stemodel.settleMoney.setText(money);
    stemodel.unconfirmedMoney.setText(money);
  }
  
  public void setHaveEphedirne(boolean bool){
    stemodel.setHaveEphedirne(bool);
  }
    @Override
    protected void on_retrieved(){
        super.on_retrieved();
        stemodel.on_retrieved();
    }
    protected boolean autoReturn() {
        return false;
    }
    /**
     * Rows with blank or 0.00 money skip the row check, and a failing check returns silently,
     * since on_checkrow shows its own error. For example, a settlement of -100.00 with rows -30
     * and -50 totals -80, and |100| ≥ |80| passes.
     */
    protected void onOk() {
        stemodel.commitEdit();
        DBTableModel  m = stemodel.getDBtableModel();
        boolean bol = true;
        String hadconfirm = stemodel.settleMoney.getText();
        
        String thisconfirm = "0";
        for (int i=0;i<this.stemodel.getRowCount(); i++)
        {
             String money =stemodel.getItemValue(i, "money");
             if(money!=null&&!money.equals("")&&!money.equals("0.00")){
                 int r = stemodel.on_checkrow(i, m);
                 if (r!=0)
                   return;
             }
             thisconfirm =( com.callebex.np.util.DecimalHelper.add(thisconfirm,money, 2));
        }
        if(com.callebex.np.util.DecimalHelper.toDec(hadconfirm).abs().compareTo(com.callebex.np.util.DecimalHelper.toDec(thisconfirm).abs())<0){
            this.errorMessage("错误", "勾兑总金额不能大于结算总单的金额!");
            bol = false;
        }
        if(bol){
           super.onOk(); 
        }
    }

}
