/*
 * Header grid of sales agreements, bound to bms_SA_AGREEMENT_DOC_v and returning no save command
 * of its own. New rows are stamped with the current user's name, id and entry id. Entering a
 * customer id looks up the salespeople linked to that customer in the row's entry: none clears the
 * customer and warns, exactly one fills the five salesperson fields directly, and several open a
 * lookup dialog to pick one. Every value put into SQL text goes through sqlLiteral.
 */
package com.callebex.npbusi.sacon.saagreement;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.pubsrv.hov.pub_custom_to_saler_hov.Pub_custom_to_saler_hov;

/**
 * 销售协议管理总单。
 */
public class saagreement_master extends CMasterModel
{
	public saagreement_master(CFrame frame,CMdeModel mdemodel)
	{
		super(frame,"销售协议总单",mdemodel);
	}
	public String getTablename()
	{
		return "bms_SA_AGREEMENT_DOC_v";
	}	

	public String getSaveCommandString()
	{
		return null;
	}

	/**
	 * The customer lookup filters on the entryid stamped here; left empty, sqlLiteral turns it
	 * into entryid=null, which matches no row in SQL.
	 */
	protected int on_new(int row)
	{
		setItemValue(row, "inputmanname",
				ClientUserManager.getCurrentUser().getUsername());
		setItemValue(row, "inputmanid",
				ClientUserManager.getCurrentUser().getUserid());
		setItemValue(row, "entryid",
				ClientUserManager.getCurrentUser().getEntryid());
		return super.on_new(row);
	}

	/**
	 * Runs the base hook but returns 0 whatever the base hook returns.
	 */
	protected int on_beforemodify(int row)
	{
		super.on_beforemodify(row);
		return 0;
	}

	
	protected void on_itemvaluechange(int row, String itemName, String itemValue)
	{
        if (itemName.equals("customerid"))
        {
            String custom_id = itemValue;
            String entryid = mdemodel.getMasterModel().getItemValue(row, "entryid");
            String strsql = "select * from pub_custom_to_saler_v where customid=" +
                    sqlLiteral(custom_id) + " and entryid=" + sqlLiteral(entryid);
            DBTableModel model = null;
            RemotesqlHelper helper = new RemotesqlHelper();
            try
            {
                // Only the row count chooses the branch below: 0, exactly 1, or more than 1. A
                // query that throws leaves model null, which is handled the same as finding no
                // salesperson.
                model = helper.doSelect(strsql, 0, 10);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if (model == null || model.getRowCount() == 0)
            {
                // Clears the customer code, name and id, so the header keeps no customer that
                // lacks a salesperson.
                infoMessage("提示", "没有业务员，不可录入总单！");
                this.setItemValue(row, "customopcode", "");
                this.setItemValue(row, "customname", "");
                this.setItemValue(row, "customerid", "");
            }
            else if (model.getRowCount() == 1)
            {
                String salerdeptid = model.getItemValue(0, "salerdeptid");
                String salerid = model.getItemValue(0, "salerid");
                String saleropcode = model.getItemValue(0, "saleropcode");
                String salername = model.getItemValue(0, "salername");
                String salerdeptname = model.getItemValue(0, "salerdeptname");
                // When the link row has no department, the department id and name are taken from
                // pub_employee_v for the salesperson's employee id, while the salesperson's code
                // and name still come from the link row.
                if (salerdeptid == null || "".equals(salerdeptid))
                {
                    String emp_sql = "select * from pub_employee_v where employeeid=" +
                            sqlLiteral(salerid);
                    try
                    {
                        model = helper.doSelect(emp_sql, 0, 1);
                    }
                    catch (Exception ex1)
                    {
                        ex1.printStackTrace();
                    }
                    salerdeptid = model.getItemValue(0, "deptid");
                    salerdeptname = model.getItemValue(0, "deptname");
                }
                
                this.setItemValue(row, "salerid", salerid);
                this.setItemValue(row, "saleropcode", saleropcode);
                this.setItemValue(row, "salername", salername);
                this.setItemValue(row, "salerdeptname", salerdeptname);
                this.setItemValue(row, "salerdeptid", salerdeptid);

            }
            else if (model.getRowCount() > 1)
            {
                // The dialog is limited by the same customer and entry filter as the query above.
                // A null result, when nothing is picked, clears all five salesperson fields;
                // otherwise the first returned row is copied.
                Pub_custom_to_saler_hov hov = new Pub_custom_to_saler_hov(true);
                hov.setOtherwheres("customid = " + sqlLiteral(custom_id) + " and entryid=" + sqlLiteral(entryid));
                DBTableModel dbtm = hov.showDialog(frame, "");
                if (dbtm == null)
                {
                    this.setItemValue(row, "salerid", "");
                    this.setItemValue(row, "saleropcode", "");
                    this.setItemValue(row, "salername", "");
                    this.setItemValue(row, "salerdeptname", "");
                    this.setItemValue(row, "salerdeptid", "");
                }
                else
                {
                    String salerid = dbtm.getItemValue(0, "salerid");
                    String saleropcode = dbtm.getItemValue(0, "saleropcode");
                    String salername = dbtm.getItemValue(0, "salername");
                    String salerdeptname = dbtm.getItemValue(0, "salerdeptname");
                    String salerdeptid = dbtm.getItemValue(0, "salerdeptid");
                    this.setItemValue(row, "salerid", salerid);
                    this.setItemValue(row, "saleropcode", saleropcode);
                    this.setItemValue(row, "salername", salername);
                    this.setItemValue(row, "salerdeptname", salerdeptname);
                    this.setItemValue(row, "salerdeptid", salerdeptid);
                }
            }
        }
    }

    /**
     * Builds an SQL literal by wrapping the value in single quotes and doubling any quote inside,
     * e.g. O'Neil becomes 'O''Neil'. A null value becomes the bare keyword null, so a comparison
     * "= null" matches no row.
     */
    private static String sqlLiteral(String value)
    {
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }
}
