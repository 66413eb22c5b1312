/*
 * Row model for the customers attached to a forbid-sales document, stored through the
 * bms_forbid_sales_custom_v view. Adding, deleting and editing rows all follow the status of the
 * row selected in the master model, and only status "2" (temporary) allows them. Saving requires a
 * customer on every row.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa.custom;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;

/**
 * <p>Title: Bms_forbid_sa_custom_ste数据处理</p>
 * <p>Description: 禁限销客户</p>
 */
public class Bms_forbid_sa_custom_ste extends CSteModel {
  /**
   * Master model whose selected row supplies the status; null when built by the one-argument
   * constructor.
   */
  private CSteModel parentModel;

  public Bms_forbid_sa_custom_ste(CFrame frame) {
    super(frame, "禁限销客户表");
  }

  public Bms_forbid_sa_custom_ste(CFrame frame, CSteModel parentModel) {
    super(frame, "禁限销客户表");
    this.parentModel = parentModel;
  }

  public String getTablename() {
    return "bms_forbid_sales_custom_v";
  }

  public String getSaveCommandString() {
    return "Bms_forbid_sa_custom_ste.保存禁限销客户";
  }

  protected int on_checkrow(int row, DBTableModel orgdata) {
    //客户不能为空
    String customid= getItemValue(row, "customid");
    // Returning -1 stops the check here, so the inherited row check runs only for rows that have a
    // customer.
    if(customid==null||customid.equals("")){
    	errorMessage("提示","客户不能为空");
    	return -1;
    }
    return super.on_checkrow(row, orgdata);
  }


  /**
   * A row may be added only while the selected master document has status "2" (temporary); with
   * no master (the lone frame) there is none. Returning -1 cancels the new row.
   */
  protected int on_beforeNew() {
    int ix = parentModel == null ? -1 : parentModel.getTable().getSelectedRow();
    String usestatus = parentModel == null ? "" : parentModel.getItemValue(ix, "usestatus");
    if (!("2".equals(usestatus))) {
      infoMessage("提示", "不是临时状态不能新增");
      return -1;
    }
    return super.on_beforeNew();
  }
  
  protected int on_beforedel(int row) {
	  // Same status test as on_beforeNew; the detail row being deleted plays no part in it.
	  int ix = parentModel == null ? -1 : parentModel.getTable().getSelectedRow();
	  String usestatus = parentModel == null ? "" : parentModel.getItemValue(ix, "usestatus");
	  if (!("2".equals(usestatus))) {
	    infoMessage("提示", "不是临时状态不能删除");
	    return -1;
	  }
	  return super.on_beforedel(row);
	}
  
  /**
   * 主单据为临时状态时，只有客户操作代码字段为可编辑
   * @param row
   * @return
   */
  protected String getEditablecolumns(int row){
	int ix = parentModel == null ? -1 : parentModel.getTable().getSelectedRow();
	String usestatus = parentModel == null ? "" : parentModel.getItemValue(ix, "usestatus");
	if("2".equals(usestatus)){	  
      return "customopcode";
	}
	// For any other status, or with no master, "nocol" is returned instead, and customopcode is
	// not offered for editing.
	return "nocol";
  }
}
