/*
 * Defines a lookup dialog for choosing a hospital order from mid2erp_out_doc_v. createTablemodel
 * sets the result grid columns, getQuerycond sets the three search fields, and getDefaultsql sets
 * the base query, which getOtherwheres narrows to the current user's entryid. The status column is
 * turned into a label in SQL by decode, so 1 shows as 正式 and 0 as 临时.
 */
package com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_app_rejected_hov;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class Bms_chose_order_hov extends CHovBase{
    
    private JCheckBox checkbox = new JCheckBox();
    
    @Override
    protected TableModel createTablemodel() {
        Vector<DBColumnDisplayInfo> vector = new Vector<DBColumnDisplayInfo>();
        
        vector.add(new DBColumnDisplayInfo("hisorderid", "number", "医院订单编号"));
        vector.add(new DBColumnDisplayInfo("docid", "number", "订单总单ID"));
        vector.add(new DBColumnDisplayInfo("storageid", "varchar", "医院仓库编码"));
        vector.add(new DBColumnDisplayInfo("vendorid", "number", "医院供应商ID"));
        vector.add(new DBColumnDisplayInfo("yljgbm", "number", "供应商ID"));
        vector.add(new DBColumnDisplayInfo("customname", "varchar", "医院名称"));
        vector.add(new DBColumnDisplayInfo("usestatus", "number", "状态"));
        return new DBTableModel(vector);
    }
    
    @Override
    public String getDefaultsql() {
        return "select a.docid, a.vendorid, a.hisorderid, a.storageid, a.yljgbm,a.sutype,a.customname,"
                + "decode(a.usestatus,1,'正式',0,'临时') usestatus "
                + " from mid2erp_out_doc_v a ";
    }
    
    @Override
    public String getDesc() {
        return "关联医院订单号";
    }
    
    @Override
    public Querycond getQuerycond() {
        Querycond querycond = new Querycond();
        DBColumnDisplayInfo column = null;
        
        column = new DBColumnDisplayInfo("docid", "number", "订单总单ID");
        column.setAllmatch(true);
        querycond.add(new Querycondline(querycond, column));
        
        column = new DBColumnDisplayInfo("hisorderid", "varchar", "医院订单编号", true);
        column.setAllmatch(true);
        querycond.add(new Querycondline(querycond, column));
        
        column = new DBColumnDisplayInfo("yljgbm", "varchar", "客户ID", true);
        column.setAllmatch(true);
        querycond.add(new Querycondline(querycond, column));
        
        return querycond;
    }
    
    @Override
    protected JPanel buildQuerypanel(Querycond querycond) {
        JPanel panel = super.buildQuerypanel(querycond);
        return panel;
    }
    
    @Override
    protected String getOtherwheres() {
        String wheres = super.getOtherwheres();
        if (wheres.length() > 0) {
            wheres += " and";
        }
        // 1=1 gives the following " and" a left operand whether or not the base clause was empty.
        // An empty base yields " 1=1  and  entryid=5", and a base of "x=1" yields "x=1 and 1=1
        // and  entryid=5".
        wheres += " 1=1 ";
        
        // The entry id is read from the logged-in user on every call, so changing the user's entry
        // changes the rows on the next query.
        String entryid = ClientUserManager.getCurrentUser().getEntryid();
        wheres += " and  entryid=" + entryid;
        
        return wheres;
        
    }
    
    public static void main(String args[]) {
        // Opens the dialog with no parent and an empty initial value, to try the lookup on its
        // own.
        Bms_chose_order_hov bms = new Bms_chose_order_hov();
        bms.showDialog(null, "");
    }
    
}
