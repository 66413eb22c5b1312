package com.callebex.npbusi.saset.bms_sa_bill.util;

import com.callebex.np.gui.control.DBTableModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A customer's invoice information for the tax system.
 */
public class CustomerXmlUtil {

	/** The customer document of row 0 of the invoice information (taxno, address, telephone, accno). */
	public String resultXml(DBTableModel info, String customid, String customname, String entryid) {
		Element customer = DocumentHelper.createElement("customer").addAttribute("entryid", entryid).addAttribute("id", customid)
				.addAttribute("name", customname);
		for (String c : new String[] { "taxno", "address", "telephone", "accno" }) {
			customer.addAttribute(c, info.getItemValue(0, c));
		}
		return customer.asXML();
	}

	/** Registers the customer; answers the tax system's code. */
	public String uploadCustomerService(String xml) throws Exception {
		return TaxClient.call(xml).attributeValue("code");
	}
}
