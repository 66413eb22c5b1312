/*
 * Lookup that lists credit figures for each credit level: createTablemodel defines nine number and
 * date columns, and getDefaultsql loads rows from bms_credit_union_days_v ordered by credit_level.
 */
package com.callebex.npbusi.sales.bms_sa_doc;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

public class ShowCredit_Hov extends CHovBase {
    protected TableModel createTablemodel() {
        Vector data = new Vector();
        DBColumnDisplayInfo cinfo;
        // The level column is a combobox over the BMS_CREDIT_LEVEL system list instead of a plain
        // number field.
        cinfo = new DBColumnDisplayInfo("credit_level", "number", "维度", false);
        cinfo.setEditcomptype("combobox");
        cinfo.setSystemddl("BMS_CREDIT_LEVEL");
        data.add(cinfo);
        data.add(new DBColumnDisplayInfo("credit", "number", "正式信誉额度", false));
        data.add(new DBColumnDisplayInfo("credit_tmp", "number", "临时信誉额度", false));
        data.add(new DBColumnDisplayInfo("owemoney", "number", "欠款金额", false));
        data.add(new DBColumnDisplayInfo("days", "number", "正式信誉天数", false));
        data.add(new DBColumnDisplayInfo("days_tmp", "number", "临时信誉天数", false));
        data.add(new DBColumnDisplayInfo("owedays", "number", "欠款天数", false));
        data.add(new DBColumnDisplayInfo("begindate", "date", "起始日期", false));
        data.add(new DBColumnDisplayInfo("enddate", "date", "截止日期", false));
        return new DBTableModel(data);
    }

    public String getDefaultsql() {
        return "select * from bms_credit_union_days_v order by credit_level";
    }

    public String getDesc() {
        return "资信情况";
    }

    public Querycond getQuerycond() {
        Querycond qc = new Querycond();
        return qc;}

    /**
     * Returns true, while autoReturn below returns false, so the base class is told to select
     * automatically but not to return on a pick.
     */
    protected boolean autoSelect() {
       return true;
    }

    protected boolean autoReturn() {
      return false;
    }
}
