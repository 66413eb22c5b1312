package com.callebex.npbusi.saset.bms_sa_bill.util;

import com.callebex.np.gui.control.DBTableModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The goods of an invoice for the tax system.
 */
public class GoodsXmlUtil {

	public String resultXml(DBTableModel goods, String entryid) {
		Element doc = DocumentHelper.createElement("goods").addAttribute("entryid", entryid);
		TaxClient.items(doc, goods);
		return doc.asXML();
	}

	/** Registers the goods; answers the tax system's code. */
	public String uploadGoodsService(String xml) throws Exception {
		return TaxClient.call(xml).attributeValue("code");
	}
}
