/*
 * Edits rows of bms_invoice_no_set_v, filling each row's role and employee sets from multi-select
 * dialogs and keeping the current invoice number zero-padded to the invoice length. Each of the
 * two commands opens a dialog, joins the chosen rows' ids and names into comma-separated strings,
 * and writes those strings into every selected row of the main table. Padding runs when
 * curinvoiceno or invoicelen changes and again on modify.
 */
package com.callebex.npbusi.saset.invoice_no_set;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Chinesetoen;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.pub_employee_hov.Multi_pub_employee_hov;
import com.callebex.pubsrv.hov.pub_role_hov.Multi_role_hov;

import javax.swing.JTable;

public class InvoiceSet_ste extends CSteModelAp {

	public InvoiceSet_ste(CFrame frame) {
		super(frame, "发票号设置表");
	}

	public String getTablename() {
		return "bms_invoice_no_set_v";
	}

	public String getSaveCommandString() {
		return "com.callebex.npbusi.saset.invoice_no_set.InvoiceSet_ste.保存发票设置";
	}

	/**
	 * Both commands return -1 when the dialog is cancelled or when either table has no selected
	 * row; otherwise control falls through to the superclass handler.
	 */
	protected int on_actionPerformed(String cn) {
		if("设置角色".equals(cn)){
			Multi_role_hov hov=new Multi_role_hov();
			hov.setOtherwheres(getHovOtherWheresAp(Multi_role_hov.class.getName()));
			DBTableModel dlgmodel=hov.showDialog(frame, "设置角色集合");
			if(dlgmodel==null) return -1;
			JTable dlgTable=hov.getDlgtable();
			DBTableModel dlgtable=(DBTableModel) dlgTable.getModel();
			int[] seled=dlgTable.getSelectedRows();
			
			int[] selected=getTable().getSelectedRows();
			
			int slen=seled.length;
			int selen=selected.length;
			
			if(slen<=0) return -1;
			if(selen<=0) return -1;
			
			// Blank ids and names are skipped, so the two lists can differ in length; e.g. roles 3
			// and 7 named A and B give ids "3,7" and names "A,B".
			String ids="";
			String names="";
			
			//设置角色
			for(int i=0;i<slen;i++){
				String roleid=dlgtable.getItemValue(seled[i],"roleid");
				String rolename=dlgtable.getItemValue(seled[i],"rolename");
				if(roleid!=null && !roleid.equals("")){
					if(ids==null || ids.equals("")){
						ids=roleid;
					}else{
						ids=ids+","+roleid;
					}
				}

				if(rolename!=null && !rolename.equals("")){
					if(names==null || names.equals("")){
						names=rolename;
					}else{
						names=names+","+rolename;
					}
				}
				
			}
			
			// The selection is read again before writing, and each selected row's existing set is
			// replaced, not merged.
			selected=getTable().getSelectedRows();
			for(int i=0;i<selected.length;i++){
				setItemValue(selected[i], "roleidset", ids);
				setItemValue(selected[i], "rolenameset", names);
			}
			
		}
        
		if("设置人员".equals(cn)){
			Multi_pub_employee_hov hov=new Multi_pub_employee_hov();
			hov.setOtherwheres(getHovOtherWheresAp(Multi_pub_employee_hov.class.getName()));
			DBTableModel dlgmodel=hov.showDialog(frame, "设置人员集合");
			if(dlgmodel==null) return -1;
			JTable dlgTable=hov.getDlgtable();
			DBTableModel dlgtable=(DBTableModel) dlgTable.getModel();
			int[] seled=dlgTable.getSelectedRows();
			
			int[] selected=getTable().getSelectedRows();
			
			int slen=seled.length;
			int selen=selected.length;
			
			if(slen<=0) return -1;
			if(selen<=0) return -1;
			String ids="";
			String names="";
			
			//设置人员
			for(int i=0;i<slen;i++){
				// Same joining as the role branch, reading the employeeid and employeename
				// columns.
				String roleid=dlgtable.getItemValue(seled[i],"employeeid");
				String rolename=dlgtable.getItemValue(seled[i],"employeename");
				if(roleid!=null && !roleid.equals("")){
					if(ids==null || ids.equals("")){
						ids=roleid;
					}else{
						ids=ids+","+roleid;
					}
				}

				if(rolename!=null && !rolename.equals("")){
					if(names==null || names.equals("")){
						names=rolename;
					}else{
						names=names+","+rolename;
					}
				}
				
			}
			
			selected=getTable().getSelectedRows();
			for(int i=0;i<selected.length;i++){
				setItemValue(selected[i], "empidset", ids);
				setItemValue(selected[i], "empnameset", names);
			}
		}

		return super.on_actionPerformed(cn);
	}

	/**
	 * New rows are stamped with the current user's name and id and the system date before the
	 * superclass handles the row.
	 */
	protected int on_new(int row) {
		setItemValue(row, "employeename", ClientUserManager.getCurrentUser().getUsername());
		setItemValue(row, "inputmanid", ClientUserManager.getCurrentUser().getUserid());
		setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
		return super.on_new(row);
	}

	protected void on_itemvaluechange(int row, String field, String value) {
		if("curinvoiceno".equals(field) || "invoicelen".equals(field) ){
			// A non-numeric entry is cleared and refocused, and the method returns early, so
			// padding and the superclass handler are skipped for that edit.
			if(value!=null && !"".equals(value)){
				try{
					Integer.parseInt(value);
				}catch(Exception e){
					infoMessage("错误", ("curinvoiceno".equals(field)?"发票号":"发票位数")+"需为有效的数字");
					setItemValue(row, field, "");
					setFocus(field);
					return;
				}
			}
			String curinvoiceno=getItemValue(row,"curinvoiceno");
			String invoicelen=getItemValue(row,"invoicelen");
			// An empty invoicelen counts as 0, which turns padding off.
			if("".equals(invoicelen) || invoicelen==null){
				invoicelen="0";
			}
			int len=curinvoiceno==null?0:curinvoiceno.length();
			// Left-pads with zeros up to invoicelen; e.g. "42" with invoicelen "6" becomes
			// "000042". An empty number stays empty, and a number already at or above the length
			// is unchanged.
			if(len>0 && len<Integer.parseInt(invoicelen)){
				for(int i=0;i<Integer.parseInt(invoicelen)-len;i++){
					curinvoiceno="0"+curinvoiceno;
				}
			}
			setItemValue(row,"curinvoiceno",curinvoiceno);
		}
		//汉字转拼音
		if("employeename".equals(field)){
			setItemValue(row, "employeeopcode", new Chinesetoen().getAllFirstLetter(value));
		}
		super.on_itemvaluechange(row, field, value);
	}

	/**
	 * Repeats the zero-padding before the modify is passed on; when either field is empty, the row
	 * goes to the superclass unchanged.
	 */
	protected void on_modify(int row) {
		String curinvoiceno=getItemValue(row,"curinvoiceno");
		String invoicelen=getItemValue(row,"invoicelen");
		if(curinvoiceno==null || "".equals(curinvoiceno) ||
				invoicelen==null || "".equals(invoicelen)){
			super.on_modify(row);
			return;
		}
		int len=curinvoiceno.length();
		if(curinvoiceno.length()<Integer.parseInt(invoicelen)){
			for(int i=0;i<Integer.parseInt(invoicelen)-len;i++){
				curinvoiceno="0"+curinvoiceno;
			}
		}
		setItemValue(row,"curinvoiceno",curinvoiceno);
		super.on_modify(row);
	}

	

}
