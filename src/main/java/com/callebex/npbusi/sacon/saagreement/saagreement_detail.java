/*
 * Detail grid of the sales agreement form, bound to the view bms_sa_agreement_dtl_v, with no save
 * command of its own; saagreement_mde supplies the save command. Edits cascade within a row:
 * choosing a goods item copies its base unit into the use unit, changing the use unit or use
 * quantity recomputes the base quantity from the factor in the unit name, and changing the use
 * quantity or unit price recomputes the line total.
 */
package com.callebex.npbusi.sacon.saagreement;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;

/**
 * 销售协议管理细单。
 */
public class saagreement_detail extends CDetailModel
{
	public saagreement_detail(CFrame frame,CMdeModel mdemodel)
	{
		super(frame,"销售协议管理细单",mdemodel);
	}	
	public String getTablename() {
        return "bms_sa_agreement_dtl_v";
	}	
	public String getSaveCommandString()
	{
		return null;
	}
	protected void on_itemvaluechange(int row, String itemName, String newvalue)
	{
		super.on_itemvaluechange(row, itemName, newvalue);
		if (itemName.equals("goodsid"))
			setItemValue(row,"goodsuseunit",getItemValue(row,"goodsunit"));
		if (itemName.equals("goodsuseunit"))
		{
			String goodsuseqty = getItemValue(row, "goodsuseqty");
			String goodsuseunit = newvalue;
			// The factor is the text between the first "(" and the first ")" of the unit name,
			// e.g. unit "box(12)" with use quantity 3 gives goodsqty 3 × 12 = 36.00 at 2 decimals;
			// a unit without "(" uses factor 1, and a unit with "(" must also contain ")" after it
			// or substring throws.
			String factor = "1";
			if (goodsuseunit.indexOf("(") == -1)
				factor = "1";
			else
				factor = goodsuseunit.substring(goodsuseunit.indexOf("(") + 1, goodsuseunit.indexOf(")"));
			String goodsqty = DecimalHelper.multi(goodsuseqty, factor, 2);
			setItemValue(row,"goodsqty",goodsqty);			
		}		
		if ("goodsuseqty".equals(itemName))
		{
			String goodsuseqty = getItemValue(row, "goodsuseqty");
			String goodsuseunit = getItemValue(row, "goodsuseunit");
			String unitprice = getItemValue(row, "unitprice");
			// The line total uses the use quantity, not the converted base quantity, e.g. 3 × 5.50
			// = 16.50.
			setItemValue(row, "total_line", DecimalHelper.multi(goodsuseqty, unitprice, 2));
			String factor = "1";
			if (goodsuseunit.indexOf("(") == -1)
				factor = "1";
			else
				factor = goodsuseunit.substring(goodsuseunit.indexOf("(") + 1, goodsuseunit.indexOf(")"));
			String goodsqty = DecimalHelper.multi(goodsuseqty, factor, 2);
			setItemValue(row,"goodsqty",goodsqty);
			// Re-raises the event for the derived goodsqty so the base handler sees it too; no
			// branch here matches goodsqty.
			on_itemvaluechange(row, "goodsqty", goodsqty);
		}
		if ("unitprice".equals(itemName))
		{
			String unitprice = getItemValue(row, "unitprice");
			String goodsuseqty = getItemValue(row, "goodsuseqty");
			setItemValue(row, "total_line", DecimalHelper.multi(goodsuseqty, unitprice, 2));
		}			
		super.on_itemvaluechange(row, itemName, newvalue);
	}
	public int on_hov(int row, String itemName, DBTableModel hovcont)
	{
		// Choosing from the opcode lookup resets goodsqty to the raw use quantity, without
		// applying the unit factor.
		if ("opcode".equals(itemName))
			setItemValue(row,"goodsqty",getItemValue(row,"goodsuseqty"));
		return super.on_hov(row, itemName, hovcont);
	}
}
