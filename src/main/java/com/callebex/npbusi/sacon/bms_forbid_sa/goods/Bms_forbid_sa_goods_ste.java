/*
 * Table model for the goods lines of a forbidden or restricted-sales record, optionally tied to a
 * master model. The add, delete and edit checks each read the usestatus of the master's selected
 * row, and they allow changes only when that status is "2". The chosen supplier drives the lookup
 * filters for the two dependent code columns. Changing the supplier clears the agent and
 * expense-man fields that were picked under the old supplier. The row check fails any row whose
 * goodsid is empty.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa.goods;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;

public class Bms_forbid_sa_goods_ste
    extends CSteModel {
  /**
   * Stays null when the one-argument constructor is used. New and delete are then refused, and
   * editing gets no column list.
   */
  private CSteModel master;

  public Bms_forbid_sa_goods_ste(CFrame frame) {
    super(frame, "禁限销货品表");
  }

  public Bms_forbid_sa_goods_ste(CFrame frame, CSteModel master) {
    super(frame, "禁限销货品表");
    this.master = master;
  }

  public String getTablename() {
    return "bms_forbid_sales_good_v";
  }

  public String getSaveCommandString() {
    return "bms_forbid_sa_goods_ste.保存禁限销货品表";
  }

  /**
   * Returning -1 marks the row invalid. Otherwise the base check decides.
   */
  protected int on_checkrow(int row, DBTableModel dbmodel) {
    String goodsid = this.getItemValue(row, "goodsid");
    if (goodsid == null || goodsid.equals("")) {
      this.errorMessage("提示", "货品不能为空");
      return -1;
    }
    return super.on_checkrow(row, dbmodel);
  }

  /**
   * Returns an extra WHERE clause for the lookup of the given column. If no supplier is set yet,
   * it tells the user to pick one and returns null.
   */
  public String getHovOtherWheres(int row, String columnname) {
    if (columnname.equals("expmanopcode")) {
      String supplyid = this.getItemValue(row, "supplyid");
      if (supplyid == null || "".equals(supplyid)) {
        this.infoMessage("提示", "请先选择供应商！");
        return null;
      }
      return "expdeptid = " + sqlLiteral(supplyid);
    }
    else if (columnname.equals("agentopcode")) {
      String companyid = this.getItemValue(row, "supplyid");
      if (companyid == null || "".equals(companyid)) {
        this.infoMessage("提示", "请先选择供应商！");
        return null;
      }
      // The entry id is appended without quotes. It lets agents with no entry id, or with the
      // current user's entry id, match.
      String entryid = ClientUserManager.getCurrentUser().getEntryid();
      return " type=1 and companyid=" + sqlLiteral(companyid) + " and (entryid is null or entryid=" + entryid+")";
    }
    return super.getHovOtherWheres(row, columnname);
  }

  /**
   * Quotes a value as an SQL string by doubling single quotes, so O'Neil becomes 'O''Neil'. A null
   * value gives the bare word null.
   */
  private static String sqlLiteral(String value) {
    if (value == null) {
      return "null";
    }
    return "'" + value.replaceAll("'", "''") + "'";
  }

  protected void on_itemvaluechange(int row, String columnname, String newvalue) {
    // Cleared so that values chosen for the old supplier do not stay on the row under the new one.
    if (columnname.equals("supplyid")) {
      this.setItemValue(row, "agentid", "");
      this.setItemValue(row, "expmanopcode", "");
      this.setItemValue(row, "expmanname", "");
    }
    super.on_itemvaluechange(row, columnname, newvalue);
  }

  protected int on_beforeNew() {
    // Set to -1 when there is no master. The null check below short-circuits before this index is
    // used.
    int selectedrow = this.master == null ? -1 : this.master.getTable().getSelectedRow();
    if (this.master == null || !"2".equals(this.master.getItemValue(selectedrow, "usestatus"))) {
      this.infoMessage("提示", "不是临时状态不能新增");
      return -1;
    }
    return super.on_beforeNew();
  }

  protected int on_beforedel(int row) {
    int selectedrow = this.master == null ? -1 : this.master.getTable().getSelectedRow();
    if (this.master == null || !"2".equals(this.master.getItemValue(selectedrow, "usestatus"))) {
      this.infoMessage("提示", "不是临时状态不能删除");
      return -1;
    }
    return super.on_beforedel(row);
  }

  /**
   * Outside the master's temporary status, the string "nocol" is returned in place of a column
   * list.
   */
  protected String getEditablecolumns(int row) {
    int selectedrow = this.master == null ? -1 : this.master.getTable().getSelectedRow();
    if (this.master != null && "2".equals(this.master.getItemValue(selectedrow, "usestatus"))) {
      return "opcode,agentopcode,supplyopcode";
    }
    else {
      return "nocol";
    }

  }
}
