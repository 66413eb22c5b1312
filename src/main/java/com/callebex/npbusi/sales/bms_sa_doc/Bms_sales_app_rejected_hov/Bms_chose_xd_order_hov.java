/*
 * Defines a lookup over order detail lines in mid2erp_out_dtl_v, showing goods, hospital product
 * name and spec, quantity and department. Users search by order docid or hospital order number. A
 * 正式 check box is added to the base query panel and picks which status the rows must have.
 * getOtherwheres reads the box when the filter is built, so its state at query time decides the
 * result.
 */
package com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_app_rejected_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class Bms_chose_xd_order_hov extends CHovBase {
    
    @Override
    protected TableModel createTablemodel() {
        Vector<DBColumnDisplayInfo> tablecolumn = new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo editor = null;
        editor = new DBColumnDisplayInfo("docid", "number", "订单总单ID");
        tablecolumn.add(editor);
        editor = new DBColumnDisplayInfo("dtlid", "number", "细单ID");
        tablecolumn.add(editor);
        editor = new DBColumnDisplayInfo("goodsid", "varchar", "货品ID");
        tablecolumn.add(editor);
        editor = new DBColumnDisplayInfo("hisgoodsname", "varchar", "医院产品名称");
        tablecolumn.add(editor);
        editor = new DBColumnDisplayInfo("hisgoodstype", "varchar", "医院产品规格");
        tablecolumn.add(editor);
        editor = new DBColumnDisplayInfo("qty", "varchar", "数量");
        tablecolumn.add(editor);
        editor = new DBColumnDisplayInfo("remark", "number", "科室");
        tablecolumn.add(editor);
        return new DBTableModel(tablecolumn);
    }
    
    @Override
    public String getDefaultsql() {
        // Aliases match the column names in createTablemodel. usestatus is not selected here, but
        // the view's column is used by the filter from getOtherwheres.
        return "select a.dtlid,a.docid,a.hisgoodstype,a.hisgoodsname,a.remark,a.goodsid,a.qty from mid2erp_out_dtl_v a ";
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
        
        return querycond;
    }
    
    /**
     * Shared between buildQuerypanel, which places it on the panel, and getOtherwheres, which
     * reads it. It starts unchecked.
     */
    JCheckBox checkbox = new JCheckBox("正式");
    
    @Override
    protected JPanel buildQuerypanel(Querycond querycond) {
        JPanel panel = super.buildQuerypanel(querycond);
        panel.add(checkbox);
        return panel;
    }
    
    @Override
    protected String getOtherwheres() {
        String wheres = super.getOtherwheres();
        if (wheres.length() > 0) {
            wheres += " and";
        }
        // One of the two statuses is always required. With the box unchecked, only usestatus=0
        // rows appear, so a base clause "docid=7" becomes "docid=7 and usestatus=0 ".
        if (checkbox.isSelected()) {
            wheres += " usestatus=1";
        } else {
            wheres += " usestatus=0";
        }
        wheres += " ";
        return wheres;
    }
}
