/*
 * Defines a lookup for picking a rejection reason from the option view sys_ddl_all_v, limited to
 * options whose keyword is BMS_SA_REJECTMEMO. It offers no search fields, so the list is the whole
 * option set, shown as option id and reason text.
 */
package com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_app_rejected_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

public class Bms_sales_app_rejected_hov extends CHovBase {
    
    protected TableModel createTablemodel() {
        Vector vct = new Vector();
        vct.add(new DBColumnDisplayInfo("ddlid", "number", "选项ID", true));
        vct.add(new DBColumnDisplayInfo("ddlname","varchar","驳回原因",false));
        return new DBTableModel(vct);
    }

    public String getDefaultsql() {
        return "select * from sys_ddl_all_v t where keyword = 'BMS_SA_REJECTMEMO' ";
    }
    
    public Querycond getQuerycond() {
        Querycond cond = new Querycond();
        return cond;
    }
    
    /**
     * Names the two columns the lookup works with, in the same order as createTablemodel.
     */
    public String[] getColumns() {
        return new String[]{"ddlid","ddlname"};
    }
    
    public String getDesc() {
        return "选择驳回原因";
    }
    
    /**
     * Returning true switches on the base class's autoSelect behaviour for this lookup.
     */
    protected boolean autoSelect() {
        return true;
    }
    
    protected void reset() {
        super.reset();
    }
    
    public static void main(String[] args) {
        Bms_sales_app_rejected_hov hov = new Bms_sales_app_rejected_hov();
        hov.showDialog(null, "s");
    }
    
}
